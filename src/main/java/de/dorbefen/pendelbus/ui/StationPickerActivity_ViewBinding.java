/*
 * Binds the stations RecyclerView of a StationPickerActivity to its mStationsList field and clears
 * that field again on unbind.
 */
package de.dorbefen.pendelbus.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.dorbefen.pendelbus.R;

public class StationPickerActivity_ViewBinding<T extends StationPickerActivity> implements Unbinder {
  protected T target;

  public StationPickerActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mStationsList = Utils.findRequiredViewAsType(source, R.id.stations_recycler_view, "field 'mStationsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mStationsList = null;

    this.target = null;
  }
}
