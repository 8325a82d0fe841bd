package com.nortafen.m2m;

import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

/**
 * A default callback to provide information whenever an advertisement is dismissed.
 * Also it serves as the callback function listener for the following;
 * {@link M2MBeaconMonitor#getAvailableOpps(M2MListener)}
 * <br>
 * {@link M2MBeaconMonitor#checkInToOpp(String, M2MListener)}
 */

public class M2MListener implements M2MListenerInterface {
    /**
     * Default listener. Each callback only logs, so subclasses override just the events they need.
     */
    private static String TAG = "vendor." + M2MListener.class.getSimpleName();


    @Override
    public void engagementDismissed() {
        Log.PUB_INFO.i("vendor.M2M", "Dismiss Engagement");
    }

    @Override
    public void engagementNotAvailable() {
        Log.PUB_INFO.i("vendor.M2M", "No Engagement Available");
    }

    @Override
    public void engagementShowing() {
        Log.PUB_INFO.i("vendor.M2M", "Showing Engagement");
    }

    /**
     * Function that will be called on Startup of SDK.
     */
    @Override
    public void onStartM2MService() {
        Log.PUB_INFO.i("vendor.M2M", "M2M SDK has been initialized");
    }

    @Override
    public void onAvailableOpps(JSONObject o) {
        // Throws NullPointerException if the payload is null. The same applies in onDetection.
        Log.v(TAG, "Available Checkin Oppurtunites " + o.toString());
    }

    @Override
    public void onDetection(JSONObject o) {
        Log.v(TAG, "Available Checkin Oppurtunites " + o.toString());
    }

    @Override
    public void onError(JSONObject o) {
    }
}
