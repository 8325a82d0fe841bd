/*
 * Connects EditActivity's fields to the views in its layout, and sends clicks on ten views to
 * activity methods for editing, saving presets and moving through the preview. The constructor
 * finds every view by id under a root view, assigns the activity's fields and attaches debounced
 * listeners. unbind() undoes this once: it nulls the fields and detaches each listener.
 * ButterKnife.bind on the activity creates this binding.
 */
package com.welrovik.ultrapop.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.view.GpuImageViewWrapper;

public class EditActivity_ViewBinding implements Unbinder {
    /**
     * The bound activity. unbind sets it to null and uses that null to refuse a second call.
     */
    private EditActivity target;

    /**
     * Each of these ten fields holds a view that received a click listener, and is kept only so
     * unbind can detach it. Clickable views that the activity also keeps as fields are referenced
     * here as well.
     */
    private View editCancelView;

    private View revertClickView;

    private View presetSaveClickView;

    private View editSubmitView;

    private View previewShareView;

    private View presetClearTextView;

    private View previewBackView;

    private View filterRandomView;

    private View presetEditCancelView;

    private View presetEditSubmitView;

    @UiThread
    public EditActivity_ViewBinding(EditActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public EditActivity_ViewBinding(final EditActivity target, View source) {
        this.target = target;

        View view;
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.previewNavigation = Utils.findRequiredView(source, R.id.preview_navigation, "field 'previewNavigation'");
        target.editNavigation = Utils.findRequiredView(source, R.id.edit_navigation, "field 'editNavigation'");
        target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", AppCompatSeekBar.class);
        target.gpuImageViewWrapper = Utils.findRequiredViewAsType(source, R.id.filtered_view, "field 'gpuImageViewWrapper'", GpuImageViewWrapper.class);
        // The revert view is both a field and a click target, so it is stored on the activity and
        // in this binding.
        view = Utils.findRequiredView(source, R.id.revert, "field 'revertHost' and method 'revertChanges'");
        target.revertHost = view;
        revertClickView = view;
        // The debouncing listener drops a click that arrives before the re-enable posted by the
        // previous click has run. That guard is shared by all such listeners, so a quick second
        // tap on any bound button is ignored.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.revertChanges();
            }
        });
        target.revertCount = Utils.findRequiredViewAsType(source, R.id.revert_count, "field 'revertCount'", TextView.class);
        target.filterAlphaText = Utils.findRequiredViewAsType(source, R.id.filter_alpha_text, "field 'filterAlphaText'", TextView.class);
        target.randomView = Utils.findRequiredView(source, R.id.random_view, "field 'randomView'");
        target.savePresetHost = Utils.findRequiredView(source, R.id.save_preset_host, "field 'savePresetHost'");
        view = Utils.findRequiredView(source, R.id.filter_random_save, "field 'presetSave' and method 'saveRandom'");
        target.presetSave = view;
        presetSaveClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveRandom();
            }
        });
        target.presetSaved = Utils.findRequiredView(source, R.id.filter_random_saved, "field 'presetSaved'");
        target.presetText = Utils.findRequiredViewAsType(source, R.id.preset_edit_text, "field 'presetText'", AppCompatEditText.class);
        target.bannerFrame = Utils.findRequiredViewAsType(source, R.id.edit_banner_frame, "field 'bannerFrame'", FrameLayout.class);
        // From here on, views are bound only for clicks, and the activity has no field for them.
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
        // The preview back button goes through onBackPressed, so it follows the same path as the
        // system back key, including any override in the activity.
        view = Utils.findRequiredView(source, R.id.preview_back, "method 'onBackPressed'");
        previewBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackPressed();
            }
        });
    }

    /**
     * Copies the target into a local and clears the field before anything else, so a second call
     * throws instead of repeating the work. Subclasses that override this must call this version,
     * as CallSuper marks.
     */
    @Override
    @CallSuper
    public void unbind() {
        EditActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls all fourteen bound fields so the activity stops referring to its views.
        target.list = null;
        target.previewNavigation = null;
        target.editNavigation = null;
        target.seekBar = null;
        target.gpuImageViewWrapper = null;
        target.revertHost = null;
        target.revertCount = null;
        target.filterAlphaText = null;
        target.randomView = null;
        target.savePresetHost = null;
        target.presetSave = null;
        target.presetSaved = null;
        target.presetText = null;
        target.bannerFrame = null;

        // Each listener is detached before its reference is dropped, because once the reference is
        // gone this object can no longer reach the view to remove the listener.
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
        presetEditCancelView.setOnClickListener(null);
        presetEditCancelView = null;
        presetEditSubmitView.setOnClickListener(null);
        presetEditSubmitView = null;
        previewBackView.setOnClickListener(null);
        previewBackView = null;
    }
}
