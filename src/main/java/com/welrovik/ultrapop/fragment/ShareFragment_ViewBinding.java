/*
 * Connects a ShareFragment to its layout. It fills the imageView and logoSwitcher fields, and
 * routes the switch's checked changes and nine buttons' clicks to the matching fragment methods.
 * The constructor runs all lookups in order and fails on the first missing id. Each view that gets
 * a listener is also kept in a field of this binder so unbind can detach that listener. After
 * unbind, target and every view field are null, and a further unbind throws.
 */
package com.welrovik.ultrapop.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.view.LogoImageView;

public class ShareFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; it is the only sign of whether the bindings are
   * still live.
   */
  private ShareFragment target;

  private View logoSwitch;
  private View done;
  private View print;
  private View save;
  private View more;
  private View instagram;
  private View twitter;
  private View tumblr;
  private View facebook;
  private View shareBack;

  @UiThread
  public ShareFragment_ViewBinding(final ShareFragment target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.previewImage, "field 'imageView'", LogoImageView.class);
    View view;
    // One lookup serves both the field and the listener, so the description names both; castView
    // then throws if the view is not a SwitchCompat.
    view = Utils.findRequiredView(source, R.id.logo_switch, "field 'logoSwitcher' and method 'switchLogo'");
    target.logoSwitcher = Utils.castView(view, R.id.logo_switch, "field 'logoSwitcher'", SwitchCompat.class);
    // The checked-change listener is not debounced, unlike the buttons, so each toggle reaches
    // switchLogo with the button and its new checked state.
    logoSwitch = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.switchLogo(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.done, "method 'done'");
    done = view;
    // DebouncingOnClickListener drops clicks that follow another debounced click before the main
    // thread has re-enabled them, so a fast double tap runs done only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done();
      }
    });
    view = Utils.findRequiredView(source, R.id.print, "method 'print'");
    print = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.print();
      }
    });
    view = Utils.findRequiredView(source, R.id.save, "method 'save'");
    save = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.save();
      }
    });
    view = Utils.findRequiredView(source, R.id.more, "method 'shareOnDevice'");
    more = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareOnDevice();
      }
    });
    view = Utils.findRequiredView(source, R.id.instagram, "method 'shareOnInstagram'");
    instagram = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareOnInstagram();
      }
    });
    view = Utils.findRequiredView(source, R.id.twitter, "method 'shareOnTwitter'");
    twitter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareOnTwitter();
      }
    });
    view = Utils.findRequiredView(source, R.id.tumblr, "method 'shareOnTumblr'");
    tumblr = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareOnTumblr();
      }
    });
    view = Utils.findRequiredView(source, R.id.facebook, "method 'shareOnFacebook'");
    facebook = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareOnFacebook();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_back, "method 'onBackPressed'");
    shareBack = view;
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
    ShareFragment target = this.target;
    // Guards against a second unbind. target is read into a local before the field is cleared, so
    // the resets below still reach the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.logoSwitcher = null;

    ((CompoundButton) logoSwitch).setOnCheckedChangeListener(null);
    logoSwitch = null;
    // Each listener is cleared before its field is dropped, because the anonymous listeners hold
    // the final target and would otherwise keep the fragment reachable from the views.
    done.setOnClickListener(null);
    done = null;
    print.setOnClickListener(null);
    print = null;
    save.setOnClickListener(null);
    save = null;
    more.setOnClickListener(null);
    more = null;
    instagram.setOnClickListener(null);
    instagram = null;
    twitter.setOnClickListener(null);
    twitter = null;
    tumblr.setOnClickListener(null);
    tumblr = null;
    facebook.setOnClickListener(null);
    facebook = null;
    shareBack.setOnClickListener(null);
    shareBack = null;
  }
}
