package com.nortafen.m2m;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortafen.m2m.internal.IoUtil;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Primary class used in calling M2M API functions.
 */

public final class M2MBeaconMonitor {
    /**
     * Not final, and prefixed with "vendor." like the public log tags below.
     */
    private static String TAG = "vendor." + M2MBeaconMonitor.class.getSimpleName();
    private static String publisherId = null;
    private static boolean started = false;
    /**
     * Must match the code passed to requestPermissions in requestLocationPermission, because
     * onRequestPermissionResult ignores any other code.
     */
    private static final int LOCATION_PERMISSION_CODE = 107;
    /**
     * Defaults to true and is overwritten by every requestLocationPermission call. It only affects
     * the start that follows a granted permission dialog.
     */
    private static boolean startServiceOnGrant = true;

    private M2MBeaconMonitor() {
    }

    /**
     * Check-in to available Opportunity.
     *
     * @param checkinID   of the location you want to check-in
     * @param m2mListener listener
     */
    public static void checkInToOpp(String checkinID, M2MListener m2mListener) {
        M2MServiceUtil.manualCheckin(checkinID, m2mListener);
    }

    public static boolean checkLocationPermission() {
        return M2MBeaconMonitor.checkLocationPermission(getContext());
    }

    /**
     * Below API 23, location permission is granted at install time, so this returns true without
     * checking.
     */
    public static boolean checkLocationPermission(Context context) {
        boolean success = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                success = true;
            }
        } else {
            success = true;
            Log.v(TAG, "Not marshmallow SDK");
        }
        return success;
    }

    /**
     * Get available Opportunity. Results are delivered to M2MListener.onAvailableOpps.
     *
     * @param m2mListener listener
     */
    public static void getAvailableOpps(M2MListener m2mListener) {
        M2MServiceUtil.getAvailableCheckinLocations(m2mListener);
    }

    /**
     * Gets the {@link M2MConfig} instance.
     *
     * @return config
     */
    public static M2MConfig getConfig() {
        return M2MSvcConfig.instance(getContext());
    }

    /**
     * The context is stored by init, so every public method that goes through here throws until
     * init has been called.
     */
    private static Context getContext() {
        Context context = State.singleton().getContext();
        if (context == null) {
            throw new RuntimeException("M2MBeaconMonitor.setContext() must be called first.");
        } else {
            return context;
        }
    }

    /**
     * Returns tag keywords set by the publisher to match engagement with.
     *
     * @return keywords
     */
    public static HashMap<String, String> getTagKeywords() {
        return State.singleton().getM2mKeywords();
    }

    /**
     * @return The current version number and the build date of the SDK formatted as vX.Y.Z(yyyy-MM-dd'T'HH:mmZ).
     */
    public static String getVersion() {
        // The build timestamp is fixed in code and is formatted in UTC, so the result is the same
        // on every device.
        Date date = new Date(1487276023291L);
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. 'Z'
        // in UTC always prints "+0000".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = df.format(date);

        StringBuilder sb = new StringBuilder();
        // Throws NumberFormatException if the string is not a plain integer.
        int majorVersion = Integer.valueOf("245");
        // For example, 245 / 100.0 gives 2.45, so the result reads "v2.45.128(...)". Any minor
        // part of 245 ends up after the decimal point.
        float displayVersion = (float) (majorVersion / 100.0);
        int minorVersion = 128;
        sb.append("v").append(displayVersion).append(".").append(minorVersion);

        sb.append("(").append(utcTime).append(")");
        return sb.toString();
    }

    /**
     * Android push message entry point.
     *
     * @param intent containing a push payload.
     * @return true if successfully handled.
     */
    public static boolean handlePushMessage(Intent intent) {
        return M2MServiceUtil.handlePushMessage(intent);
    }

    /**
     * Start M2M services with the application's publisher ID.
     *
     * @param context     The instance to get the application context from.
     * @param publisherId the publisher ID.
     */
    public static void init(Context context, String publisherId) {
        Log.PUB_INFO.i("vendor.M2M", "Setting PublisherID " + publisherId);
        // Kept statically so startM2MService can reapply it to the config later.
        M2MBeaconMonitor.publisherId = publisherId;

        // Must come before any call that goes through getContext().
        State.singleton().setContext(context);

        M2MSvcConfig config = M2MSvcConfig.instance(context);
        config.setPublisherId(publisherId);
        config.commit(context);

        // host switch menu for the QA build
        if ("PROD".equalsIgnoreCase("QA")) {
            if (context instanceof Activity) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                ArrayList<String> loadedUrls = IoUtil.loadUrlArray(context);
                // An empty saved list falls back to the built-in hosts.
                if (loadedUrls.size() == 0) {
                    String[] urls = new String[]{"test.backend.example", "develop.backend.example",
                            "api.backend.example",
                            "sandbox1.backend.example",
                            "sandbox2.backend.example",
                            "sandbox3.backend.example",
                            "sandbox4.backend.example",
                            "sandbox5.backend.example",
                            "sandbox6.backend.example",
                    };
                    loadedUrls = new ArrayList<>(Arrays.asList(urls));
                }
                // Copied into a final local so the anonymous listeners below can capture it.
                final ArrayList<String> m2mUrls = loadedUrls;
                final TextView showDomainTextView = new TextView(context);
                // When no host has been saved yet, the shown host is "api.backend.example".
                final String host = PreferenceManager.getDefaultSharedPreferences(context).getString("host", "api.backend.example");
                showDomainTextView.setText("m2m-url:https://" + host);

                final EditText hostEditText = new EditText(context);

                final ListView urlListView = new ListView(context);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(showDomainTextView);
                layout.addView(urlListView);
                builder.setView(layout);
                final int[] pos = {0};

                final ArrayAdapter<String> m2mUrlAdapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1, android.R.id.text1, m2mUrls);
                urlListView.setAdapter(m2mUrlAdapter);

                urlListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String host = m2mUrls.get(position);
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = p.edit();
                        editor.putString("host", host);
                        editor.commit();
                        // The static dialog is assigned from builder.show() before any item can be
                        // clicked.
                        M2MBeaconMonitor.dialog.dismiss();
                        Util.toast(context, "m2mUrl:https://" + host);
                        M2MServiceUtil.initialise(context, true);
                    }
                });

                // only user-added hosts after the defaults can be removed
                urlListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean ok = false;
                        if (position > 7) {
                            m2mUrls.remove(position);
                            m2mUrlAdapter.notifyDataSetChanged();
                            IoUtil.saveUrlArray(context, m2mUrls);
                            ok = true;
                        }
                        return ok;
                    }
                });

                hostEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        ;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        m2mUrls.add(s.toString());
                        IoUtil.saveUrlArray(context, m2mUrls);
                        M2MServiceUtil.initialise(context, false);
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                M2MBeaconMonitor.dialog = builder.show();
            } else {
                M2MServiceUtil.initialise(context, true);
                Log.d(TAG, "Not an Activity Context ");
            }
        } else {
            M2MServiceUtil.initialise(context, false);
        }
    }

    /**
     * Holds the last shown host dialog. It is built on an Activity context, so it keeps that
     * Activity reachable until it is replaced.
     */
    private static AlertDialog dialog = null;

    /**
     * Start M2M services with the application's publisher ID and M2M ad status listener.
     *
     * @param context     The instance to get the application context from.
     * @param publisherId the publisher ID.
     * @param listener    The M2M ad status listener to receive the information whenever
     *                    an advertisement is being displayed to users.
     */
    public static void init(Context context, String publisherId, M2MListenerInterface listener) {
        // Only a weak reference is kept, so the caller must hold the listener strongly or it may
        // be collected. It is set before init so it is already in place when the service is
        // initialised.
        M2MServiceUtil.setAdStatusListener(new WeakReference<>(listener));
        init(context, publisherId);
    }


    /**
     * Determines if the supplied intent was passed due to a M2M intent.
     *
     * @param intent to check for M2M.
     * @return true if arises from M2M.
     */
    public static boolean isM2MIntent(Intent intent) {
        // Returns false when the extra is missing.
        return intent.getBooleanExtra("m2m_entry", false);
    }

    /**
     * Number of onActivityStart calls minus onActivityStop calls. The foreground switch fires on 0
     * to 1 and the background switch on 1 to 0, so the calls must be paired for every Activity.
     */
    private static int startedActivities = 0;

    public static void onActivityStart(Activity activity) {
        State.singleton().setCurrentActivity(activity);
        startedActivities++;
        Log.PUB_INFO.i("vendor.M2M", "onActivityStart");
        if (startedActivities == 1) {
            Log.PUB_INFO.i("vendor.M2M", "App is In ForeGround");
            onForeground();
        }

        Log.v(TAG, "onActivityStart() ACTIVITY COUNT: " + startedActivities);
    }

    public static void onActivityStop(Activity activity) {
        // The current Activity is cleared only when the last started Activity stops, because a new
        // one can start before the old one's stop arrives.
        if (startedActivities <= 1) {
            State.singleton().setCurrentActivity(null);
        }
        startedActivities--;
        Log.PUB_INFO.i("vendor.M2M", "onActivityStop");

        Log.v(TAG, "onActivityStop() ACTIVITY COUNT: " + startedActivities);
        if (startedActivities == 0) {
            Log.PUB_INFO.i("vendor.M2M", "App is In Background");
            onBackground();
        }
    }

    /**
     * Without location permission, neither the foreground flag nor the service state is updated.
     * Both transitions require init to have run first.
     */
    private static void onBackground() {
        if (checkLocationPermission()) {
            Context context = getContext();
            State.singleton().setForeground(context, false);

            M2MServiceUtil.updateServiceState(context.getApplicationContext());
        }
    }

    private static void onForeground() {
        if (checkLocationPermission()) {
            M2MServiceUtil.onForeground(getContext());
        }
    }

    /**
     * Should be called from onRequestPermissionsResult to start the service
     * if the location permission was granted.
     *
     * @param requestCode  code sent to onRequestPermissionsResult
     * @param permissions  location permission set sent to onRequestPermissionsResult
     * @param grantResults grant results of permission requests sent to onRequestPermissionsResult
     * @param m2MListener  listener
     * @return true if the location permission was granted for this request
     */
    public static boolean onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults, M2MListener m2MListener) {
        boolean res = false;
        // grantResults[0] belongs to ACCESS_FINE_LOCATION, the first permission requested. An
        // empty array, as when the dialog is cancelled, returns false.
        if (requestCode == LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (startServiceOnGrant) {
                    startM2MService(m2MListener);
                }
                // Returns true on a grant even when startServiceOnGrant suppressed the start.
                res = true;
            }
        }
        return res;
    }

    /**
     * Request location permission.<br>
     * One can optionally check that permission granted successfully using
     * {@link M2MBeaconMonitor#onRequestPermissionResult(int, String[], int[], M2MListener)}
     *
     * @param activity that calls the function
     */
    public static void requestLocationPermission(Activity activity) {
        requestLocationPermission(activity, true);
    }

    /**
     * Request location permission and sets whether the service is started
     * when the permission is granted. Starts the service right away if the
     * permission is already granted.
     *
     * @param activity              that calls the function
     * @param startServiceOnGranted whether onRequestPermissionResult(...) starts the service
     */
    public static void requestLocationPermission(Activity activity, boolean startServiceOnGranted) {
        // Stored even when no dialog is shown. The immediate-start paths below ignore it and
        // always start.
        startServiceOnGrant = startServiceOnGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startService();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The result arrives asynchronously in the Activity's onRequestPermissionsResult,
                // which must pass it on to onRequestPermissionResult for the service to start.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_PERMISSION_CODE);
            } else {
                startService();
            }
        }
    }

    /**
     * Sets an id in the drawable folder for the icon displayed on notifications.
     * E.g. if you have R.drawable.ic_m2m, call M2MBeaconMonitor.setNotificationDrawableId(R.drawable.ic_m2m)
     *
     * @param drawableId reference of the drawable
     */
    public static void setNotificationDrawableId(int drawableId) {
        M2MSvcConfig config = M2MSvcConfig.instance(getContext());
        config.setNotificationDrawableId(drawableId);
        config.commit(getContext());
    }

    /**
     * Flag to opt in to geofencing based on the user's real-time location.
     *
     * @param b true if should allow collection of real-time location
     */
    public static void setOptInForGeofencing(boolean b) {
        final Context context = getContext();
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        config.setOptInForGeofencing(b);
        config.commit(getContext());
        // LocationFixService is started only when opting in with permission. Opting out does not
        // stop it here.
        if (b && M2MBeaconMonitor.checkLocationPermission()) {
            Log.v(TAG, "START LOCATION FIX SERVICE FROM OPTIN");
            LocationFixService.startService(context);
        }
        // Runs after the commit, so the new opt-in value is already persisted.
        M2MServiceUtil.doInit(getContext());
    }

    /**
     * A flag to allow or disallow push notifications.
     *
     * @param b true if should allow push subscriptions
     */
    public static void setOptInForPush(boolean b) {
        M2MSvcConfig config = M2MSvcConfig.instance(getContext());
        config.setOptInForPush(b);
        config.commit(getContext());
        M2MServiceUtil.doInit(getContext());
    }

    /**
     * Set the user-id of the app's authenticated user on this device.
     *
     * @param userId identifier for the end user
     */
    public static void setPublisherUserId(String userId) {
        M2MSvcConfig config = M2MSvcConfig.instance(getContext());
        config.setPublisherUserId(userId);
        config.commit(getContext());
        M2MServiceUtil.doInit(getContext());
    }

    /**
     * Sets a push token to be used when sending push notifications.
     *
     * @param context The instance to get the application context from.
     * @param token   The push token.
     */
    public static void setPushToken(Context context, String token) {
        State.singleton().setPushToken(context, token);
    }

    /**
     * Sets tag keywords for the publisher to match engagement with.
     *
     * @param keywords tag keywords.
     */
    public static void setTagKeywords(HashMap<String, String> keywords) {
        State.singleton().setM2mKeywords(keywords);
    }

    /**
     * Start the M2M service if we can use location tracking.
     *
     * @param m2MListener listener
     * @return true if location tracking is possible
     */
    public static boolean startM2MService(M2MListenerInterface m2MListener) {
        // Once started is set, later calls return true and do nothing, whatever listener is
        // passed, until stopService resets it.
        boolean ok = true;
        Log.d("M2MBEACONMONITOR", "START M2M SERVICE");
        if (!started) {
            if (!checkLocationPermission()) {
                // started stays false here, so a later call can retry after permission is granted.
                ok = false;
            } else {
                Log.d("M2MBEACONMONITOR", "PASSED PERSMISSION");
                final Context context = getContext();

                final M2MSvcConfig config = M2MSvcConfig.instance(context);

                Log.PUB_INFO.i("vendor.M2M", "Start Service with Publisher Id " + publisherId);
                // A null ID leaves whatever publisher ID the config already holds.
                if (publisherId != null) {
                    config.setPublisherId(publisherId);
                }

                // force an init on service start to bring M2M out of stopped state
                boolean reinit = false;
                // Must be read before setStopped(false) below, otherwise a previous stop would
                // never trigger the re-init.
                if (config.isStopped()) {
                    Log.PUB_INFO.i("vendor.M2M", "Reset Stopped Flag. Publisher Init soon.");
                    reinit = true;
                }
                config.setStopped(false);

                config.setDidEverStart(true);

                // Persisted before the service starts, so it does not see the stopped flag.
                config.commit(getContext());

                // Resource IDs are written into static fields before the service starts.
                M2MWebViewActivity.slideUpId = R.anim.slide_up;
                M2MWebViewActivity.slideDownId = R.anim.slide_down;
                UiUtil.soundResId = R.raw.two;

                M2MServiceUtil.startM2MService(context, m2MListener);

                if (reinit) {
                    // Runs only when the service was restarted after a stopService.
                    M2MServiceUtil.doInit(context);
                }
                started = true;
            }
        }
        return ok;
    }

    /**
     * Start the M2M service if we can use location tracking.
     *
     * @return true if start was possible
     */
    public static boolean startService() {
        // No listener is registered for this start.
        return startM2MService(null);
    }

    /**
     * Stop the M2M Beacon Monitor Service.
     *
     * @param context The instance to get the application context from.
     */
    public static void stopService(Context context) {
        // Uses the passed context rather than getContext(), so it does not depend on init having
        // stored one. It sets the persisted stopped flag and resets started, so a later start
        // runs again and re-inits.
        M2MSvcConfig config = M2MSvcConfig.instance(context);

        config.setStopped(true);
        started = false;
        config.commit(context);

        M2MServiceUtil.doInit(context);
    }
}
