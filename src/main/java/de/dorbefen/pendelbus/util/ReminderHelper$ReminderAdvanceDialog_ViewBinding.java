/*
 * Connects a ReminderAdvanceDialog to its layout. The constructor looks up the view with id
 * defaultCheckBox in the given source and stores it in mDefaultCheckBox, and fails if the view is
 * missing or is not a CheckBox. unbind clears both the field and the stored target.
 */
package de.dorbefen.pendelbus.util;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.dorbefen.pendelbus.R;

public class ReminderHelper$ReminderAdvanceDialog_ViewBinding<T extends ReminderHelper.ReminderAdvanceDialog> implements Unbinder {
  protected T target;

  public ReminderHelper$ReminderAdvanceDialog_ViewBinding(T target, View source) {
    this.target = target;

    target.mDefaultCheckBox = Utils.findRequiredViewAsType(source, R.id.defaultCheckBox, "field 'mDefaultCheckBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDefaultCheckBox = null;

    this.target = null;
  }
}
