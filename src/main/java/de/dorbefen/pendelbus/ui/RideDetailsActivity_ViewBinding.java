/*
 * Wires the activity's annotated view fields to views found by id in a source view, and unbind
 * clears them again. The constructor does all lookups at once, and each label names the field it
 * fills.
 */
package de.dorbefen.pendelbus.ui;

import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.dorbefen.pendelbus.R;

public class RideDetailsActivity_ViewBinding<T extends RideDetailsActivity> implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  protected T target;

  public RideDetailsActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mStartImageView = Utils.findRequiredViewAsType(source, R.id.start_image_view, "field 'mStartImageView'", ImageView.class);
    target.mDestinationImageView = Utils.findRequiredViewAsType(source, R.id.destination_image_view, "field 'mDestinationImageView'", ImageView.class);
    target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
    target.mDurationTextView = Utils.findRequiredViewAsType(source, R.id.duration, "field 'mDurationTextView'", TextView.class);
    target.mWaitDurationTextView = Utils.findRequiredViewAsType(source, R.id.wait_duration, "field 'mWaitDurationTextView'", TextView.class);
    target.mWalkDurationTextView = Utils.findRequiredViewAsType(source, R.id.walk_duration, "field 'mWalkDurationTextView'", TextView.class);
    target.mDetailsGroup = Utils.findRequiredViewAsType(source, R.id.details_block, "field 'mDetailsGroup'", ViewGroup.class);
    // Uses the untyped lookup because the header field is a plain View.
    target.mDetailsHeader = Utils.findRequiredView(source, R.id.details_header, "field 'mDetailsHeader'");
    target.mCollapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'mCollapsingToolbar'", CollapsingToolbarLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind twice fails here instead of doing nothing quietly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mStartImageView = null;
    target.mDestinationImageView = null;
    target.mSubtitle = null;
    target.mDurationTextView = null;
    target.mWaitDurationTextView = null;
    target.mWalkDurationTextView = null;
    target.mDetailsGroup = null;
    target.mDetailsHeader = null;
    target.mCollapsingToolbar = null;

    // Dropping the reference lets the activity be collected and marks these bindings as cleared.
    this.target = null;
  }
}
