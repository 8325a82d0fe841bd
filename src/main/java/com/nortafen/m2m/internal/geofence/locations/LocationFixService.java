/*
 * Keeps the device registered for periodic fused location updates, which come back to this service
 * as pending-intent starts, and can mirror a fetched list of nearby places as Google Play services
 * geofences. A start intent reaches onStartCommand, which screens its action and signature;
 * registerForLocation then connects the shared GoogleApiClient, and onConnected either registers
 * or unregisters, depending on whether a stop arrived before the connection was up. Location
 * deliveries are unpacked and passed to an IMLocationNotifier. initiateLocationsFetch runs a
 * network task whose result replaces the cached location batch, which is persisted in the cache
 * directory, and rebuilds the geofences. Most state (client, registration flag, sleep interval,
 * batch list) is static and shared by every instance and the static helpers; batch access is
 * synchronized on the list itself.
 */
package com.nortafen.m2m.internal.geofence.locations;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that registers for fused location updates and geofences and forwards
 * location changes to {@link IMLocationNotifier}.
 */
public class LocationFixService extends Service implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Action strings are prefixed with the class's canonical name, so they cannot match a bare
     * action chosen by another component.
     */
    public static final String LOCATION_REQUEST_ACTION = LocationFixService.class.getCanonicalName() + ".LOCATION_REQUEST_ACTION";
    public static final String LOCATION_STOP_SERVICE = LocationFixService.class.getCanonicalName() + ".LOCATION_STOP_SERVICE";
    public static final String LOCATION_UPDATE_ACTION = LocationFixService.class.getCanonicalName() + ".LOCATION_UPDATE_ACTION";
    /**
     * Action of the pending intent handed to the fused provider; onStartCommand accepts it without
     * a signature check.
     */
    public static final String IM_LFP_ACTION = LocationFixService.class.getCanonicalName() + ".IM_LFP_ACTION";
    /**
     * A single static instance, so that LocationUpdates.onReceive can unregister exactly the
     * object that was registered.
     */
    private static final LocationUpdates locationUpdatesReceiver = new LocationUpdates();
    /**
     * Assigned by initiateLocationsFetch or lazily from State; read later by network and result
     * callbacks and by updateGeofences.
     */
    private static Context mContext;
    private static IMLocationNotifier notifier;
    private static PendingIntent mGeofencePendingIntent;
    private static String LOG_TAG = "inmarket." + LocationFixService.class.getSimpleName();
    /**
     * Shared by the service and the static getApiClient; whichever path runs first creates it, and
     * the other reuses it.
     */
    public static GoogleApiClient mGoogleApiClient;
    private static String LAST_BATCH_FILE = "IMLocationNotifier.Batch.ser";
    /**
     * True from a successful register until unregister runs while connected; it stops register
     * from issuing a second requestLocationUpdates.
     */
    private static boolean registered = false;
    /**
     * Seconds between updates, multiplied by 1000 for LocationRequest; e.g. 30 becomes 30000 ms
     * for both the interval and the fastest interval.
     */
    public static int currentSleepInterval = 30;
    /**
     * 300 is only the initial capacity; the list grows past it.
     */
    public static ArrayList<IMLocation> lastNetworkRequestedBatch = new ArrayList<IMLocation>(300);
    public static ArrayList<Geofence> enteredGeofenceList =new ArrayList<Geofence>();
    /**
     * Static so the static getGeofencingRequest can read it, yet each new service instance
     * replaces it with an empty list in the constructor.
     */
    protected static ArrayList<Geofence> mGeofenceList;

    private static APP_STATUS appStatus;
    /**
     * Wall-clock milliseconds of the last successful location fetch.
     */
    private static long lastSuccessfulLocationsRequest = 0;
    /**
     * Set when a stop intent arrives before the client is connected; onConnected consumes it and
     * unregisters instead of registering.
     */
    private boolean unregisterOnConnect = false;
    public LocationFixService() {
        mGeofenceList = new ArrayList<Geofence>();
    }

    /**
     * Merges with move-to-end semantics: an equal entry already present is removed and
     * re-appended, so there are no duplicates and the newest entries sit last. Example: batch
     * [A,B,C] plus [B,D] gives [A,C,B,D]. The batch is loaded from disk first so that an empty
     * in-memory list does not overwrite the saved one, and the whole list is written back
     * afterwards.
     */
    public static void addLocations(Context context, List<IMLocation> locations) {
        synchronized (lastNetworkRequestedBatch) {
            loadLastBatch(context);
            for (IMLocation location : locations) {
                int indexOfLocation = lastNetworkRequestedBatch.indexOf(location);
                if (indexOfLocation != -1) {
                    lastNetworkRequestedBatch.remove(indexOfLocation);
                }
                lastNetworkRequestedBatch.add(location);
            }
            Util.serializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE), lastNetworkRequestedBatch);
        }
    }


    /**
     * Rebuilds mGeofenceList from scratch. Each fence uses the location id as its request id,
     * expires after one hour, reports enter, exit and dwell, and has a loitering delay of
     * minDwellTimeForValidEntry seconds converted to milliseconds.
     */
    private void buildGeofenceList(List<CP_Location> locationList) {
        mGeofenceList.clear();

        if(mContext == null){
            mContext = State.singleton().getContext().getApplicationContext();
        }
        Config config = Config.load(mContext);


        for(CP_Location location :locationList){

            // A zero radius means the configured topOppRange in feet, converted to meters. The
            // value is written back into the caller's CP_Location, so later users of that object
            // see the filled-in radius.
            if(location.radius == 0) {
                location.radius = (int) Util.convertFeetToMeters(config.topOppRange);
            }


            Log.GEO.d(LOG_TAG, "geofence for " + location.name + "latitude " + location.latitude + "longitude " + location.longitude +
                    " radius" + location.radius + "location id " + location.id);
            mGeofenceList.add(new Geofence.Builder()
                            .setRequestId(Long.toString(location.id))
                            .setCircularRegion(
                                    location.latitude,
                                    location.longitude,
                                    location.radius)
                            .setExpirationDuration(60 * 60 * 1000) //1 hour
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                    Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                            .setLoiteringDelay(config.minDwellTimeForValidEntry*1000)
                            .build()
            );
        }
    }

    /**
     * Returns the shared client right away. If it is already connected, the listener runs
     * synchronously before return; otherwise a callback is registered and connect() is started,
     * and the listener runs from onConnected. Each call made while disconnected adds one more
     * callback.
     */
    private static GoogleApiClient getApiClient(Context context, final GAPIClientListener listener) {
        GoogleApiClient apiClient = mGoogleApiClient;

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient = apiClient;
        }

        if (!apiClient.isConnected()) {
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    Log.v(LOG_TAG, "GAPI Client Connected");
                    listener.onClient(mGoogleApiClient);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Log.v(LOG_TAG, "GAPI Connection Suspended");
                }
            });

            apiClient.connect();
        } else {
            listener.onClient(apiClient);
        }

        return apiClient;
    }

    /**
     * Reads the preference file named by LOG_TAG and defaults to 300 when setCurrentInterval has
     * never run; the static currentSleepInterval is not consulted.
     */
    public static int getCurrentInterval(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        return sp.getInt("currentInterval", 300);
    }

    public static Mode getCurrentMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        // Defaults to BALANCED; a stored string that is not a Mode constant name makes valueOf
        // throw IllegalArgumentException.
        return Mode.valueOf(sp.getString("currentMode", Mode.BALANCED.name()));
    }

    /**
     * Targets LocationStateIntentService with request code 0 and FLAG_UPDATE_CURRENT, so repeated
     * calls resolve to the same PendingIntent identity, which lets removeGeofences match the one
     * addGeofences used.
     */
    private PendingIntent getGeofencePendingIntent(Context context) {
        Log.GEO.d(LOG_TAG, "context is " + this);
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, LocationStateIntentService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device already inside a fence at registration time gets an
        // enter transition immediately.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * timeout is in seconds. Zero returns the last known location at once, falling back to State's
     * stored fix, and the result may be null. Otherwise up to three high-accuracy fixes are
     * requested; the first one under 50 m stops the updates and is stored, and a delayed fallback
     * task delivers the last known location if no accurate fix has been recorded.
     */
    public static void getLocationUpdate(final Context context, final int timeout, final LocationCallback callback) {
        Log.v(LOG_TAG, "location update for side service");

        getApiClient(context, new GAPIClientListener() {
            @Override
            public void onClient(final GoogleApiClient apiClient) {

                if(timeout == 0) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if(location == null){
                        location = State.singleton().getLatestLocation();
                    }
                    Log.v(LOG_TAG,"location update :Using Last Location");
                    callback.onLocation(location);
                    return;
                }

                // The listener overload of requestLocationUpdates delivers on the calling thread's
                // Looper, so the request is posted to the main thread, which has one.
                Looper looper = Looper.getMainLooper();
                Handler mainHandler = new Handler(looper);
                Log.v(LOG_TAG, "timeout in Secs: "+ timeout);

                final LocationRequest locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setFastestInterval(1000);
                // The provider stops after three fixes even if none of them reaches the 50 m
                // threshold, leaving the fallback task to answer.
                locationRequest.setNumUpdates(3);
                final AtomicBoolean gotLocation = new AtomicBoolean(false);
                final long startLocationRequestTime = System.currentTimeMillis();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                apiClient,
                                locationRequest,
                                new LocationListener() {
                                    @Override
                                    public void onLocationChanged(final Location location) {

                                        Log.v(LOG_TAG, "location update :onLocationChanged");

                                        // Example: accuracy 35 m is accepted and updates are
                                        // removed; 80 m is only logged and the next fix is
                                        // awaited.
                                        if (location.getAccuracy() < 50) {
                                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                                            State.singleton().setLatestLoation(location);
                                            gotLocation.set(true);
                                            Log.PUB_INFO.i("inmarket.M2M","onLocationChanged:Accuracy is "+location.getAccuracy());
                                            // The callback fires only if the fix is inside the
                                            // timeout window. With timeout 5, a fix 3200 ms after
                                            // the request is delivered; one at 6000 ms is only
                                            // logged.
                                            if(System.currentTimeMillis() - startLocationRequestTime < (timeout*1000)) {
                                                Log.PUB_INFO.i("inmarket.M2M", "callback.onLocation");
                                                callback.onLocation(location);
                                            }else{
                                                Log.PUB_INFO.i("inmarket.M2M", "Fetch Location is taking longer than a second.");
                                            }

                                        }else{
                                            gotLocation.set(false);
                                            Log.PUB_INFO.i("inmarket.M2M","Accuracy is "+location.getAccuracy());
                                        }
                                    }
                                }
                        );

                        // Fall back to the last known location if no accurate fix arrived
                        ExecutorUtil.executeTask(new Runnable() {
                            @Override
                            public void run() {
                                // gotLocation is set only by an accepted accurate fix, so this
                                // branch answers when none was recorded before the task ran.
                                if (gotLocation.get() == false) {
                                    Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    if(location == null){
                                        location = State.singleton().getLatestLocation();
                                    }
                                    Log.v(LOG_TAG,"using Last Location, accuracy:"+(location != null ? location.getAccuracy() : null));
                                    Log.PUB_INFO.i("inmarket.M2M","Using Last Location with accuacy"+(location != null ? location.getAccuracy() : null));
                                    callback.onLocation(location);
                                }else{
                                    Log.PUB_INFO.i("inmarket.M2M","No Callback.Check if we just fired one");
                                }
                            }
                        }, timeout);
                    }
                });
            }
        });
    }

    /**
     * Reads the file only when the in-memory list is empty, so data already in memory wins. A
     * missing file or any non-ArrayList content triggers purgeLocations, which writes an empty
     * list. Elements are cast unchecked. The monitor is reentrant, so callers that already hold
     * the list lock can call this.
     */
    public static void loadLastBatch(Context context) {

        synchronized (lastNetworkRequestedBatch) {
            if (lastNetworkRequestedBatch.size() == 0) {
                Object fileObject = Util.deserializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE));
                if (fileObject != null && fileObject instanceof ArrayList) {
                    ArrayList<IMLocation> imLocations = (ArrayList<IMLocation>) fileObject;
                    if (imLocations != null) {
                        lastNetworkRequestedBatch.addAll(imLocations);
                    }
                } else {
                    purgeLocations(context);
                }
            }
        }
    }

    /**
     * Logs through android.util.Log directly rather than the Log.GEO channel used elsewhere.
     */
    private static void logSecurityException(SecurityException securityException) {
        android.util.Log.e(LOG_TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * Persists the empty list, so a later loadLastBatch deserializes an empty ArrayList instead of
     * purging again.
     */
    public static void purgeLocations(Context context) {
        synchronized (lastNetworkRequestedBatch) {
            lastNetworkRequestedBatch.clear();
            Util.serializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE), lastNetworkRequestedBatch);
        }
    }

    /**
     * Without location permission it only logs. If not registered and the client is connected, it
     * requests balanced-power updates to this service and records the foreground state in
     * appStatus. If already registered, a call with reRegister false goes on to
     * reRegisterIfStateChanged; reRegister true stops that, since reRegisterIfStateChanged calls
     * register(true) itself.
     */
    private void register(boolean reRegister) {

        if(!M2MBeaconMonitor.checkLocationPermission(this)){

            Log.GEO.d(LOG_TAG,"No Location Permissions, Hence No Intents registered for Location Updates");
        }else if(registered == false && mGoogleApiClient.isConnected()){
            Context registerContext = getApplicationContext();
            registered = true;
            Intent intent = new Intent(IM_LFP_ACTION);
            intent.setPackage(registerContext.getPackageName());
            intent.setClass(registerContext, LocationFixService.class);
            // Request code 1 plus the same action, package and class as in unregister and
            // LocationUpdates, so all three resolve to one PendingIntent; FLAG_CANCEL_CURRENT
            // replaces any earlier one.
            PendingIntent pendingIntent = PendingIntent.getService(
                    registerContext.getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Config config = Config.load(registerContext);
            LocationRequest locationRequest = new LocationRequest();

            // This snapshot is what reRegisterIfStateChanged compares against to detect a switch
            // between foreground and background.
            appStatus = State.singleton().isForeground(this)?APP_STATUS.FOREGROUND : APP_STATUS.BACKGROUND;

            // Both branches use config.sleepSeconds with balanced priority and differ only in the
            // appStatus they record; e.g. sleepSeconds 60 gives a 60000 ms interval.
            if(appStatus == APP_STATUS.FOREGROUND) {
                if (config.useGeoFenceApi) {
                    currentSleepInterval = config.sleepSeconds;
                } else {
                    currentSleepInterval = config.sleepSeconds;
                }
                Log.GEO.d(LOG_TAG,"New sleep interval " +currentSleepInterval);
                appStatus = APP_STATUS.FOREGROUND;
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(currentSleepInterval *1000).setFastestInterval(currentSleepInterval *1000);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, pendingIntent);
            }else{
                appStatus = APP_STATUS.BACKGROUND;
                if(config.useGeoFenceApi) {
                    currentSleepInterval = config.sleepSeconds;
                }else {
                    currentSleepInterval = config.sleepSeconds;
                }
                Log.GEO.d(LOG_TAG,"New sleep interval " + currentSleepInterval);
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(currentSleepInterval*1000).setFastestInterval(currentSleepInterval*1000);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, pendingIntent);


            }
            Log.GEO.d(LOG_TAG,"Register with intent " + intent.getExtras() + " sleep interval " + currentSleepInterval);

        }else{
            if(reRegister == false) {
                if (registered) {
                    Log.GEO.d(LOG_TAG, "Already Registered, so re-egister");
                    reRegisterIfStateChanged();
                } else {
                    Log.GEO.d(LOG_TAG, "mGoogleApiClient, is Not connected and no Intents registered for Location Updates");
                }
            }
        }
    }

    private void requestLog(String msg) {
    }

    /**
     * Updates both the static interval and the stored preference; register later overwrites the
     * static field from Config.
     */
    public static void setCurrentInterval(Context context, int sleepSeconds) {
        currentSleepInterval = sleepSeconds;
        SharedPreferences sp = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        sp.edit().putInt("currentInterval", sleepSeconds).apply();
    }

    public static void setCurrentMode(Context context, Mode mode) {
        SharedPreferences sp = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        sp.edit().putString("currentMode", mode.name()).apply();
    }


    /**
     * The intent is signed so that onStartCommand's validateIntentSignature accepts it; without
     * location permission nothing is sent.
     */
    public static void startService(Context context) {
        if(M2MBeaconMonitor.checkLocationPermission()) {
            Intent locationRequestIntent = new Intent(context, LocationFixService.class);
            locationRequestIntent.setPackage(context.getPackageName());
            locationRequestIntent.setAction(LocationFixService.LOCATION_REQUEST_ACTION);
            locationRequestIntent.putExtra("fromStartService", true);
            Util.addIntentSignature(context, locationRequestIntent);
            context.startService(locationRequestIntent);
        }

    }

    /**
     * A stop is delivered through startService with the stop action; registerForLocation turns it
     * into unregister, either now or deferred until the client connects.
     */
    public static void stopService(Context context) {
        if(M2MBeaconMonitor.checkLocationPermission()) {
            Intent locationRequestIntent = new Intent(context, LocationFixService.class);
            locationRequestIntent.setPackage(context.getPackageName());
            locationRequestIntent.setAction(LocationFixService.LOCATION_STOP_SERVICE);
            Util.addIntentSignature(context, locationRequestIntent);
            context.startService(locationRequestIntent);
        }

    }

    /**
     * Builds an intent equal to register's (same action, package, class and request code 1) so
     * removeLocationUpdates matches the registered PendingIntent. If the client is not connected,
     * nothing happens and registered keeps its value.
     */
    private void unregister(){
        if(mGoogleApiClient.isConnected()){
            Intent intent = new Intent(IM_LFP_ACTION);
            intent.setPackage(getPackageName());
            registered = false;
            Log.GEO.d(LOG_TAG,"unregister with intent " + intent.getExtras());
            intent.setClass(this, LocationFixService.class);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
        }
    }

    /**
     * Runs GetLocationsNetTask with no delay. On success it resets the retry counter to -1, stamps
     * the time, and replaces (does not merge) the batch with IMLocations that each carry their
     * serialized CP_Location. It then refreshes the geofences if the client is connected, and
     * starts the service when the user has opted in and updates are not registered.
     */
    public void initiateLocationsFetch(final Context context, IMLocation last_Location) {
        mContext = context;
        final GetLocationsNetTask request = new GetLocationsNetTask(last_Location);

        request.setSuccessListener(new OkNetworkTask.SuccessListener() {
            @Override
            public void onSuccess() {
                // Reads the static mContext rather than the captured parameter, so the context of
                // the most recent fetch is the one used.
                Context context = LocationFixService.mContext;
                if (context != null) {
                    State.singleton().setGeofence_loc_refresh_retries_current(-1);
                    lastSuccessfulLocationsRequest = System.currentTimeMillis();
                    if (request.top_locations != null && request.top_locations.size() > 0) {
                        List<IMLocation> locations = new ArrayList<IMLocation>();
                        for (CP_Location loc : request.top_locations) {

                            IMLocation imLoc = new IMLocation(loc.latitude, loc.longitude, loc.radius,
                                    InternalStorageUtility.serializeObject(loc));
                            imLoc.locationId = loc.id;
                            locations.add(imLoc);
                        }
                        InternalStorageUtility.serializeObject(locations);
                        synchronized (lastNetworkRequestedBatch) {
                            loadLastBatch(mContext);
                            lastNetworkRequestedBatch.clear();
                            lastNetworkRequestedBatch.addAll(locations);
                            Util.serializeObject(new File(mContext.getCacheDir(), LAST_BATCH_FILE),
                                    lastNetworkRequestedBatch);
                        }
                        // Geofence calls need a connected client; otherwise the fetched list stays
                        // only in the persisted batch.
                        if(mGoogleApiClient.isConnected()){
                            updateGeofences(request.top_locations);
                        }else{
                            Log.GEO.d(LOG_TAG, "Geofence Not updated yet, because mGoogleApiClient is not connected");
                        }
                    }
                    if (M2MSvcConfig.instance(context.getApplicationContext()).isOptedInForGeofencing()) {
                        if (!registered) {
                            android.util.Log.v(LOG_TAG, ":STARTING LOCATION SERVICE FROM RECEIVER");
                            startService(context.getApplicationContext());
                        }
                    }
                }
            }
        });
        ExecutorUtil.executeTask(request, 0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A stop that arrived before the connection is honoured here, and the flag is cleared so the
     * next connection registers normally.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (unregisterOnConnect) {
            unregisterOnConnect = false;
            unregister();
        } else {
            register(false);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Handles location request, stop and location update intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system restart the service with a null intent;
        // registerForLocation(null) skips stop handling and registers again.
        if (intent == null) {
            requestLog("Start, null intent");
            registerForLocation(intent);
            return START_STICKY;
        } else if (intent.getAction() == null || !(intent.getAction().equals(LOCATION_REQUEST_ACTION) || intent.getAction().equals(IM_LFP_ACTION)
                || intent.getAction().equals(LOCATION_STOP_SERVICE))) {
            // Intents with a missing or unknown action are ignored, and the service stays sticky.
            Log.GEO.d(LOG_TAG, "Wrong action intent");
            requestLog("Start, wrong intent");
            return START_STICKY;
        }
        else if (!Util.validateIntentSignature(this, intent) && !intent.getAction().equals(IM_LFP_ACTION)) {
            // Request and stop intents must carry a valid signature; IM_LFP_ACTION is exempt
            // because the pending intent built in register is not signed.
            Log.GEO.e(LOG_TAG, "Unable to validate intent signature");
            requestLog("Failed to validate intent");
            return START_STICKY;
        }
        // Runs for every accepted action, including location deliveries; once registered, that
        // path reaches reRegisterIfStateChanged, so each delivery also re-checks the foreground
        // state.
        registerForLocation(intent);

        Context context = getApplicationContext();
        // Created once per process and then shared by later service instances.
        if (notifier == null) {
            notifier = new IMLocationNotifier(context, this);
        }

        if (intent.getAction().equals(IM_LFP_ACTION)) {
            Log.GEO.v(LOG_TAG, "LOCATION INTENT");
            requestLog("Location Update");
            try {
                // Only fused-provider deliveries carry a LocationResult; request and stop intents
                // skip this block.
                if (LocationResult.hasResult(intent)) {
                    LocationResult result = LocationResult.extractResult(intent);
                    final Location location = result.getLastLocation();
                    Log.GEO.v(LOG_TAG, "location lat=" + location.getLatitude() + " long=" + location.getLongitude());
                    if (location != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.GEO.v(LOG_TAG, "calling notifier onLocationChange " + String.valueOf(notifier));
                                notifier.onLocationChange(new IMLocation(location));
                            }
                        }).run();

                    }

                }

            } catch (Exception ie) {
                // Any failure while extracting or forwarding the location is logged and swallowed,
                // and START_STICKY is still returned.
                Log.e(LOG_TAG, "Exception extracting location result", ie);

            }
        }
        return START_STICKY;
    }

    /**
     * Compares the current foreground state with appStatus recorded at the last register. On a
     * change it unregisters and calls register(true), which records the new state. Example:
     * registered in the foreground, now in the background, so updates are re-requested. register
     * only succeeds if the client is connected.
     */
    public void reRegisterIfStateChanged(){
        if(appStatus == null){
            appStatus = State.singleton().isForeground(this)?APP_STATUS.FOREGROUND : APP_STATUS.BACKGROUND;
        }

        if(State.singleton().isForeground(this)){
            Log.GEO.d(LOG_TAG,"isForeGround and status = " + appStatus.toString());
            if(appStatus == APP_STATUS.FOREGROUND){
                Log.GEO.d(LOG_TAG,"Nothing to do, No State Change");
            }else{
                unregister();
                register(true);
            }
        }else{
            Log.GEO.d(LOG_TAG,"background and status = " + appStatus.toString());
            if(appStatus == APP_STATUS.FOREGROUND){
                unregister();
                register(true);
            }else{
                Log.GEO.d(LOG_TAG,"Nothing to do, No State Change");
            }
        }


    }

    /**
     * Connects the API client and registers for location updates, or unregisters for a stop intent.
     */
    public void registerForLocation(Intent intent){

        // Without location permission, nothing is connected or registered.
        if(!M2MBeaconMonitor.checkLocationPermission(this)){

            Log.GEO.d(LOG_TAG,"No Location Permissions, Hence No Intents registered for Location Updates");
        }else {

            // The client may already exist from getApiClient, built without this service's
            // callbacks, which is why the check below adds them.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .build();
            }
            if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                mGoogleApiClient.registerConnectionCallbacks(this);
            }
            // connect() is asynchronous, so right after this call register(false) usually sees a
            // disconnected client and only logs; the real registration comes from onConnected.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }

            if (intent != null) {
                // Only a stop action unregisters, and it returns without registering again.
                // Request and location intents fall through to register(false).
                if (intent.getAction().equals(LOCATION_STOP_SERVICE)) {
                    if (mGoogleApiClient.isConnected()) {
                        unregister();
                    } else {
                        // Deferred: onConnected reads this flag and unregisters once the
                        // connection is up.
                        unregisterOnConnect = true;
                    }
                    return;
                }
            }

            register(false);
        }
    }

    /**
     * Removes all the existing geofence
     */
    public void removeAllGeofences(){
        // Removes every fence tied to the PendingIntent from getGeofencePendingIntent; the outcome
        // is reported to the shared resultCallback.
        if(mGoogleApiClient.isConnected()){
            try {
                LocationServices.GeofencingApi.removeGeofences(
                        mGoogleApiClient,
                        getGeofencePendingIntent(this)
                ).setResultCallback(resultCallback);
            }catch (SecurityException exception){
                logSecurityException(exception);
            }
        }else{
            Log.GEO.d(LOG_TAG," Cannot Remove ALl Geofences as  mGoogleApiClient is not connected");
        }
    }


    /**
     * Requires mContext to be set. With useGeoFenceApi, it removes the old fences, rebuilds the
     * list and adds the new fences as two asynchronous requests issued back to back. Otherwise the
     * locations are kept only as the persisted IMLocation batch.
     */
    public void updateGeofences(List<CP_Location> locations){

        if(Config.load(mContext).useGeoFenceApi){
            removeAllGeofences();
            buildGeofenceList(locations);

            try {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(),
                        getGeofencePendingIntent(this)
                ).setResultCallback(resultCallback);
                Log.GEO.d(LOG_TAG,"Geofence for  " + mGeofenceList.size() + " created");
            } catch (SecurityException securityException) {
                logSecurityException(securityException);
            }

        }else{
            // Purging first leaves an empty list on disk and in memory, so addLocations' load
            // finds nothing and the batch ends up holding exactly the new locations.
            purgeLocations(mContext);
            List<IMLocation> imLocations = new ArrayList<IMLocation>();
            for (CP_Location loc : locations) {

                IMLocation imLoc = new IMLocation(loc.latitude, loc.longitude, loc.radius,
                        InternalStorageUtility.serializeObject(loc));
                imLoc.locationId = loc.id;
                imLocations.add(imLoc);
            }

            addLocations(mContext,imLocations);
        }



    }

   /**
    * Shared by both the add and the remove geofence calls. On success it shows a toast and logs;
    * on failure it maps the status code to a message through Util.getErrorString.
    */
   public ResultCallback<Status> resultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(@NonNull Status status) {
            if (status.isSuccess()) {
                Util.toast(mContext, "geofence Added");
                Log.GEO.d(LOG_TAG,"Success on ResultCallback, geofence added");

            } else {
                // Get the status code for the error and log it using a user-friendly message.
                String errorMessage = Util.getErrorString(mContext,
                        status.getStatusCode());
                Log.GEO.e(LOG_TAG,errorMessage);
            }
        }
    };

    /**
     * Receives null when neither the provider nor State has a location.
     */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Last foreground/background state for which updates were requested.
     */
    enum APP_STATUS{
        FOREGROUND,BACKGROUND
    }

    /**
     * Stored by constant name in preferences, so renaming a constant makes getCurrentMode throw
     * for values saved earlier.
     */
    enum Mode {
        HIGH_ACCURACY, BALANCED

    }

    /**
     * Invoked by getApiClient once the shared client is connected.
     */
    interface GAPIClientListener {
        void onClient(GoogleApiClient apiClient);
    }

    /**
     * One-shot receiver: it unregisters itself on any broadcast. For LOCATION_UPDATE_ACTION it
     * requests balanced updates to this service using the shared client and the current interval,
     * through the same PendingIntent identity as register. The signature extra does not affect
     * PendingIntent matching, which ignores extras.
     */
    public static class LocationUpdates extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Must be the very object that was registered, hence the static instance;
            // unregistering a receiver that is not registered throws IllegalArgumentException.
            context.unregisterReceiver(locationUpdatesReceiver);

            // The action comparison ignores case.
            if(intent.getAction().equalsIgnoreCase(LocationFixService.LOCATION_UPDATE_ACTION)){
                Intent locationRequestIntent = new Intent(IM_LFP_ACTION);
                locationRequestIntent.setPackage(context.getPackageName());
                Util.addIntentSignature(context, locationRequestIntent);
                Log.GEO.d(LOG_TAG,"Register with intent " + locationRequestIntent.getExtras());
                Log.GEO.d(LOG_TAG,"current Sleep Interval from StartLocationUpdates " + currentSleepInterval);
                locationRequestIntent.setClass(context,LocationFixService.class);
                PendingIntent pendingIntent = PendingIntent.getService(
                        context.getApplicationContext(), 1, locationRequestIntent, 0);
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(currentSleepInterval*1000).setFastestInterval(currentSleepInterval*1000);
                // Assumes mGoogleApiClient already exists; this receiver never creates or connects
                // it.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, pendingIntent);
            }else{
                Log.GEO.d(LOG_TAG,"action "+ intent.getAction());
            }

        }
    }
}
