/*
 * Handles a queued display-interstitial action by building a display-interstitial handler from a
 * copy of this action's config, and by first resetting the saved sniff-and-tell survey fields when
 * "sniffandtell" is set. The main work is posted to the main looper. There it prepares the shared
 * M2MWebView with this object as its listener and then either runs the display handler, defers it
 * until loadFinished reports SETUPCOMPLETE, or stores it in State when the app is in the
 * background. executeActionHandler is the single run point, shared by the posted runnable and
 * loadFinished, and its flag keeps one instance from submitting the handler twice. The remaining
 * listener callbacks log, or forward errors and dismissals to the ad-status listener.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.M2MWebViewClientListener;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Queues a display-interstitial action: runs it right away when the app is in the
 * foreground and the web view is ready, otherwise stores it for later.
 */

public class QueueInterstitialActionHandler extends ActionHandler implements M2MWebViewClientListener {
    private static String TAG = "inmarket."+ QueueInterstitialActionHandler.class.getSimpleName();

    /**
     * Assigned in handle; executeActionHandler reads it, so handle must have run before any path
     * reaches execution.
     */
    private ActionHandlerContext context;
    /**
     * Reset to false in handle and set to true in loadFinished once setup is complete; the posted
     * runnable reads it to choose between running now and deferring.
     */
    public boolean webViewLoaded = false;
    /**
     * Created inside the posted runnable; set back to null when the handler is handed to State for
     * later.
     */
    public DisplayInterstitialActionHandler displayHandler;
    /**
     * Weak reference, so holding it does not keep the listener alive; each use checks get() for
     * null.
     */
    private WeakReference<M2MListenerInterface> adStatusListener = null;
    private M2MWebView myWebView = null;
    /**
     * Set only when the app is in the foreground but the web view is not ready yet; loadFinished
     * runs the handler only if this is true.
     */
    private boolean shouldExecuteActionHandler = false;
    /**
     * Never reset, so after one submission every later call to executeActionHandler only logs.
     */
    private boolean didExecuteActionHandler = false;


    public QueueInterstitialActionHandler(JSONObject config) {
        super(config);
    }

    /**
     * Synchronized because both the posted runnable and loadFinished call it. It submits the
     * handler only if it has not run before and the app is in the foreground at that moment;
     * otherwise the handler is dropped with a log line.
     */
    private synchronized void executeActionHandler() {
        boolean appInForeground = State.singleton().isForeground(context.androidContext());
        Log.e(TAG,"ExecutiionHandler "+String.valueOf(appInForeground));
        if (!didExecuteActionHandler && State.singleton().isForeground(context.androidContext())) {
            ExecutorUtil.executeTask(displayHandler);
            didExecuteActionHandler = true;
        } else {
            Log.e(TAG, "Display Interstitial not executed");
        }
    }

    @Override
    protected void handle(final ActionHandlerContext context) {
        this.context = context;
        webViewLoaded = false;
        State state = State.singleton();
        adStatusListener = M2MServiceUtil.getAdStatusListener();
        try {

            // Off by default. When set, it clears the survey id and timestamp, stores
            // "range_time_before_survey" (default 1) and saves the config before the interstitial
            // is queued.
            if ( this.config.optBoolean("sniffandtell", false)){

                state.clearWildRangeNum();
                Config mConfig = Config.load(this.context.androidContext());
                SniffAndTellConfig sntConfig = mConfig.getSniffAndTellConfig();
                sntConfig.setSurvey_id(null);
                sntConfig.setSurveyTimesatamp(0L);
                sntConfig.setRange_for_survey( this.config.optLong("range_time_before_survey", 1));
                mConfig.save();
            }

            // The toString round trip parses into a new JSONObject, so writing "type" and
            // "timestamp" leaves this handler's own config untouched. The timestamp is whole
            // seconds, e.g. 1700000000999 ms becomes 1700000000.
            final JSONObject object = new JSONObject(this.config.toString());
            object.put("type", ActionHandler.Type.DISPLAY_INTERSTITIAL.jsonName);
            object.put("timestamp", System.currentTimeMillis() / 1000);
            final Context androidContext = this.context.androidContext();


            // Android web views must be used on the main thread, so all web-view work and the
            // run-or-queue decision happen in this runnable.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    myWebView = M2MWebView.instance(androidContext);
                    myWebView.resetIfNeeded();
                    // Passes this handler as the M2MWebViewClientListener; the removal below
                    // detaches it when no load is expected.
                    myWebView.prepare(QueueInterstitialActionHandler.this);
                    Log.v(TAG,"Queue interstital Webview State "+myWebView.getState().name());
                    Log.PUB_INFO.i("inmarket.M2M","Webview State "+myWebView.getState().name());

                    // With the web view UNDEFINED and the app in the background, the listener is
                    // removed, so loadFinished will not act for this action.
                    if(myWebView.getState() == M2MWebView.State.UNDEFINED && !State.singleton().isForeground(androidContext))
                        myWebView.getWebViewClient_2().removeListener(  QueueInterstitialActionHandler.this);

                    try {
                        // factoryObject builds the handler from the "type" field written above. If
                        // it throws, displayHandler keeps its previous value and nothing is run or
                        // queued.
                        displayHandler = (DisplayInterstitialActionHandler) Type.factoryObject(object);
                        if (State.singleton().isForeground(androidContext)) {

                            Log.v(TAG,"Executing display handler, webViewLoaded:" + String.valueOf(webViewLoaded));
                            displayHandler.setContext(context);

                            Log.PUB_INFO.i("inmarket.M2M","webViewLoaded State "+webViewLoaded);
                            // Both conditions are needed to defer: a view already marked loaded,
                            // or already in SETUPCOMPLETE, runs at once. Otherwise loadFinished
                            // runs it later.
                            if (!webViewLoaded && myWebView.getState() != M2MWebView.State.SETUPCOMPLETE) {
                                //executeTask happens after navigation finished in loadFinished
                                shouldExecuteActionHandler = true;
                            } else {
                                executeActionHandler();
                            }
                        } else {
                            Log.v(TAG,"Queueing display handler");
                            // In the background the handler is stored in State, and the field is
                            // cleared so this instance no longer holds it.
                            State.singleton().setInterstitialActionHandler(displayHandler);
                            displayHandler = null;
                        }
                    } catch (ActionHandlerFactoryException e) {
                        e.printStackTrace();
                    }
                }
            };
            mainHandler.post(myRunnable);

        }catch (Exception e) {
            Log.e(TAG,"Exception",e);
        }
    }

    /**
     * Returns true as soon as any reported network is CONNECTED; returns false when the service or
     * its list is null, or when nothing is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) return true;
                }
            }
        }
        return false;
    }

    @Override
    public void loadFinished(M2MWebView webView) {
        Log.v(TAG,"Call loadFinished from Queue Interstitial");
        Log.PUB_INFO.i("inmarket.M2M","loadFinished:Queue "+myWebView.getState().name());
        if(myWebView.getState() == M2MWebView.State.SETUPCOMPLETE) {
            myWebView.preload();
            myWebView.getWebViewClient_2().removeListener( this);
            webViewLoaded = true;
            if(shouldExecuteActionHandler) {
                Log.v(TAG,"Execute display handler on load finished");
                executeActionHandler();
            }
        }
        else
        {
            myWebView.getWebViewClient_2().removeListener( this);
            Log.v(TAG,"Wont start preload as the state is " + myWebView.getState().toString());
        }
    }






    @Override
    public void onPageLoadFinished(M2MWebView webview) {
    }

    @Override
    public void onError(M2MError error, M2MWebView webview) {
        // Forwards the error JSON only if the weakly held listener is still alive.
        Log.PUB_INFO.e("inmarket.M2M","Error:" + error.toJson().toString());
        M2MListenerInterface listener = adStatusListener != null ? adStatusListener.get() : null;
        if(listener != null) {
            listener.onError(error.toJson());
        }
    }


    @Override
    public void willSendRequestWithUrl(M2MWebView webview, String url) {

        Log.v(TAG,"willSendRequestWithUrl called ");
    }

    @Override
    public void removeM2MWebViewActivity(M2MWebView webview) {
        Log.v(TAG,"removeM2MWebViewActivity called ");
        // Reported to the ad-status listener as engagementDismissed, when that listener is still
        // alive.
        M2MListenerInterface listener = adStatusListener != null ? adStatusListener.get() : null;
        if(listener != null)
        listener.engagementDismissed();

    }

    @Override
    public void fireIntent(M2MWebView webview, Intent intent) {
        Log.v(TAG,"fireIntent called ");
    }

    @Override
    public void beginUnload( M2MWebView webview) {
        Log.v(TAG,"beginUnload called ");
        Log.v(TAG,"show called ");
    }


    @Override
    public void preloadCompleted(M2MWebView webview) {
        Log.v(TAG, "preloadCompleted called from "+this.getClass().getSimpleName());
    }

    @Override
    public void rangeBeacons(M2MWebView webview) {
    }

    @Override
    public void show( M2MWebView webview) {
        Log.v(TAG,"show called ");

    }

    @Override
    public void showPendingAd(M2MWebView webview) {

    }
}
