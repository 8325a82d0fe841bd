/*
 * Runs the publisher init call to "/publisher/init". The constructor captures app package info,
 * carrier, battery level, device uuid and location permission. The caller sets the remaining
 * public fields, and postBody writes all of them plus Bluetooth state into the shared request
 * body. On a response, parseJson copies server settings into the service and geofence configs,
 * using a default for each missing key. It also stores the instance id, signature and proximity
 * uuids, commits, and signals success. onError marks init as failed instead.
 */
package com.nortafen.m2m.internal.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherInitNetTask extends PostNetworkTask {
    /**
     * publisherId and publisherUserId are not set by the constructor, so callers assign them
     * before the request is built.
     */
    public String uuid, uuidType, publisherId, publisherUserId;
    /**
     * These booleans are sent as "1" or "0". They are not filled by the constructor.
     */
    public boolean enablePushMessage, demoModeOn, geofencingEnabled, stopped;
    public String carrier, applicationName, packageName, versionName, versionCode;
    public float batteryLevel;
    public boolean locationPermission = false;
    public Context context;

    public PublisherInitNetTask(Context context) {
        this.context = context;
        // If the package lookup fails, the four app fields stay null.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.applicationName = (String) info.applicationInfo.loadLabel(context.getPackageManager());
            this.packageName = info.packageName;
            this.versionName = info.versionName;
            this.versionCode = String.valueOf(info.versionCode);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        // The battery level is read once, at construction, not when the request is sent.
        batteryLevel = getBatteryLevel(context);
        uuid = State.singleton().getDeviceUuid();
        uuidType = State.singleton().getDeviceUuidSource();
        locationPermission = M2MBeaconMonitor.checkLocationPermission(context);
    }

    // get the current battery level from the android OS
    public float getBatteryLevel(Context context) {
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // intent; nothing is kept registered.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = -1;
        int scale = -1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // For example, level 45 with scale 50 gives 90.0. If either extra is missing, the result
        // is -1.0.
        return ((level == -1 || scale == -1) ? -1.0f : ((float) level / (float) scale) * 100.0f);
    }

    @Override
    public void onError(M2MError error) {
        // The base handling runs first. Then init is marked failed on the config, which is reached
        // through the state's context, and the failure is posted with this task's context.
        super.onError(error);
        M2MSvcConfig.instance(State.singleton().getContext()).onInitFailed(State.singleton().getContext());
        M2MServiceUtil.postInitFailure(context);
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        Log.NETWORK.v("M2M-Network", "Parsing json for Publisher Init: " + json.toString());
        // The init time is recorded in seconds before any parsing. An exception further down
        // therefore leaves it set.
        State.setInitIntervalPreference(context, System.currentTimeMillis() / 1000);
        M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());
        if (json.has("config")) {
            JSONObject configJson = json.getJSONObject("config");
            // Flag-style settings are true only when the value is 1. A missing key falls back to
            // the default given, so here it becomes true.
            config.setForeground(configJson.optInt("foreground", 1) == 1);
            config.setBackground(configJson.optInt("background", 1) == 1);
            config.setInStoreRangingTime(configJson.optInt("instore_range_interval", 5));
            config.setSessionTime(configJson.optInt("session_time", 15));
            config.setDecisionInterval(configJson.optInt("decision_interval", 5));
            config.setIBeaconCooldown(configJson.optInt("ibeacon_cooldown", 60));
            config.setFeralBeaconCooldown(configJson.optInt("feral_beacon_cooldown", 120));
            config.setMonitorSessionTime(configJson.optInt("monitor_session_time", 10));
            config.setMonitorSleepInterval(configJson.optInt("monitor_sleep_interval", 60));
            config.setMonitorMaxSleepInterval(configJson.optInt("monitor_max_sleep_interval", 180));
            config.setMonitorPercentageDecay(configJson.optInt("monitor_decay_percentage", 20));
            config.setMonitorExpireSeconds(configJson.optInt("monitor_expire_seconds", 30));
            config.setInitInterval(configJson.optInt("init_interval", 600));
            config.setDemoModeOn(configJson.optInt("demo_mode", 0) == 1);
            config.setOptInForPush(configJson.optInt("local_push_optin", 1) == 1);
            config.setOptInForGeofencing(configJson.optInt("geofence_optin", 1) == 1);
            // These two keys have no default, so a missing key reads as 0. That leaves stopped
            // false.
            config.setStopped(configJson.optInt("stopped") == 1);
            config.setGeofenceLocRefreshRetries(configJson.optInt("geofence_loc_refresh_retries", 3));
            config.setRefreshLocationTimeout(configJson.optInt("beacon_location_refresh_timeout"));

            Config geoConfig = Config.load(context);
            // The server sends distances in feet. They are converted to meters and truncated to
            // int when cast.
            geoConfig.highAccurThresh = (int) Util.convertFeetToMeters(configJson.optDouble("geofence_highacc_dist", 650.0));
            geoConfig.useGeoFenceApi = configJson.optInt("use_android_geofence_api", 0) == 1;
            geoConfig.highAccurSleepSeconds = configJson.optInt("geofence_highacc_sleep", 300);
            geoConfig.sleepSeconds = configJson.optInt("geofence_normal_sleep", 300);
            geoConfig.stoppedDistThresh = (int) Util.convertFeetToMeters(configJson.optDouble("geofence_stopped_dist", 300.0));
            geoConfig.topOppRange = (int) Util.convertFeetToMeters(configJson.optDouble("geofence_topopps_dist", 300.0));
            geoConfig.desiredAccuracy = (int) Util.convertFeetToMeters(configJson.optInt("geofence_desired_accuracy", 100));
            // These counts and timeouts are read as doubles and truncated to int.
            geoConfig.desiredAccuracyTimeout = (int) configJson.optDouble("geofence_desired_accuracy_timeout", 10L);
            geoConfig.maxHighAccuracyPingCount = (int) configJson.optDouble("max_high_accuracy_ping_count", 15L);
            geoConfig.minDistanceForLocationUpdate = configJson.optInt("min_distance_location_update", 1000);
            geoConfig.minTimeForLocationUpdate = configJson.optInt("min_time_location_update", 900);
            geoConfig.geofenceExpiryInterval = configJson.optInt("geofence_expiry_interval", 3600000);
            geoConfig.fastestLocationUpdateInterval = configJson.optInt("fastest_location_update_interval", 60);
            geoConfig.minDwellTimeForValidEntry = configJson.optInt("dwell_time", 0);
            // The geofence settings are saved apart from the service config, which is committed
            // further down.
            geoConfig.save();
        }

        if (json.has("instance")) {
            JSONObject instanceJson = json.getJSONObject("instance");
            Log.v("M2M-Network", "PublisherInit: Got instance object: " + instanceJson.toString());
            // These are the values PostNetworkTask later sends as inst_id and inst_sign.
            config.setInstanceId(instanceJson.optString("id"));
            config.setInstanceIdSignature(instanceJson.optString("signature"));
        }

        if (json.has("proximity_uuids")) {
            JSONArray uuidArray = json.getJSONArray("proximity_uuids");

            // The stored list is cleared and refilled in array order. When the key is absent, the
            // old list is left as it was.
            List<String> uuids = config.getProximityUuids();
            uuids.clear();

            for (int i = 0; i < uuidArray.length(); ++i) {
                uuids.add(uuidArray.getString(i));
            }
        }

        // The settings are committed before success is signalled, so the success handlers see the
        // new values.
        config.commit(context);
        config.onInitSuccess(context);

        Log.PUB_INFO.i("inmarket.M2M", "Successful PublisherInit");
        M2MServiceUtil.postInit(context);
    }

    @Override
    public JSONObject postBody(JSONObject json) throws JSONException {
        json.put("uuid", uuid);
        json.put("uuid_type", uuidType);
        json.put("platform", "android");
        json.put("device_model", Build.MODEL);
        json.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        json.put("carrier", carrier);
        json.put("battery_level", String.valueOf(batteryLevel));
        json.put("remote_notifications_enabled", String.valueOf(
                new M2MUtil(context).areNotificationsEnabled()));
        // "bluetooth_enabled" is added only when this permission is granted and a default adapter
        // exists.
        int permissionCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(),
                Manifest.permission.BLUETOOTH);
        json.put("bluetooth_permission", String.valueOf(permissionCheck ==
                PackageManager.PERMISSION_GRANTED));
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // isEnabled() may throw a SecurityException; report "false" then
                String enabled = "false";
                try {
                    enabled = String.valueOf(bluetoothAdapter.isEnabled());
                } catch (SecurityException e) {
                    /* do nothing */
                }
                json.put("bluetooth_enabled", enabled);
            }
        }
        json.put("pub_id", publisherId);
        json.put("pub_uid", publisherUserId);
        json.put("enable_local_push", enablePushMessage ? "1" : "0");
        json.put("demo_mode", demoModeOn ? "1" : "0");
        json.put("geofencing_enabled", geofencingEnabled ? "1" : "0");
        json.put("stopped", stopped ? "1" : "0");
        // The release tag and client timestamp replace the values set by PostNetworkTask. Here the
        // timestamp is sent as a string.
        json.put("m2m_rels", "245");
        json.put("app_name", applicationName);
        json.put("app_pkg", packageName);
        json.put("app_build", versionName);
        json.put("app_rels", versionCode);
        json.put("client_timestamp", String.valueOf((new Date().getTime()) / 1000));
        // Only a granted permission is reported as "always". Anything else is reported as
        // "notDetermined".
        json.put("location_permission", locationPermission ? "always" : "notDetermined");
        json.put("limit_ad_tracking", State.singleton().getLimitAdTracking()? "1" : "0");

        // The same object that was passed in is returned, now filled.
        return json;
    }

    @Override
    public String urlPath() {
        return "/publisher/init";
    }
}
