// Stand-in for the Appodeal ads SDK (com.appodeal.ads): no ad network here, so it loads and shows no ads. Only the members this app calls (free flavor only).
package com.appodeal.ads;

import android.app.Activity;

import com.appodeal.ads.utils.Log;

public class Appodeal {

    private static Log.LogLevel logLevel;
    private static boolean locationPermissionCheck = true;

    private Appodeal() {
    }

    public static void disableLocationPermissionCheck() {
        locationPermissionCheck = false;
    }

    public static void setLogLevel(Log.LogLevel level) {
        logLevel = level;
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    /**
     * @return false: no ad is ever shown
     */
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
