/*
 * Coordinates SDK startup, check-ins, push handling and intent signing, all through static methods
 * and shared static state. initialise and onForeground decide whether to start an init; doInit
 * resolves a device id off the main thread and then sends a publisher-init request. postInit and
 * postInitFailure clear isInitActive and call updateServiceState, which starts or stops beacon
 * monitoring and the location fix service according to config. Check-in calls first wait for a
 * location fix, then run a network task whose callbacks pass results or M2MError JSON to the
 * listener. That listener is also kept in adStatusListener, a weak reference shared by every path
 * that reports events.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListener;
import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.actions.LocalPushActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.CheckInNetTask;
import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;
import com.nortafen.m2m.internal.radiusnetworks.ibeacon.service.MonitorState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fascade around local and remote api calls
 */
public final class M2MServiceUtil {
    /**
     * Prefix for every log call in this class that uses TAG; TAG_HPM adds a suffix to it for
     * push-message tracing.
     */
    public static final String TAG = "sdkvendor." + M2MServiceUtil.class.getSimpleName();

    /**
     * Set true by doInit and cleared only by postInit or postInitFailure; while it is true,
     * initialiseInternal skips a new init and only reapplies service state.
     */
    public static boolean isInitActive = false;

    // -------------------------------------------------------------------------------------------
    // Member Data
    // -------------------------------------------------------------------------------------------

    private static WeakReference<M2MListenerInterface> adStatusListener = null;


    private static final IBeaconConsumerService.AlarmManagerSchedulerAndReceiver alarmReceiver =
        new IBeaconConsumerService.AlarmManagerSchedulerAndReceiver();


    /**
     * Reset to 0 after an advertising id is found and in postInit, and incremented in
     * postInitFailure.
     */
    private static int numberOfRetries = 0;

    // for detailed HPM push message tracing, we use a TAG_HPM tag so it's easy to log just HPM messages.
    public static final String TAG_HPM = TAG + "-HPM";

    private M2MServiceUtil() {
    }

   /**
    * An init runs only when it is forced or the init interval has expired, and no init is already
    * in flight. For example, with forceInitFlag false and the interval not expired, only
    * updateServiceState runs.
    */
   private static void initialiseInternal(Context activityContext, boolean forceInitFlag) {

        boolean doInitFlag =
            (forceInitFlag || State.isInitIntervalExpired(activityContext));
        Log.v(TAG, "isInitActive "+Boolean.toString(isInitActive));
        if (doInitFlag && !isInitActive)
        {
            Log.d(M2MServiceUtil.class.getCanonicalName(), "DO init, forceInitFlag" + forceInitFlag);
            doInit(activityContext);
        } else {
            Log.v(TAG, "DO NOT INIT");
            Log.d(M2MServiceUtil.class.getCanonicalName(), "No init, init time interval not expired");
            updateServiceState(activityContext.getApplicationContext());
        }

    }
    /**
     * Signs an intent with a fresh random UUID and its HMAC-SHA1 hex digest, keyed by the
     * notification secret. validateIntentSignature recomputes the digest from the uuid extra, so
     * both methods must use the same algorithm name and secret. If hashHmac fails, the hmac extra
     * is "", which validation always rejects.
     */
    public static void addIntentSignature(Context context, Intent intent) {
        final M2MSvcConfig config = M2MSvcConfig.instance(context);
        final String uuid = UUID.randomUUID().toString();
        final String hmac = hashHmac("HmacSHA1", uuid, config.getNotificationSecret());
        intent.putExtra("m2m.sign.uuid", uuid);
        intent.putExtra("m2m.sign.hmac", hmac);
    }

    /**
     * Prefers the advertising id, lowercased and tagged "ANDROID_ADID". When no id is found, it
     * falls back to Settings.Secure ANDROID_ID, tagged "ANDROID_ID". Either value is stored in
     * State before it is returned.
     */
    private static String determineUuid(final Context context) {
        final String adid = getAdvertisingId(context);
        final String uuid;
        if(adid != null) {
            numberOfRetries = 0;
            uuid = adid.toLowerCase();
            State.singleton().setDeviceUuid("ANDROID_ADID", uuid);
        } else {
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            State.singleton().setDeviceUuid("ANDROID_ID", uuid);
        }
        return uuid;
    }

    /**
     * isInitActive is set before the async work starts, so overlapping calls through
     * initialiseInternal are refused. The advertising id lookup blocks, so it runs in
     * doInBackground. onPostExecute runs only after the device id is stored in State, and then
     * builds the init request.
     */
    public static void doInit(Context context) {
        Log.v(TAG, "DO INIT");
        isInitActive = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                determineUuid(context);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                final M2MSvcConfig config = M2MSvcConfig.instance(context);
                // Request fields are read from config when the request is built, not when doInit
                // was called.
                PublisherInitNetTask task = new PublisherInitNetTask(context);
                task.publisherId = config.getPublisherId();
                task.publisherUserId = config.getPublisherUserId();
                task.enablePushMessage = config.isOptedInForPush();
                task.demoModeOn = config.isDemoModeOn();
                task.geofencingEnabled = config.isOptedInForGeofencing();
                task.stopped = config.isStopped();
                ExecutorUtil.executeTask(task);

            }
        }.execute();
    }

    public static WeakReference<M2MListenerInterface> getAdStatusListener() {
        return adStatusListener;
    }

    /**
     * Returns null when Play Services does not report SUCCESS, when one of the caught exceptions
     * is thrown, or when no info is returned. As a side effect, it records the limit-ad-tracking
     * flag in State whenever info is present.
     */
    private static String getAdvertisingId(final Context context) {
        String adid = null;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            == ConnectionResult.SUCCESS)
        {
            try {
                final AdvertisingIdClient.Info ainfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                if(ainfo != null) {
                    State.singleton().setLimitAdTracking(ainfo.isLimitAdTrackingEnabled());
                    adid = ainfo.getId();
                }

            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ioe) {
                // ignore, there are numerous reasons for hitting this
            }
        }
        return adid;
    }

    /**
     * Needs a context already held by State; otherwise the listener gets error -5. A non-null
     * listener replaces adStatusListener. The request waits for a location fix, bounded by the
     * configured refresh timeout, and is only then sent with that location.
     */
    public static void getAvailableCheckinLocations(M2MListener listener){
        final Context context = State.singleton().getContext();
        if(listener != null) {
            adStatusListener = new WeakReference<>(listener);
        }
        if ( context != null){
            final M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());
            GetCheckInLocationNetTask getCheckInLocationNetTask=new GetCheckInLocationNetTask();
            LocationFixService.getLocationUpdate(context.getApplicationContext(),
                                                 config.getRefreshLocationTimeout(),
                                                 new LocationFixService.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    getCheckInLocationNetTask.location=location;
                    getCheckInLocationNetTask.setSuccessListener(new OkNetworkTask.SuccessListener() {
                        @Override
                        public void onSuccess() {
                            JSONObject jsonForListener = new JSONObject();
                            // A response without a "data" key is reported to the listener as error
                            // -300.
                            if (getCheckInLocationNetTask.responseJson.has("data")) {
                                try {
                                    if (getCheckInLocationNetTask.responseJson.get("data") instanceof JSONObject) {
                                        JSONObject dataJson = (JSONObject) getCheckInLocationNetTask.responseJson.get("data");
                                        // The "actions" key is removed from the data object
                                        // itself, which responseJson also holds, so the listener
                                        // sees the data without its actions.
                                        dataJson.remove("actions");
                                        jsonForListener.put("data", dataJson);
                                    } else {
                                        jsonForListener.put("data", getCheckInLocationNetTask.responseJson.get("data"));
                                    }
                                } catch (JSONException e) {
                                    new M2MError(-300, "M2M Server has responded with improper JSON").toJson();
                                    e.printStackTrace();
                                    return;
                                }
                                listener.onAvailableOpps(jsonForListener);
                            } else {
                                M2MError error = new M2MError(-300, "M2M Server has responded with improper JSON");
                                Log.PUB_INFO.e("sdkvendor.M2M", "Error:" + error.toJson().toString());
                                listener.onError(error.toJson());
                            }
                        }
                    });
                    getCheckInLocationNetTask.setErrorListener(new OkNetworkTask.ErrorListener() {
                        @Override
                        public void onError(M2MError e) {
                            JSONObject error = e.toJson();
                            Log.PUB_INFO.e("sdkvendor.M2M", "Error:" + error.toString());
                            listener.onError(error);
                        }
                    });
                    ExecutorUtil.executeTask(getCheckInLocationNetTask);
                }
            });

        }
        else{
            // State has no context yet, so no location fix or request is attempted.
            M2MError error = new M2MError(-5, "M2M SDK is not Initialized");
            Log.PUB_INFO.e("sdkvendor.M2M", "Error:" + error.toJson().toString());
            if (listener != null) {
                listener.onError(error.toJson());
            }
        }
    }

    /**
     * Reads the "message" extra as JSON. A full "impression" object has its actions handled
     * locally. An "impression_id" instead asks the server through AdvertiserDecisionNetTask, with
     * flags taken from State: for example, publisherLink is true when a publisher link is stored.
     * Returns true only when one of these keys is found and its handling returns without throwing.
     * A null or non-JSON message throws, is logged, and gives false.
     */
    public static boolean handlePushMessage(final Intent intent) {
        boolean hpm = false;

        final String message = intent.getStringExtra("message");
        try {
            final JSONObject pushMessageJson = new JSONObject(message);
            if(pushMessageJson.has("impression"))
            {
                final JSONObject impJson = pushMessageJson.getJSONObject("impression");
                Log.i(TAG_HPM, String.format("handlePushMessage() - entering with full impression: %s", impJson.toString()));
                OkNetworkTask.handleActionsInJson(impJson);
                hpm = true;
            } else if(pushMessageJson.has("impression_id")) {
                final String impId = pushMessageJson.getString("impression_id");
                Log.i(TAG_HPM, String.format("handlePushMessage() - entering with impression_id: %s", impId));
                AdvertiserDecisionNetTask task = new AdvertiserDecisionNetTask();
                task.publisherLink = State.singleton().getPublisherLink() != null;
                task.publisherPush = State.singleton().getPublisherNotifyTitle() != null;
                task.advertiserPush = State.singleton().isAdNotify();
                task.impressionId = impId;
                ExecutorUtil.executeTask(task, 0);
                hpm = true;
            }
        } catch(Throwable tr) {
            Log.v(TAG_HPM, "exception " + tr.getLocalizedMessage());
        }
        return hpm;
    }

    /**
     * Returns the MAC as lowercase hex, two characters per byte, so HMAC-SHA1's 20 bytes give 40
     * characters. A null data value is signed as the text "null". Any exception, such as an
     * unknown algorithm or a null secret, yields "".
     */
    private static String hashHmac(final String hmacAlgo, final String data, final String notificationSecret) {
        String retval = "";
        try
        {
            final Mac mac = Mac.getInstance(hmacAlgo);
            mac.init(new SecretKeySpec(notificationSecret.getBytes(), hmacAlgo));
            final byte[] inBytes = data == null ? "null".getBytes() : data.getBytes();
            final byte[] result = mac.doFinal(inBytes);
            final StringBuilder result_str = new StringBuilder(result.length * 2);
            for (byte aResult : result) {
                // Masking with 0xFF maps a signed byte to 0..255; for example, -1 becomes 255,
                // giving "ff". A single digit such as "a" (from 10) gets a leading '0' and becomes
                // "0a".
                final String hex = Integer.toHexString(aResult & 0xFF);
                if (hex.length() == 1) {
                    result_str.append('0');
                }
                result_str.append(hex);
            }
            retval = result_str.toString();
        }
        catch (Exception e)
        {
            android.util.Log.v(TAG, "Exception ["+e.getMessage()+"]", e);
        }
        return retval;
    }

    /**
     * Runs the init decision on the ExecutorUtil task, not on the caller's thread. Exceptions are
     * logged there and never reach the caller.
     */
    public static void initialise(final Context activityContext, final boolean forceInitBool) {
        Task runnable = () -> {
            try {
                initialiseInternal(activityContext, forceInitBool);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        };
        ExecutorUtil.executeTask(runnable);
    }

    /**
     * Asks IBeaconConsumerService for its current state and logs it.
     */
    private static boolean isServiceStarted() {
        final IBeaconConsumerService.State serverState = IBeaconConsumerService.getState();
        Log.d("sdkvendor." + IBeaconConsumerService.class.getSimpleName(), "Current State is " + serverState);
        return serverState.isStarted();
    }

    /**
     * Follows the same pattern as getAvailableCheckinLocations, but sends a placeId and passes the
     * listener to CheckInNetTask itself. A non-null listener is stored in adStatusListener before
     * the location request starts.
     */
    public static void manualCheckin(final String placeId,M2MListener listener) {
        final Context context = State.singleton().getContext();
        if (context == null) {
            // As in getAvailableCheckinLocations, the listener gets error -5 instead of a request.
            M2MError error = new M2MError(-5, "M2M SDK is not Initialized");
            Log.PUB_INFO.e("sdkvendor.M2M", "Error:" + error.toJson().toString());
            if (listener != null) {
                listener.onError(error.toJson());
            }
            return;
        }
        final M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());
        if(listener != null) {
            adStatusListener = new WeakReference<>(listener);
        }
        final CheckInNetTask checkInNetTask=new CheckInNetTask(listener);
        LocationFixService.getLocationUpdate(context.getApplicationContext(),
                                             config.getRefreshLocationTimeout(),
                                             new LocationFixService.LocationCallback() {

            @Override
            public void onLocation(Location location) {
                checkInNetTask.location = location;
                checkInNetTask.placeId= placeId;
                checkInNetTask.setSuccessListener(new OkNetworkTask.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        // The request succeeded at the transport level, but the server status is
                        // negative, so it is reported as an M2MError with that code and message.
                        if (checkInNetTask.status.result<0) {
                            M2MError error = new M2MError(checkInNetTask.status.result, checkInNetTask.status.message);
                            Log.PUB_INFO.e("sdkvendor.M2M", "Error:" + error.toJson().toString());
                           listener.onError(error.toJson());
                        }
                        else
                        {
                            // Looks for the first action of type "queue_interstitial" (ignoring
                            // case) that has an "ads" array; eventFound is true only if that array
                            // is non-empty. For example, actions [{type:"queue_interstitial",
                            // ads:[]}] stops the loop with eventFound false.
                            JSONObject jsonData = checkInNetTask.responseJson.optJSONObject("data");
                            boolean eventFound = false;
                            if(jsonData != null && jsonData.has("actions")) {
                                JSONArray actionArray = jsonData.optJSONArray("actions");
                                if (actionArray != null) {
                                    int l = actionArray.length();
                                    for (int i = 0; i < l; i++) {
                                        JSONObject actionObj = actionArray.optJSONObject(i);
                                        if (actionObj != null) {
                                            String type = actionObj.optString("type");
                                            if (type != null && type.equalsIgnoreCase("queue_interstitial")) {
                                                JSONArray actionAds = actionObj.optJSONArray("ads");
                                                if (actionAds != null) {
                                                    eventFound = (actionAds.length() > 0);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Called only when an actions array exists and no matching ads
                                    // were found. If "data" or "actions" is missing, the listener
                                    // gets no call on success.
                                    if (!eventFound) {
                                        listener.engagementNotAvailable();
                                    }
                                }
                            }
                        }
                    }
                });
                checkInNetTask.setErrorListener(new OkNetworkTask.ErrorListener() {
                    @Override
                    public void onError(M2MError error) {
                        JSONObject m2mError = error.toJson();
                        Log.PUB_INFO.e("sdkvendor.M2M", "onError For Checkin:" + error.toJson().toString());
                        // Reports through adStatusListener instead of the listener parameter. The
                        // two are the same object unless the weak reference was replaced after
                        // this check-in started.
                        adStatusListener.get().onError(m2mError);
                    }
                });
                ExecutorUtil.executeTask(checkInNetTask);

            }
        });

    }

    /**
     * Posts to the main looper, so onDetection always runs on the UI thread. If the weak reference
     * has been cleared, or none was ever set, the detection is only logged.
     */
    public static void notifyAMIBeacon(final JSONObject data)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run()
            {
                M2MListenerInterface delegate = null;
                WeakReference delegateRef = getAdStatusListener();
                if (delegateRef != null)
                {
                    delegate = (M2MListenerInterface)delegateRef.get();
                }
                Log.d("sdkvendor.M2M", "Notifying delegate of beacon! " + delegate);
                if (delegate != null)
                {
                    delegate.onDetection(data);
                    Log.d("sdkvendor.M2M", "Notified delegate of beacon!");
                }
                else
                {
                    Log.d("sdkvendor.M2M", "No delegate to notify!");
                }
            }
        });
    }

    /**
     * Does nothing without location permission. Unlike initialise, it runs initialiseInternal on
     * the caller's thread. A stored interstitial handler takes priority; otherwise the deferred
     * action handlers run.
     */
    public static void onForeground(final Context activityContext) {
        if (!M2MBeaconMonitor.checkLocationPermission()) {
            return;

        }
        if ("PROD".equalsIgnoreCase("QA")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(State.singleton().getContext());
            String host = sp.getString("host", "m2m-api.sdkvendor.example");
            Util.toast(activityContext, "m2mUrl:https://" + host);
        }
        UiUtil.dismissNotification(activityContext,
                                   LocalPushActionHandler.NOTIFICATION_ID);
        Log.v(TAG, "entering onForeground()");
        final Context finalContext = activityContext.getApplicationContext();
        State.singleton().setForeground(activityContext, true);
        initialiseInternal(activityContext, false);
        DisplayInterstitialActionHandler defActionHandler = State.singleton().getInterstitialActionHandler();
        if (defActionHandler != null) {
            Log.v(TAG, "Attempting to launch interstitial page");
            // The stored handler is cleared before it runs, so a later onForeground cannot launch
            // the same interstitial again.
            State.singleton().setInterstitialActionHandler(null);
            ActionHandlerContext ctx = new ActionHandlerContext();
            ctx.androidContext(finalContext);
            defActionHandler.setContext(ctx).run();
        }
        else {
            Log.v(TAG, "No interstitial page, instead executing the deferred actions");
            // executeDeferredActionHandlersSynchronous waits for the handlers to finish, so it is
            // run as an executor task instead of blocking onForeground.
            Task runnable = () -> {
                try {
                    ExecutorUtil.executeDeferredActionHandlersSynchronous(finalContext);
                } catch (InterruptedException ie) {
                    Log.e(TAG, "InterruptedException waiting for \"deferred\" ActionHandler objects to execute.", ie);
                }
            };
            ExecutorUtil.executeTask(runnable);
        }
    }

    /**
     * Completes a successful init. It resets retries and clears isInitActive so a later
     * initialiseInternal may init again, then applies service state and notifies the listener, if
     * it is still reachable.
     */
    public static void postInit(final Context context){
        Log.PUB_INFO.i("sdkvendor.M2M", "M2MSDK "+ M2MBeaconMonitor.getVersion()+" initialised with PublisherId " + M2MSvcConfig.instance(context).getPublisherId());

        numberOfRetries = 0;
        isInitActive = false;
        updateServiceState(context.getApplicationContext());
        if(adStatusListener != null && adStatusListener.get() != null) {
            adStatusListener.get().onStartM2MService();
        }
    }

    /**
     * Completes a failed init. It differs from postInit only in counting the failure; the listener
     * still receives onStartM2MService.
     */
    public static void postInitFailure(final Context context){
        numberOfRetries++;
        isInitActive = false;

        updateServiceState(context.getApplicationContext());
        if(adStatusListener != null && adStatusListener.get() != null) {
            adStatusListener.get().onStartM2MService();
        }


    }

    /**
     * Sends with flags 0.
     */
    public static void sendDeviceLogEntry(final Context context, final String type, final String data) {
        sendDeviceLogEntry(context, type, data, 0);
    }
    /**
     * Sends nothing unless debug logging is enabled in config. Only geo-region-entry,
     * geo-region-exit and geo-dwell entries are sent; all other types are logged and dropped. Each
     * sent entry runs on its own new thread, and any Throwable from it is logged there.
     */
    public static void sendDeviceLogEntry(final Context context, final String type, final String data, final int flags) {
        if (M2MSvcConfig.instance(context.getApplicationContext()).isEnableDebugLog()) {
            switch (type) {
                case "ble":
                case "region-entry":
                case "region-exit":
                case "feral-beacons-seen":
                    Log.v(TAG, "Not sending sendDeviceLogEntry for "+type);
                    break;
                case "geo-region-entry":
                case "geo-region-exit":
                case "geo-dwell": {
                    final DeviceLogEntryNetTask req = new DeviceLogEntryNetTask();
                    req.data = data;
                    req.type = type;
                    req.flags = flags;
                    new Thread() {
                        public void run() {
                            try {
                                req.run();
                            } catch (Throwable ex) {
                                Log.e("sendDeviceLogEntry", "M2M Task Uncaught exception", ex);
                            }
                        }
                    }.start();
                    break;
                }
                default:
                    Log.v(TAG, "Not sending sendDeviceLogEntry for "+type);
                    break;
            }
        }
    }

    /**
     * Replaces the shared listener reference as given, including with null.
     */
    public static void setAdStatusListener(WeakReference<M2MListenerInterface> adStatusListener) {
        M2MServiceUtil.adStatusListener = adStatusListener;
    }

    /**
     * Starts the beacon service if it is not running; otherwise restarts monitoring on the service
     * that is already running.
     */
    private static void startIBeaconService(Context context) {
        if ( !isServiceStarted()) {
            IBeaconConsumerService.startService(context.getApplicationContext());
        } else {
            IBeaconConsumerService.reStartMonitoring(context.getApplicationContext());
        }
    }
    /**
     * Registers the listener and reports missing capabilities, but starts no service itself. Error
     * -2 means Play Services is not SUCCESS, and error -3 means BLE is not available; both can be
     * reported in one call. When m2MListener is null, any earlier listener stays registered.
     */
    public static void startM2MService(Context context, M2MListenerInterface m2MListener) {
        if (m2MListener == null) {
            Log.e(TAG, "M2MListener is null, No Events from the M2M-SDK will be generated");
        } else {
            adStatusListener = new WeakReference<>(m2MListener);
        }
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int avail = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (avail != ConnectionResult.SUCCESS) {
            Log.w(TAG, "SdkVendor Mobile-to-Mortar unable to start any geofencing services because Google Play Services is not available.  Reason: \""+googleApiAvailability.getErrorString(avail)+"\"");
            if (adStatusListener != null) {
                // Construct the M2M Error Object.
                M2MError error = new M2MError(-2, "GOOGLE PLAY SERVICES UNAVAILABLE");
                Log.PUB_INFO.i("sdkvendor.M2M", "Error:" + error.toJson().toString());
                adStatusListener.get().onError(error.toJson());
            }
        }
        // Ensure BLE is available on the device.
        final M2MUtil m2MUtil = new M2MUtil(context);
        // verifyBluetooth returns an Object, and an autoboxed true is Boolean.TRUE, so this
        // reference check holds only for true. A false result or a returned exception counts as
        // unavailable.
        if(m2MUtil.verifyBluetooth() != Boolean.TRUE)
        {
            Log.e(TAG, "SdkVendor Mobile-to-Mortar unable to start any iBeacon monitoring services because BluetoothLE is unavailable");
            if (adStatusListener != null) {
                // Construct the M2M Error Object
                M2MError error = new M2MError(-3, "BLE is "+"Unavailable");
                Log.PUB_INFO.i("sdkvendor.M2M", "Error:" + error.toJson().toString());
                adStatusListener.get().onError(error.toJson());
            }
        }

    }

    public static void stopIBeaconService(Context context) {
        if (isServiceStarted()) {
            IBeaconConsumerService.stopService(context.getApplicationContext());
        }
    }

    /**
     * Does nothing without location permission, or when config says the service should not start.
     * Beacon monitoring is started or stopped only when BLE is available. The location fix service
     * is started either way.
     */
    public static void updateServiceState(Context context) {
        if (!M2MBeaconMonitor.checkLocationPermission()) {
            return;
        }
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        if (config.shouldStart()) {
            M2MUtil m2MUtil = new M2MUtil(context);
            MonitorState.INSIDE_EXPIRATION_MILLIS = config.getMonitorExpireSeconds();
            // Config gives seconds, so for example 30 becomes 30000 milliseconds.
            MonitorState.INSIDE_EXPIRATION_MILLIS *= 1000L; // convert to millis
            Log.d(TAG, String.format(Locale.US, "onInitSuccess() - INSIDE_EXPIRATION_MILLIS=%d", MonitorState.INSIDE_EXPIRATION_MILLIS));
            if(m2MUtil.verifyBluetooth() ==Boolean.TRUE)
            {
                if (config.monitorInForeground()) {
                    startIBeaconService(context.getApplicationContext());

                } else {
                    stopIBeaconService(context.getApplicationContext());
                }
            }
            Log.v(TAG, "START LOCATION FIX SERVICE FROM UPDATE");
            LocationFixService.startService(context.getApplicationContext());
        }
    }

    /**
     * Missing extras give a null uuid, which is signed as "null", or a null hmac, which never
     * equals the computed string. A failed computation gives "" and never validates.
     */
    public static boolean validateIntentSignature(final Context context, final Intent intent) {
        final M2MSvcConfig config = M2MSvcConfig.instance(context);
        final String uuid = intent.getStringExtra("m2m.sign.uuid");
        final String hmac = intent.getStringExtra("m2m.sign.hmac");
        final String calculateDHmac = hashHmac("HmacSHA1", uuid, config.getNotificationSecret());
        return !calculateDHmac.isEmpty() && calculateDHmac.equals(hmac);
    }
}
