/*
 * Decides whether to show the interstitial activity or drop it. If the interstitial is still
 * valid, its "dismissed" handlers are queued in State for later. If it has expired, those handlers
 * run at once, and this call waits until they finish.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handles deciding whether or not to actually display the interstitial
 */
public class DisplayInterstitialActionHandler extends ActionHandler {

  private static String TAG = DisplayInterstitialActionHandler.class.getSimpleName();

  public DisplayInterstitialActionHandler(JSONObject config) {
    super(config);
  }

  @Override
  protected void handle(final ActionHandlerContext context) {
    Log.v(TAG, "Display action handler with " + config.toString());

    // With "sniffandtell" set, the activity is launched without any expiry checks or dismissed
    // handling.
    if (config.optBoolean("sniffandtell")) {
      M2MWebViewActivity.launch(context.androidContext());
    }
    else {
      // Then check the current status of the interstitial
      Object dismissed_action = config.opt("dismissed");

      long time = config.optLong("timestamp");
      long expiration = config.optLong("expiration");
      // Times are compared in seconds, so "timestamp", "expiration" and "expire_dtime" are read as
      // seconds.
      long curTime = System.currentTimeMillis() / 1000l;
      // -1 means no hard expiry time was sent.
      long expireTime = config.optLong("expire_dtime", -1);
      String impIdString = config.optString("impression_id", "0");
      ArrayList<ActionHandler> nextActions = new ArrayList<ActionHandler>();

      // If the interstitial has not expired, defer the "dismissed" actions and show it.
      // Otherwise run the "dismissed" actions right away.
      boolean hasExpired = (expireTime != -1 && expireTime <= curTime);
      // Example: timestamp 1000, expiration 300 and now 1200 gives 1300 > 1200, so it shows; at
      // now 1400 the else branch runs. An expire_dtime of 1100 would also force the else branch at
      // 1200.
      if ((!hasExpired) && (time + expiration) > curTime) {
        // Handle dismiss stuff
        if (dismissed_action != null) {
          try {
            // "dismissed" may be one object or an array; the handlers are queued in State so they
            // can run after the interstitial closes.
            State.singleton().addDeferredActionHandlers(Type.factory(dismissed_action));
          } catch (ActionHandlerFactoryException e) {
            Log.e(TAG, "ActionHandlerFactoryException", e);
          }
        }

        M2MWebViewActivity.launch(context.androidContext());
      }
      else {
        if (dismissed_action != null) {
          try {
            // Runs the handlers with this context and blocks until they complete; an interruption
            // is logged and the rest is dropped.
            ExecutorUtil.executeActionHandlersSynchronous(context, Type.factory(dismissed_action));
          } catch (InterruptedException e) {
            Log.e(TAG,
                "InterruptedException waiting \"dismissed\" ActionHandler objects to finish", e);
          } catch (ActionHandlerFactoryException e) {
            Log.e(TAG, "ActionHandlerFactoryException", e);
          }
        }
      }
    }
  }
}
