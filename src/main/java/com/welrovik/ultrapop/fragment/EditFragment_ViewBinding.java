package com.welrovik.ultrapop.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.view.GpuImageViewWrapper;

/**
 * Butter Knife binding for EditFragment. Each instance binds one fragment view and can be unbound
 * exactly once.
 */
public class EditFragment_ViewBinding implements Unbinder {
  private EditFragment target;

  /**
   * Click-target views are kept so unbind() can detach their listeners. Views bound only for a
   * method have no field on the fragment.
   */
  private View revertClickView;
  private View presetSaveClickView;
  private View editCancelView;
  private View editSubmitView;
  private View previewShareView;
  private View presetClearTextView;
  private View filterRandomView;
  private View bannerGetView;
  private View presetEditCancelView;
  private View presetEditSubmitView;
  private View previewBackView;
  private View bannerCloseView;

  @UiThread
  public EditFragment_ViewBinding(final EditFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout. The description string is used
    // only in that error message.
    view = Utils.findRequiredView(source, R.id.list, "field 'list'");
    // castView throws if the view is not of the declared class, so layout and field types must
    // match.
    target.list = Utils.castView(view, R.id.list, "field 'list'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.preview_navigation, "field 'previewNavigation'");
    target.previewNavigation = view;
    view = Utils.findRequiredView(source, R.id.edit_navigation, "field 'editNavigation'");
    target.editNavigation = view;
    view = Utils.findRequiredView(source, R.id.seekBar, "field 'seekBar'");
    target.seekBar = Utils.castView(view, R.id.seekBar, "field 'seekBar'", AppCompatSeekBar.class);
    view = Utils.findRequiredView(source, R.id.filtered_view, "field 'gpuImageViewWrapper'");
    target.gpuImageViewWrapper = Utils.castView(view, R.id.filtered_view, "field 'gpuImageViewWrapper'", GpuImageViewWrapper.class);
    view = Utils.findRequiredView(source, R.id.banner, "field 'banner'");
    target.banner = view;
    view = Utils.findRequiredView(source, R.id.revert, "field 'revertHost' and method 'revertChanges'");
    target.revertHost = view;
    revertClickView = view;
    // DebouncingOnClickListener drops further clicks until the main thread processes its re-enable
    // post. A double tap therefore calls revertChanges once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.revertChanges();
      }
    });
    view = Utils.findRequiredView(source, R.id.revert_count, "field 'revertCount'");
    target.revertCount = Utils.castView(view, R.id.revert_count, "field 'revertCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.filter_alpha_text, "field 'filterAlphaText'");
    target.filterAlphaText = Utils.castView(view, R.id.filter_alpha_text, "field 'filterAlphaText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.random_view, "field 'randomView'");
    target.randomView = view;
    view = Utils.findRequiredView(source, R.id.save_preset_host, "field 'savePresetHost'");
    target.savePresetHost = view;
    view = Utils.findRequiredView(source, R.id.filter_random_save, "field 'presetSave' and method 'saveRandom'");
    target.presetSave = view;
    presetSaveClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveRandom();
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_random_saved, "field 'presetSaved'");
    target.presetSaved = view;
    view = Utils.findRequiredView(source, R.id.preset_edit_text, "field 'presetText'");
    target.presetText = Utils.castView(view, R.id.preset_edit_text, "field 'presetText'", AppCompatEditText.class);
    // This view is bound only for its click handler, so only the local reference is kept for
    // unbinding.
    view = Utils.findRequiredView(source, R.id.edit_cancel, "method 'stopEdit'");
    editCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stopEdit();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_submit, "method 'applyFilter'");
    editSubmitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.applyFilter();
      }
    });
    view = Utils.findRequiredView(source, R.id.preview_share, "method 'openSharing'");
    previewShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openSharing();
      }
    });
    view = Utils.findRequiredView(source, R.id.preset_clear_text, "method 'clearPresetName'");
    presetClearTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearPresetName();
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_random, "method 'setRandom'");
    filterRandomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setRandom();
      }
    });
    view = Utils.findRequiredView(source, R.id.banner_get, "method 'getProApp'");
    bannerGetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getProApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.preset_edit_cancel, "method 'cancelSavePreset'");
    presetEditCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelSavePreset();
      }
    });
    view = Utils.findRequiredView(source, R.id.preset_edit_submit, "method 'savePreset'");
    presetEditSubmitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.savePreset();
      }
    });
    view = Utils.findRequiredView(source, R.id.preview_back, "method 'onBackPressed'");
    previewBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.banner_close, "method 'hideBanner'");
    bannerCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideBanner();
      }
    });
  }

  /**
   * Subclasses that override this must call super so the fields and listeners are cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    EditFragment target = this.target;
    // A second unbind() fails here, because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before anything else, so a repeated call is rejected even if a later step
    // throws.
    this.target = null;

    // Fragment fields are nulled so the fragment holds no views after its view is destroyed.
    target.list = null;
    target.previewNavigation = null;
    target.editNavigation = null;
    target.seekBar = null;
    target.gpuImageViewWrapper = null;
    target.banner = null;
    target.revertHost = null;
    target.revertCount = null;
    target.filterAlphaText = null;
    target.randomView = null;
    target.savePresetHost = null;
    target.presetSave = null;
    target.presetSaved = null;
    target.presetText = null;

    // Each anonymous listener captures target. If a listener were left attached, a view that
    // outlives the fragment would keep the fragment reachable.
    revertClickView.setOnClickListener(null);
    revertClickView = null;
    presetSaveClickView.setOnClickListener(null);
    presetSaveClickView = null;
    editCancelView.setOnClickListener(null);
    editCancelView = null;
    editSubmitView.setOnClickListener(null);
    editSubmitView = null;
    previewShareView.setOnClickListener(null);
    previewShareView = null;
    presetClearTextView.setOnClickListener(null);
    presetClearTextView = null;
    filterRandomView.setOnClickListener(null);
    filterRandomView = null;
    bannerGetView.setOnClickListener(null);
    bannerGetView = null;
    presetEditCancelView.setOnClickListener(null);
    presetEditCancelView = null;
    presetEditSubmitView.setOnClickListener(null);
    presetEditSubmitView = null;
    previewBackView.setOnClickListener(null);
    previewBackView = null;
    bannerCloseView.setOnClickListener(null);
    bannerCloseView = null;
  }
}
