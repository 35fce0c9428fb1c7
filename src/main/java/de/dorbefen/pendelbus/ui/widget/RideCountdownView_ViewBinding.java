/*
 * Links RideCountdownView's view fields to children of its inflated layout by id, and clears them
 * again. The constructor looks up each id in source and casts it to the field's type, failing if a
 * view is missing or of the wrong type. unbind nulls all five fields and the target, so it can run
 * only once.
 */
package de.dorbefen.pendelbus.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import de.dorbefen.pendelbus.R;

public class RideCountdownView_ViewBinding<T extends RideCountdownView> implements Unbinder {
  /**
   * Becomes null after unbind; that null marks the bindings as cleared.
   */
  protected T target;

  public RideCountdownView_ViewBinding(T target, View source) {
    this.target = target;

    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.secondsProgressBar, "field 'mProgressBar'", HoloCircularProgressBar.class);
    target.mTextBox = Utils.findRequiredViewAsType(source, R.id.textBox, "field 'mTextBox'", ViewGroup.class);
    target.mValueView = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValueView'", TextView.class);
    target.mUnitView = Utils.findRequiredViewAsType(source, R.id.unit, "field 'mUnitView'", TextView.class);
    target.mNowView = Utils.findRequiredViewAsType(source, R.id.now, "field 'mNowView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgressBar = null;
    target.mTextBox = null;
    target.mValueView = null;
    target.mUnitView = null;
    target.mNowView = null;

    this.target = null;
  }
}
