/*
 * Wires a PreviewFragment to its inflated layout. The constructor looks up the crop image and
 * title views, fills the fragment's fields with them, and attaches click listeners that call
 * applyCrop and onBackPressed. unbind undoes all of this, can run only once, and must be the last
 * call.
 */
package com.welrovik.ultrapop.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultralabtools.views.CropImageView;
import com.welrovik.ultrapop.R;

public class PreviewFragment_ViewBinding implements Unbinder {
  private PreviewFragment target;

  private View previewSubmit;
  private View previewBack;

  /**
   * Each required lookup throws if source lacks the id or holds a view of another type, so the
   * layout must contain all four ids.
   */
  @UiThread
  public PreviewFragment_ViewBinding(final PreviewFragment target, View source) {
    this.target = target;

    target.imagePreview = Utils.findRequiredViewAsType(source, R.id.previewImage, "field 'imagePreview'", CropImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.preview_title, "field 'title'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.previewSubmit, "method 'applyCrop'");
    previewSubmit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.applyCrop();
      }
    });
    view = Utils.findRequiredView(source, R.id.previewBack, "method 'onBackPressed'");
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
    PreviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagePreview = null;
    target.title = null;

    // Removing the listeners matters because each one captures target, so a view still held
    // elsewhere would otherwise keep the fragment reachable.
    previewSubmit.setOnClickListener(null);
    previewSubmit = null;
    previewBack.setOnClickListener(null);
    previewBack = null;
  }
}
