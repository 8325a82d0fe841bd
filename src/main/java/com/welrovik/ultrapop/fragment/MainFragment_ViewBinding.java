/*
 * Ten views under a given root get debounced click handlers: store, purchase restore, messaging,
 * contributing, privacy policy, the camera, gallery and Unsplash photo sources, and opening and
 * closing the more menu. Seven fragment fields are assigned from the same root. Only the
 * two-argument constructor exists, so the caller must supply the fragment's root view. unbind()
 * first marks the binding as cleared, then nulls the fragment fields and detaches every listener.
 */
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
    /**
     * Serves as the bound flag: it is non-null from construction until unbind, which throws if it
     * is already null.
     */
    private MainFragment target;

    /**
     * The ten clickable views, referenced here only so unbind can detach their listeners.
     */
    private View storeView;

    private View galleryView;

    private View unsplashView;

    private View restoreView;

    private View contactView;

    private View contributeView;

    private View privacyView;

    private View cameraView;

    private View closeMoreView;

    private View moreView;

    /**
     * target is final so each anonymous listener can capture it. findRequiredView throws an
     * IllegalStateException that names the quoted field or method when the id is missing from
     * source, so every id here must exist under the view passed in. Fragment fields are assigned
     * directly, so they must be visible within this package.
     */
    @UiThread
    public MainFragment_ViewBinding(final MainFragment target, View source) {
        this.target = target;

        View view;
        // These five views are both exposed as fragment fields and given click handlers. Each is
        // also stored privately so its listener can be removed in unbind().
        view = Utils.findRequiredView(source, R.id.store, "field 'store' and method 'openStore'");
        target.store = view;
        storeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openStore();
            }
        });
        view = Utils.findRequiredView(source, R.id.restore_purchse, "field 'restore' and method 'restorePurchases'");
        target.restore = view;
        restoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.restorePurchases();
            }
        });
        // The view with id chat becomes the field contact and calls sendMessage; the id, field and
        // method names are linked only through this binding and need not match.
        view = Utils.findRequiredView(source, R.id.chat, "field 'contact' and method 'sendMessage'");
        target.contact = view;
        contactView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.sendMessage();
            }
        });
        view = Utils.findRequiredView(source, R.id.contribute, "field 'contribute' and method 'contribute'");
        target.contribute = view;
        contributeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.contribute();
            }
        });
        view = Utils.findRequiredView(source, R.id.privacy_policy, "field 'privacy' and method 'privacy'");
        target.privacy = view;
        privacyView = view;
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
        // The camera, gallery and Unsplash views are click targets only; the fragment has no
        // fields for them.
        view = Utils.findRequiredView(source, R.id.camera, "method 'openCamera'");
        cameraView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openCamera();
            }
        });
        view = Utils.findRequiredView(source, R.id.gallery, "method 'openGallery'");
        galleryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openGallery();
            }
        });
        view = Utils.findRequiredView(source, R.id.unsplash, "method 'openUnsplash'");
        unsplashView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openUnsplash();
            }
        });
        // The more and close_more views each get their own handler, and this binding keeps no
        // state about whether the menu is open.
        view = Utils.findRequiredView(source, R.id.more, "method 'openMore'");
        moreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openMore();
            }
        });
        view = Utils.findRequiredView(source, R.id.close_more, "method 'closeMore'");
        closeMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.closeMore();
            }
        });
    }

    /**
     * Copies the target into a local and nulls the field before clearing anything, so any later
     * call fails at the null check. Subclasses that override this must call this version, as
     * CallSuper marks.
     */
    @Override
    @CallSuper
    public void unbind() {
        MainFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls the seven fields set in the constructor, so after unbind the fragment holds none
        // of these views.
        target.store = null;
        target.restore = null;
        target.contact = null;
        target.contribute = null;
        target.privacy = null;
        target.bannerFrame = null;
        target.bottomMenu = null;

        // Listeners hold the fragment through their closures. They are removed before the view
        // references are dropped, so no view keeps the fragment reachable.
        storeView.setOnClickListener(null);
        storeView = null;
        restoreView.setOnClickListener(null);
        restoreView = null;
        contactView.setOnClickListener(null);
        contactView = null;
        contributeView.setOnClickListener(null);
        contributeView = null;
        privacyView.setOnClickListener(null);
        privacyView = null;
        cameraView.setOnClickListener(null);
        cameraView = null;
        galleryView.setOnClickListener(null);
        galleryView = null;
        unsplashView.setOnClickListener(null);
        unsplashView = null;
        moreView.setOnClickListener(null);
        moreView = null;
        closeMoreView.setOnClickListener(null);
        closeMoreView = null;
    }
}
