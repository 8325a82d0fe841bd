/*
 * Wraps a Context for two device checks. One reads the notification setting through reflection,
 * and the other reports BLE availability as true, false or the exception thrown.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.nortafen.m2m.internal.radiusnetworks.ibeacon.IBeaconManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class M2MUtil {

    // -------------------------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------------------------

    Context context = null;

    public M2MUtil(Context context) {
        this.context = context;
    }

    /**
     * Looks up areNotificationsEnabled by reflection and returns true when that method does not
     * exist. Access or invocation failures are rethrown as RuntimeException.
     */
    public boolean areNotificationsEnabled() {

        boolean areEnabled = true;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        Method method = null;

        try {
            method = notificationManagerCompat.getClass().getMethod("areNotificationsEnabled");
        } catch (NoSuchMethodException e) {
            return areEnabled;
        }
        try {
            areEnabled = (Boolean) method.invoke(notificationManagerCompat);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return areEnabled;
    }

    // Returns the exception if one is thrown, true if BLE is available, false if not
    public Object verifyBluetooth() {

        // An exception from the availability check is returned rather than thrown, so callers
        // comparing the result with Boolean.TRUE treat it as unavailable.
        try {
            if (!IBeaconManager.getInstanceForApplication(context).checkAvailability()) {
                return false;
            }
        } catch (Exception e) {
            return e;
        }
        return true;
    }

}
