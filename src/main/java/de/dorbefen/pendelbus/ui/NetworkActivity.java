/*
 * Hosts the station plan on the map x and y columns, with y used as it stands so that larger
 * values are drawn lower. It checks the network item.
 */
package de.dorbefen.pendelbus.ui;

import android.support.v4.app.Fragment;

import de.dorbefen.pendelbus.R;

/**
 * The stations at their positions on the network plan.
 */
public class NetworkActivity extends SinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        return StationPlanFragment.newInstance("station_map_x", "station_map_y", false);
    }

    @Override
    protected int getCheckedNavigationItem() {
        return R.id.navigation_item_network;
    }
}
