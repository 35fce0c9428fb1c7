/*
 * Loads each station's name and two coordinate columns, chosen by the fragment arguments, in
 * station order. onLoadFinished makes two passes over the cursor. The first finds the bounding box
 * of all usable positions. The second adds one TextView per station, tagged with its position as
 * fractions 0..1 of that box. The FrameLayout's onLayout turns those fractions into translations
 * once the plan and each label have their sizes, so labels are re-placed on every layout,
 * including after a rotation.
 */
package de.dorbefen.pendelbus.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.provider.PendelbusContract;

/**
 * Places each station's name at its two coordinate columns, scaled to the screen. Rows without
 * coordinates (null or -1) are left out.
 */
public class StationPlanFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView and refilled by every load; the loader callbacks assume it already
     * exists.
     */
    private FrameLayout plan;

    public static StationPlanFragment newInstance(String xColumn, String yColumn, boolean invertY) {
        StationPlanFragment fragment = new StationPlanFragment();
        Bundle args = new Bundle();
        args.putString("x_column", xColumn);
        args.putString("y_column", yColumn);
        args.putBoolean("invert_y", invertY);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Children are placed by translation rather than layout params, because their final spot
        // depends on the plan's size and their own, and both are known only here.
        plan = new FrameLayout(getActivity()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    float[] position = (float[]) child.getTag();
                    // The fraction scales the free space, not the full width, so a label at 1.0
                    // ends flush with the right edge. For example, a 1000 px plan and a 200 px
                    // label at 0.5 give an offset of 400 px.
                    child.setTranslationX(position[0] * (getWidth() - child.getWidth()));
                    child.setTranslationY(position[1] * (getHeight() - child.getHeight()));
                }
            }
        };
        return plan;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with no arguments; the columns come from the fragment arguments inside
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection order fixes the cursor indexes used below: 0 is the name, 1 is x and 2 is
        // y.
        return new CursorLoader(getActivity(), PendelbusContract.StationsTable.contentUri,
                new String[]{"station_name", getArguments().getString("x_column"), getArguments().getString("y_column")},
                null, null, "station_order ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Clears the previous labels so a reload does not stack a second set.
        plan.removeAllViews();
        // Starts with an empty box; if no row has a position, these sentinels are never read,
        // because the second pass adds nothing.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            if (hasPosition(cursor)) {
                minX = Math.min(minX, cursor.getDouble(1));
                maxX = Math.max(maxX, cursor.getDouble(1));
                minY = Math.min(minY, cursor.getDouble(2));
                maxY = Math.max(maxY, cursor.getDouble(2));
            }
        }
        boolean invertY = getArguments().getBoolean("invert_y");
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            if (!hasPosition(cursor)) {
                continue;
            }
            // For example, x 5 in a box from 0 to 10 gives 0.5.
            float x = fraction(cursor.getDouble(1), minX, maxX);
            float y = fraction(cursor.getDouble(2), minY, maxY);
            TextView name = new TextView(getActivity());
            name.setText(cursor.getString(0));
            name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.station_image_empty, 0, 0, 0);
            // With invertY the largest y maps to 0, the top of the plan, so latitude grows upward.
            name.setTag(new float[]{x, invertY ? 1 - y : y});
            plan.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        plan.removeAllViews();
    }

    private static boolean hasPosition(Cursor cursor) {
        // A column reading exactly -1 counts as missing, like null, and that row takes no part in
        // the bounding box.
        return !cursor.isNull(1) && !cursor.isNull(2) && cursor.getDouble(1) != -1 && cursor.getDouble(2) != -1;
    }

    private static float fraction(double value, double min, double max) {
        // When all positions share one value, or only one station has a position, max equals min
        // and the label is centred at 0.5 instead of dividing by zero.
        return max > min ? (float) ((value - min) / (max - min)) : 0.5f;
    }
}
