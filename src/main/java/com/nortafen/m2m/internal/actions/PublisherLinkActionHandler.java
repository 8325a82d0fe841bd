/*
 * Opens the publisher link held in State, after field substitution, as an activity launch
 * restricted to browsable targets. Like the deep link handler, it hands off to the executor and
 * posts the launch to the main thread. It uses different task flags.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Handles opening the publisher link
 */
public class PublisherLinkActionHandler extends ActionHandler {

  private static String TAG = PublisherLinkActionHandler.class.getCanonicalName();

  public PublisherLinkActionHandler(JSONObject config) {
    super(config);
  }

  @SuppressLint("InlinedApi")
  @Override
  protected void handle(final ActionHandlerContext context) {
    // replaceFields returns null for a null link, so when State has no publisher link nothing is
    // launched.
    final String url = context.replaceFields(State.singleton().getPublisherLink());
    if (url != null) {
      ExecutorUtil.executeTask(new Runnable() {
        @Override
        public void run() {
          final Context androidContext = context.androidContext();
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              try {
                Intent intent = null;

                try {
                  // Intent-style URIs keep their extras; a parse failure falls back to ACTION_VIEW
                  // on the raw Uri.
                  intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                  Log.w(TAG, "Unable to parse url " + url, e);
                }

                if (intent == null) {
                  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                restrictToBrowsable(intent);

                if (M2mConstants.GTE_HONEYCOMB) {
                  // On Honeycomb and later, CLEAR_TASK together with NEW_TASK clears the target's
                  // existing task before starting; older versions only get NEW_TASK.
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                else {
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                androidContext.startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Log.w(TAG, "PublisherLinkActionHandler::handle() - "
                    + "Unable to find activity for publisher link " + url, e);
              }
            }
          });
        }
      });
    }
  }

  /**
   * Adds BROWSABLE and clears any explicit component, plus the selector on API 15 and up. Without
   * this a parsed intent could target any component named in the link.
   */
  private static void restrictToBrowsable(Intent intent) {
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setComponent(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      intent.setSelector(null);
    }
  }
}
