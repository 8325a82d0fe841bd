/*
 * Applies server-sent settings to the persisted service config: the server time offset, the debug
 * log switch and the interstitial ad url. When the ad url changes, it commits the config and then
 * re-prepares the shared web view on the main thread. It also implements the web view listener
 * interface. Its callbacks only log or do nothing.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.M2MWebViewClientListener;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

/**
 * Handles any config settings that are sent down to the device
 */
public class ConfigActionHandler extends ActionHandler implements M2MWebViewClientListener {

  private static String TAG = "inmarket." + ConfigActionHandler.class.getSimpleName();

  private M2MWebView myWebView = null;
  /**
   * Kept in a field so the runnable posted to the main thread can reach the context after handle
   * returns.
   */
  private Context configContext = null;

  public ConfigActionHandler(JSONObject config) {
    super(config);
  }

  /**
   * This and the other listener callbacks below only log or are empty; no callback changes config
   * or view state.
   */
  @Override
  public void beginUnload(M2MWebView m2mwv) {
    Log.d(TAG, "beginUnload");

  }

  @Override
  public void fireIntent(M2MWebView view, Intent intent) {
    Log.d(TAG, "fireIntent");

  }

  @Override
  protected void handle(ActionHandlerContext context) {

    configContext = context.androidContext();

    M2MSvcConfig config = M2MSvcConfig.instance(context.androidContext());
    // A missing "server_offset" sets the offset to 0 rather than leaving the old value.
    config.setServer_time_offset(this.config.optInt("server_offset", 0));

    // -1 marks the key as absent and leaves the setting alone; 0 turns debug logging off and any
    // positive value turns it on.
    int locLog = this.config.optInt("debug_log", -1);
    if (locLog != -1) {
      config.setEnableDebugLog(locLog > 0);
    }

    boolean prepare = false;

    // Defaults to the current ad url, which already carries the parameters. The parameters below
    // are appended to a url the config sends, after any existing query, e.g. "h/ad" becomes
    // "h/ad?os_type=android&relsno=245" and "h/ad?x=1" becomes
    // "h/ad?x=1&os_type=android&relsno=245".
    String aUrl = this.config.optString("interstitial_url", config.getAdUrl());

    // Parameters are appended only to a url the config supplied, never to the stored default.
    if (this.config.has("interstitial_url")) {
      if (aUrl.contains("?")) {
        aUrl += "&os_type=android&relsno=245";
      }
      else {
        aUrl += "?os_type=android&relsno=245";
      }
    }

    // The comparison ignores case, so "H/AD?x=1" against a stored "h/ad?x=1" counts as unchanged
    // and triggers no re-prepare.
    if (aUrl != null && !aUrl.equalsIgnoreCase(config.getAdUrl())) {
      prepare = true;
      Log.d(TAG, "engagement :  " + aUrl + " != ad url " + config.getAdUrl());
      config.setAdUrl(aUrl);
    }
    else {
      Log.d(TAG, "engagement :  " + aUrl + " = ad url " + config.getAdUrl());
    }

    // Commit runs whether or not the url changed, so offset and debug settings are saved either
    // way, before the web view re-reads the ad url.
    config.commit(context.androidContext());
    if (prepare) {
      // The ad url changed, so prepare the web view again on the main thread
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          M2MWebView webView = M2MWebView.instance(configContext);
          webView.prepare(null);
        }
      });
    }
  }

  @Override
  public void loadFinished(M2MWebView m2mwv) {
    Log.d(TAG, "loadfinished");

  }

  @Override
  public void onError(M2MError error, M2MWebView m2mwv) {

  }

  @Override
  public void onPageLoadFinished(M2MWebView m2mwv) {

    Log.d(TAG, "onPageLoadFinished");

  }

  @Override
  public void preloadCompleted(M2MWebView m2mwv) {
    Log.d(TAG, "preloadCompleted");

  }

  @Override
  public void rangeBeacons(M2MWebView m2mwv) {

  }

  @Override
  public void removeM2MWebViewActivity(M2MWebView m2mwv) {
    Log.d(TAG, "removeM2MWebViewActivity");

  }

  @Override
  public void show(M2MWebView m2mwvi) {
    Log.d(TAG, "preloadCompleted");

  }

  @Override
  public void showPendingAd(M2MWebView m2mwvi) {

  }

  @Override
  public void willSendRequestWithUrl(M2MWebView view, String url) {
    Log.d(TAG, "willSendRequestWithUrl");
  }

}
