/*
 * Supplies a running handler with an Android context, set through a chainable setter, and with
 * replacement fields that State hands over when the context is built. replaceFields swaps each
 * "{key}" in a string for that field's value, then "{publisher_user_id}" for the publisher user
 * id.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.util.Log;

import com.nortafen.m2m.internal.State;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Special context passed to ActionHandler objects when they run.
 */
public class ActionHandlerContext {
  private static String TAG = "inmarket." + ActionHandlerContext.class.getSimpleName();

  // used for creating views, launching activities, etc
  private Context androidContext;

  private JSONObject fields;

  public ActionHandlerContext() {
    fields = State.singleton().getActionHandlerReplacementFields();
  }

  public Context androidContext() {
    return androidContext;
  }

  public ActionHandlerContext androidContext(Context context) {
    this.androidContext = context;
    return this;
  }

  public String replaceFields(String orig) {

    String newString = orig;

    // A null string comes back as null; with no fields the string is returned untouched, and the
    // publisher id is not substituted either.
    if (orig != null && fields != null) {
      synchronized (fields) {
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
          try {
            String key = keys.next();
            Object obj = fields.get(key);
            if (obj != null) {
              // A value that is not a String fails the cast; the exception is logged, that key is
              // skipped and the remaining keys are still applied.
              newString = newString.replace("{" + key + "}", (String) obj);
            }
          } catch (Exception e) {
            Log.w(TAG, "Exception", e);
          }
        }
      }

      String publisherUserId = State.singleton().getPublisherUserId();
      if (publisherUserId != null) {
        newString = newString.replace("{publisher_user_id}", publisherUserId);
      }
    }

    return newString;
  }
}
