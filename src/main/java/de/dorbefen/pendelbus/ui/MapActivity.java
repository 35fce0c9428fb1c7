/*
 * Hosts the station plan with longitude as x and latitude as y, with y inverted so that larger
 * latitudes are drawn nearer the top. It checks the maps item in the navigation.
 */
package de.dorbefen.pendelbus.ui;

import android.support.v4.app.Fragment;

import de.dorbefen.pendelbus.R;

/**
 * The stations at their marker coordinates, north up.
 */
public class MapActivity extends SinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return StationPlanFragment.newInstance("station_marker_longitude", "station_marker_latitude", true);
    }

    @Override
    protected int getCheckedNavigationItem() {
        return R.id.navigation_item_maps;
    }
}
