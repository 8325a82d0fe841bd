/*
 * Connects ShareActivity's layout to the activity through the ButterKnife library. It looks up the
 * preview image and the logo switch into the activity's fields, and forwards the switch's check
 * changes and the taps on nine buttons to activity methods. Each view that has a listener is kept
 * in a field so unbind can detach that listener again. Binding needs the layout to be in place,
 * and unbind may run once only.
 */
package com.welrovik.ultrapop.activity;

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

public class ShareActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bindings are live; unbind sets it to null to mark them as cleared.
   */
  private ShareActivity target;

  /**
   * These view fields are kept only so unbind can remove the listeners attached in the
   * constructor.
   */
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
  public ShareActivity_ViewBinding(ShareActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ShareActivity_ViewBinding(final ShareActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is not in the layout, and the quoted text names the field
    // in that error; the cast to LogoImageView fails the same way on a wrong type.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.previewImage, "field 'imageView'", LogoImageView.class);
    view = Utils.findRequiredView(source, R.id.logo_switch, "field 'logoSwitcher' and method 'switchLogo'");
    target.logoSwitcher = Utils.castView(view, R.id.logo_switch, "field 'logoSwitcher'", SwitchCompat.class);
    logoSwitch = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Forwards both the switch and its new checked state, so switchLogo sees every toggle,
        // whether made by the user or by code.
        target.switchLogo(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.done, "method 'done'");
    done = view;
    // The debouncing listener ignores repeated taps in quick succession, so a fast double tap
    // calls done() once rather than twice.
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
    // The on-screen back control takes the same path as the system back button.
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
    ShareActivity target = this.target;
    // Calling unbind a second time fails here instead of hitting null view fields further down.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the views are released, so the guard above rejects any later call.
    this.target = null;

    // After this the activity's bound fields are null, so any code that reads them after unbind
    // gets a NullPointerException.
    target.imageView = null;
    target.logoSwitcher = null;

    ((CompoundButton) logoSwitch).setOnCheckedChangeListener(null);
    logoSwitch = null;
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
