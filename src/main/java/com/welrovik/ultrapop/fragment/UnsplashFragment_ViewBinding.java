/*
 * Looks up the list, the progress view and the back button in the given view. The first two are
 * assigned to the fragment, and the back button's debounced taps are routed to back(). unbind
 * reverses each of those steps.
 */
package com.welrovik.ultrapop.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.welrovik.ultrapop.R;

/**
 * Binds UnsplashFragment's list, progress view and back button. unbind may run only once.
 */
public class UnsplashFragment_ViewBinding implements Unbinder {
  private UnsplashFragment target;

  private View ivBackView;

  @UiThread
  public UnsplashFragment_ViewBinding(final UnsplashFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails at bind time when the id is missing or the view has another
    // type, and the error names the field.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", CircularProgressView.class);
    view = Utils.findRequiredView(source, R.id.ivBack, "method 'back'");
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UnsplashFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before anything else, so a repeated call hits the check above; the local
    // copy is what the next lines null out.
    this.target = null;

    target.list = null;
    target.progress = null;

    // The listener's closure holds the fragment, so it is cleared before the view reference is
    // dropped.
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
