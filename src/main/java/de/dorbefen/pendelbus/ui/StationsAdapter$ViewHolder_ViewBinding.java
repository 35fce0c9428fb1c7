/*
 * Binds the station image and name views of a station row to a StationsAdapter.ViewHolder, failing
 * if either view is missing, and clears both fields on unbind.
 */
package de.dorbefen.pendelbus.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.ui.widget.BezelImageView;

public class StationsAdapter$ViewHolder_ViewBinding<T extends StationsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public StationsAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.stationImageView = Utils.findRequiredViewAsType(source, R.id.station_image, "field 'stationImageView'", BezelImageView.class);
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.station_name, "field 'mTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.stationImageView = null;
    target.mTextView = null;

    this.target = null;
  }
}
