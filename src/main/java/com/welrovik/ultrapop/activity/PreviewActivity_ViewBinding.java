/*
 * Connects PreviewActivity's view fields and button handlers to its layout and undoes this on
 * unbind. The one-argument constructor uses the window's decor view as the root. The other looks
 * up each required view by id, fills the three fields and wires the apply and back buttons through
 * debouncing click listeners. unbind clears the fields and listeners.
 */
package com.welrovik.ultrapop.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultralabtools.views.CropImageView;
import com.welrovik.ultrapop.R;

import me.grantland.widget.AutofitTextView;

public class PreviewActivity_ViewBinding implements Unbinder {
  private PreviewActivity target;

  private View previewApply;

  private View previewBack;

  @UiThread
  public PreviewActivity_ViewBinding(PreviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreviewActivity_ViewBinding(final PreviewActivity target, View source) {
    this.target = target;

    View view;
    target.imagePreview = Utils.findRequiredViewAsType(source, R.id.crop_view, "field 'imagePreview'", CropImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.preview_title, "field 'title'", AutofitTextView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    // The button views are kept so unbind can detach their listeners.
    view = Utils.findRequiredView(source, R.id.preview_apply, "method 'apply'");
    previewApply = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.apply();
      }
    });
    view = Utils.findRequiredView(source, R.id.preview_back, "method 'onBackPressed'");
    previewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PreviewActivity target = this.target;
    // The target is nulled first, so a second unbind call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagePreview = null;
    target.title = null;
    target.list = null;

    previewApply.setOnClickListener(null);
    previewApply = null;
    previewBack.setOnClickListener(null);
    previewBack = null;
  }
}
