/*
 * Shows a local notification whose title and ticker are derived from the config "message". Any
 * "tapped" handlers are queued in State first. The notification is sent only when the app is not
 * in the foreground.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

/**
 * Handles displaying a local push notification
 */
public class LocalPushActionHandler extends ActionHandler {

  private static String TAG = LocalPushActionHandler.class.getCanonicalName();

  public static final int NOTIFICATION_ID = 323000002;

  public LocalPushActionHandler(JSONObject config) {
    super(config);
  }

  @Override
  protected void handle(ActionHandlerContext context) {


    Log.v(TAG, "Executing local push");

    String message = config.optString("message");
    String title = UiUtil.getTitle(message);
    String actTicker = UiUtil.getMessage(message, title);

    // Tapped handlers are queued before the foreground check, so they are queued even when no
    // notification is shown.
    Object tapped = config.opt("tapped");
    if (tapped != null) {
      try {
        State.singleton().addDeferredActionHandlers(Type.factory(tapped));
      } catch (ActionHandlerFactoryException e) {
        Log.e(TAG, "ActionHandlerFactoryException", e);
      }
    }

    try {
      if (message != null) {
        // In the foreground nothing is shown; only an error is logged.
        boolean isForground = State.singleton().isForeground(context.androidContext());
        if (!isForground) {
          UiUtil.sendNotification(context.androidContext(), NOTIFICATION_ID, title, actTicker);
        }
        else {
          Log.e(TAG, "App is in Foreground, no local push");
        }

      }
      else {
        Log.e(TAG, "Message is null");
      }
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "ClassNotFoundException", e);
    }
  }

}
