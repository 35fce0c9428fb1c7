/*
 * Connects a ride row holder to the views of its inflated row, and detaches it again. The
 * constructor looks up each of the seven fields by its id in the row and casts it to the field's
 * type. It fails with the quoted field name when a view is missing or has another type. unbind
 * sets every field and the stored target to null, so it may run only once per binding.
 */
package de.dorbefen.pendelbus.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.ui.widget.AutoHorizontalScrollView;
import de.dorbefen.pendelbus.ui.widget.RideCountdownView;

public class RidesAdapter$RideViewHolder_ViewBinding<T extends RidesAdapter.RideViewHolder> implements Unbinder {
  /**
   * Holds the holder from construction until unbind; a null value marks the bindings as already
   * cleared.
   */
  protected T target;

  public RidesAdapter$RideViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mReminderSetCheckBox = Utils.findRequiredViewAsType(source, R.id.reminderSetCheckBox, "field 'mReminderSetCheckBox'", CheckBox.class);
    target.mCountdownView = Utils.findRequiredViewAsType(source, R.id.countDown, "field 'mCountdownView'", RideCountdownView.class);
    target.mRideTimes = Utils.findRequiredViewAsType(source, R.id.next_ride_times, "field 'mRideTimes'", TextView.class);
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'mDuration'", TextView.class);
    target.mWeekDays = Utils.findRequiredViewAsType(source, R.id.weekdays, "field 'mWeekDays'", TextView.class);
    target.mOutlineContainer = Utils.findRequiredViewAsType(source, R.id.outline_container, "field 'mOutlineContainer'", AutoHorizontalScrollView.class);
    target.mOutline = Utils.findRequiredViewAsType(source, R.id.outline, "field 'mOutline'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call to unbind ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mReminderSetCheckBox = null;
    target.mCountdownView = null;
    target.mRideTimes = null;
    target.mDuration = null;
    target.mWeekDays = null;
    target.mOutlineContainer = null;
    target.mOutline = null;

    this.target = null;
  }
}
