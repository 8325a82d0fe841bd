package com.welrovik.ultrapop.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultrapop.R;

/**
 * Binds MainFragment's menu, banner and source-picker views and click handlers. As with the edit
 * screen, unbind() is single-use.
 */
public class MainFragment_ViewBinding implements Unbinder {
    private MainFragment target;

    private View view2131296899;

    private View view2131296549;

    private View view2131296963;

    private View view2131296824;

    private View view2131296374;

    private View view2131296412;

    private View view2131296794;

    private View view2131296352;

    private View view2131296388;

    private View view2131296674;

    @UiThread
    public MainFragment_ViewBinding(final MainFragment target, View source) {
        this.target = target;

        View view;
        // These five views are both exposed as fragment fields and given click handlers. Each is
        // also stored privately so its listener can be removed in unbind().
        view = Utils.findRequiredView(source, R.id.store, "field 'store' and method 'openStore'");
        target.store = view;
        view2131296899 = view;
        // Debouncing drops repeat taps until the main thread processes a reset, which keeps
        // openStore from firing twice on a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openStore();
            }
        });
        view = Utils.findRequiredView(source, R.id.restore_purchse, "field 'restore' and method 'restorePurchases'");
        target.restore = view;
        view2131296824 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.restorePurchases();
            }
        });
        view = Utils.findRequiredView(source, R.id.chat, "field 'contact' and method 'sendMessage'");
        target.contact = view;
        view2131296374 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.sendMessage();
            }
        });
        view = Utils.findRequiredView(source, R.id.contribute, "field 'contribute' and method 'contribute'");
        target.contribute = view;
        view2131296412 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.contribute();
            }
        });
        view = Utils.findRequiredView(source, R.id.privacy_policy, "field 'privacy' and method 'privacy'");
        target.privacy = view;
        view2131296794 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.privacy();
            }
        });
        // The banner frame and bottom menu have no handlers, so they are only assigned to the
        // fragment and are not kept here.
        target.bannerFrame = Utils.findRequiredViewAsType(source, R.id.main_banner_frame, "field 'bannerFrame'", FrameLayout.class);
        target.bottomMenu = Utils.findRequiredView(source, R.id.bottom_sheet_menu, "field 'bottomMenu'");
        // The camera, gallery, Unsplash, more and close buttons only get handlers. Their views are
        // kept privately for unbind() alone.
        view = Utils.findRequiredView(source, R.id.camera, "method 'openCamera'");
        view2131296352 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openCamera();
            }
        });
        view = Utils.findRequiredView(source, R.id.gallery, "method 'openGallery'");
        view2131296549 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openGallery();
            }
        });
        view = Utils.findRequiredView(source, R.id.unsplash, "method 'openUnsplash'");
        view2131296963 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openUnsplash();
            }
        });
        view = Utils.findRequiredView(source, R.id.more, "method 'openMore'");
        view2131296674 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openMore();
            }
        });
        view = Utils.findRequiredView(source, R.id.close_more, "method 'closeMore'");
        view2131296388 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.closeMore();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MainFragment target = this.target;
        // Calling unbind() a second time throws because the target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.store = null;
        target.restore = null;
        target.contact = null;
        target.contribute = null;
        target.privacy = null;
        target.bannerFrame = null;
        target.bottomMenu = null;

        // Listeners hold the fragment through their closures. They are removed before the view
        // references are dropped, so no view keeps the fragment reachable.
        view2131296899.setOnClickListener(null);
        view2131296899 = null;
        view2131296824.setOnClickListener(null);
        view2131296824 = null;
        view2131296374.setOnClickListener(null);
        view2131296374 = null;
        view2131296412.setOnClickListener(null);
        view2131296412 = null;
        view2131296794.setOnClickListener(null);
        view2131296794 = null;
        view2131296352.setOnClickListener(null);
        view2131296352 = null;
        view2131296549.setOnClickListener(null);
        view2131296549 = null;
        view2131296963.setOnClickListener(null);
        view2131296963 = null;
        view2131296674.setOnClickListener(null);
        view2131296674 = null;
        view2131296388.setOnClickListener(null);
        view2131296388 = null;
    }
}
