/*
 * Shows a notification built from the publisher notification title and text held in State, after
 * field substitution. Any "tapped" handlers are queued in State first. The notification is sent
 * only when the app is in the background and a title exists.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

/**
 * Handles displaying a publisher push notification
 */
public class PublisherPushActionHandler extends ActionHandler {

  private static String TAG = PublisherPushActionHandler.class.getCanonicalName();

  private static final int NOTIFICATION_ID = 323000001;

  public PublisherPushActionHandler(JSONObject config) {
    super(config);
  }

  @Override
  protected void handle(ActionHandlerContext context) {

    // Both strings pass through replaceFields, so "{key}" placeholders become the current
    // replacement field values.
    String pnt = context.replaceFields(State.singleton().getPublisherNotifyTitle());
    String pn = context.replaceFields(State.singleton().getPublisherNotify());

    Object tapped = config.opt("tapped");

    // Queued even if the notification is not shown below.
    if (tapped != null) {
      try {
        State.singleton().addDeferredActionHandlers(Type.factory(tapped));
      } catch (ActionHandlerFactoryException e) {
        Log.e(TAG, "ClassNotFoundException", e);
      }
    }

    try {
      boolean isForground = State.singleton().isForeground(context.androidContext());
      // A missing title suppresses the notification; a missing body becomes an empty string.
      if (!isForground && pnt != null) {
        UiUtil.sendNotification(context.androidContext(), NOTIFICATION_ID, pnt,
            (pn == null ? "" : pn));
      }
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "ActionHandlerFactoryException", e);
    }
  }

}
