/*
 * Connects the activity's view fields to views found by id in a source view, and routes clicks on
 * the reverse button and both station labels to the activity's handlers. The constructor must run
 * before any handler uses the fields. unbind nulls the fields, detaches the three click listeners
 * and clears the target, so it can run only once.
 */
package de.dorbefen.pendelbus.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.dorbefen.pendelbus.R;

public class RideScheduleActivity_ViewBinding<T extends RideScheduleActivity> implements Unbinder {
    protected T target;

    /**
     * The three clickable views are kept here so that unbind can remove their listeners.
     */
    private View reverseButtonView;
    private View startStationView;
    private View destinationStationView;

    public RideScheduleActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Each lookup throws if the id is missing or the view has another type; the quoted text
        // names the field in that error.
        target.mStationsBox = Utils.findRequiredViewAsType(source, R.id.stations_box, "field 'mStationsBox'", ViewGroup.class);
        view = Utils.findRequiredView(source, R.id.reverse_button, "field 'mReverseButton' and method 'onStationReverseClick'");
        target.mReverseButton = view;
        reverseButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onStationReverseClick();
            }
        });
        target.mReverseIcon = Utils.findRequiredViewAsType(source, R.id.reverse_icon, "field 'mReverseIcon'", ImageView.class);
        target.mStartStationIcon = Utils.findRequiredViewAsType(source, R.id.from_icon, "field 'mStartStationIcon'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.from_station, "field 'mStartStationTextView' and method 'onStationsClick'");
        target.mStartStationTextView = Utils.castView(view, R.id.from_station, "field 'mStartStationTextView'", TextView.class);
        startStationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // The clicked view is cast to TextView and passed on, so the shared handler can
                // tell the two labels apart by identity.
                target.onStationsClick(Utils.castParam(clickedView, "doClick", 0, "onStationsClick", 0, TextView.class));
            }
        });
        target.mDestinationStationIcon = Utils.findRequiredViewAsType(source, R.id.to_icon, "field 'mDestinationStationIcon'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.to_station, "field 'mDestinationStationTextView' and method 'onStationsClick'");
        target.mDestinationStationTextView = Utils.castView(view, R.id.to_station, "field 'mDestinationStationTextView'", TextView.class);
        destinationStationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onStationsClick(Utils.castParam(clickedView, "doClick", 0, "onStationsClick", 0, TextView.class));
            }
        });
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
        target.mButterBar = Utils.findRequiredView(source, R.id.butter_bar, "field 'mButterBar'");
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second call throws, because target is cleared at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mStationsBox = null;
        target.mReverseButton = null;
        target.mReverseIcon = null;
        target.mStartStationIcon = null;
        target.mStartStationTextView = null;
        target.mDestinationStationIcon = null;
        target.mDestinationStationTextView = null;
        target.mViewPager = null;
        target.mButterBar = null;

        reverseButtonView.setOnClickListener(null);
        reverseButtonView = null;
        startStationView.setOnClickListener(null);
        startStationView = null;
        destinationStationView.setOnClickListener(null);
        destinationStationView = null;

        this.target = null;
    }
}
