/*
 * Opens the "url" from the handler's config as an activity launch, restricted to browsable
 * targets. The work goes to the executor, which posts the launch to the main thread. canRun holds
 * the handler back while the shared web view is showing.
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
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Handles opening the deep link for a detection
 */
public class AdDeepLinkActionHandler extends ActionHandler {

  private static String TAG = AdDeepLinkActionHandler.class.getCanonicalName();

  public AdDeepLinkActionHandler(JSONObject config) {
    super(config);
  }

  @Override
  public boolean canRun(ActionHandlerContext context) {
    // Returns false only while the web view is in the SHOWING state, so a deep link never opens
    // over a displayed ad.
    M2MWebView webView = M2MWebView.instance(context.androidContext());
    if (webView.getState() != M2MWebView.State.SHOWING) {
      return true;
    }
    return false;
  }

  public String getUrl() {
    return config.optString("url");
  }

  @Override
  @SuppressLint("InlinedApi")
  protected void handle(final ActionHandlerContext context) {
    // optString yields "" for a missing key, so an absent url does nothing.
    final String url = getUrl();
    if (url.length() > 0) {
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
                  // parseUri reads intent-style URIs with their extras; if parsing fails, a plain
                  // ACTION_VIEW intent on the parsed Uri is used instead.
                  intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                  Log.w(TAG, "Unable to parse url " + url, e);
                }

                if (intent == null) {
                  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                // This runs before startActivity, so even a parsed intent cannot name an explicit
                // component.
                restrictToBrowsable(intent);

                // Both branches add the same flags; NEW_TASK is needed because the context may not
                // be an activity.
                if (M2mConstants.GTE_HONEYCOMB) {
                  intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else {
                  intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                      | Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                androidContext.startActivity(intent);
              } catch (ActivityNotFoundException e) {
                Log.w(TAG, "AdDeepLinkActionHandler::handle() - "
                    + "Unable to find activity for deeplink " + url, e);
              }
            }
          });
        }
      });
    }
  }

  /**
   * Adds the BROWSABLE category and clears any explicit component, plus the selector on API 15 and
   * up where it exists. The intent then resolves only to activities that accept browsable links.
   */
  private static void restrictToBrowsable(Intent intent) {
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.setComponent(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      intent.setSelector(null);
    }
  }
}
