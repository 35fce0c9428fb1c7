/*
 * Fills and clears the six view fields of a RidesListFragment: the constructor looks up each id in
 * the inflated view, casting where a typed field needs it, and unbind sets them all to null and
 * drops the target. The fragment's ButterKnife.bind call in onCreateView yields this binder, and
 * onDestroyView calls unbind.
 */
package de.dorbefen.pendelbus.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.dorbefen.pendelbus.R;

public class RidesListFragment_ViewBinding<T extends RidesListFragment> implements Unbinder {
  protected T target;

  public RidesListFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredView throws if the id is missing from the layout, naming the field in the
    // message.
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'mEmptyView'", TextView.class);
    target.mLoadingView = Utils.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    target.mNoMoreRides = Utils.findRequiredView(source, R.id.no_more_rides, "field 'mNoMoreRides'");
    target.mList = Utils.findRequiredViewAsType(source, R.id.rides_list, "field 'mList'", RecyclerView.class);
    target.mDebugText = Utils.findRequiredViewAsType(source, R.id.debug_text, "field 'mDebugText'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitleView = null;
    target.mEmptyView = null;
    target.mLoadingView = null;
    target.mNoMoreRides = null;
    target.mList = null;
    target.mDebugText = null;

    this.target = null;
  }
}
