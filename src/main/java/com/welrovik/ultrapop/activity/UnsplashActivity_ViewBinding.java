/*
 * Binds UnsplashActivity's list and progress fields to views found under a given root, and wires
 * clicks on the back view to target.back(). unbind clears those fields and the click listener. It
 * may run only once; a second call throws IllegalStateException.
 */
package com.welrovik.ultrapop.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.welrovik.ultrapop.R;

public class UnsplashActivity_ViewBinding implements Unbinder {
  private UnsplashActivity target;

  private View unsplashBackView;

  @UiThread
  public UnsplashActivity_ViewBinding(UnsplashActivity target) {
    // The one-argument form searches the window's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UnsplashActivity_ViewBinding(final UnsplashActivity target, View source) {
    this.target = target;

    View view;
    // These lookups throw if a required view is missing or is not of the expected type.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", CircularProgressView.class);
    view = Utils.findRequiredView(source, R.id.unsplash_back, "method 'back'");
    // Kept so that unbind can remove the click listener later.
    unsplashBackView = view;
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
    UnsplashActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields means any second unbind fails the check above.
    this.target = null;

    target.list = null;
    target.progress = null;

    unsplashBackView.setOnClickListener(null);
    unsplashBackView = null;
  }
}
