/*
 * Gathers device, locale, app and identifier values from the Android context, system build fields
 * and shared preferences, each through its own public getter. The advertiser id getter blocks on
 * Google Play services and falls back to the secure settings id when no advertising id comes back.
 * Model and vendor text pass through cleanText so parentheses and hyphens become underscores. The
 * only state held is the context given to the constructor.
 */
package com.welrovik.appdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

public class DeviceDataCollector {

    /**
     * Name of the shared preference file read by both the anonymous id and the tracking-limit
     * getters, opened in private mode.
     */
    private static final String APP_EVENT_PREFERENCES = "com.facebook.sdk.appEventPreferences";
    private Context context;

    public DeviceDataCollector(Context context) {
        this.context = context;
    }

    /**
     * Blocks while querying Google Play services, so it must run off the main thread; every
     * exception from the query is logged and leaves adInfo null, which, like a null id, routes to
     * getAppdkAdvertiserId.
     */
    public String getDeviceAdvertiserId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("DeviceDataCollector", "GooglePlayServicesNotAvailableException:", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("DeviceDataCollector", "GooglePlayServicesRepairableException:", e);
        } catch (IOException e) {
            Log.e("DeviceDataCollector", "IOException:", e);
        } catch (Exception e){
            Log.e("DeviceDataCollector", "Exception:", e);
        }
        String advertiserId = null;
        if (adInfo != null) {
            try {
                advertiserId = adInfo.getId();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Fall back to the ANDROID_ID when no advertising id is available
        if (advertiserId == null) {
            return getAppdkAdvertiserId();
        }
        return advertiserId;
    }

    public int getPlatform() {
        return 2;
    }

    public int getLogDateTime() {
        // Whole seconds since the epoch, truncated by integer division before the cast:
        // 1,700,000,123,456 ms gives 1,700,000,123.
        return (int) (System.currentTimeMillis() / 1000l);
    }

    public String getOSVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getLanguage() {
        return Locale.getDefault().toString();
    }

    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive; manufacturer acme with model X-1(b) gives Acme
        // X_1_b_, while model Acme Z with manufacturer Acme stays Acme Z.
        if (model.startsWith(manufacturer)) {
            return cleanText(capitalize(model));
        } else {
            return cleanText(capitalize(manufacturer) + " " + model);
        }
    }

    /**
     * Upper-cases only the first character and returns an empty string for null or empty input.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String getBundleId() {
        return context.getPackageName();
    }

    public String getAppVersion() {
        // Stays UNKNOWN only when the package lookup fails; a found package with no version name
        // returns null.
        String result = "UNKNOWN";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return result;
    }

    public String getCarrier() {
        return "UNKNOWN";
    }

    public String getAppdkAdvertiserId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getVendorId() {
        return cleanText(Build.MANUFACTURER);
    }

    public int getAdvertiserTrackingEnabled() {
        return 0;
    }

    public String getFacebookAnonId() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_EVENT_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString("anonymousAppDeviceGUID", "");
    }

    public boolean isFacebookTrackingEnabled() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_EVENT_PREFERENCES, Context.MODE_PRIVATE);
        // Tracking counts as enabled unless limitEventUsage is stored as true, so a missing key
        // yields true.
        return !sharedPreferences.getBoolean("limitEventUsage", false);
    }

    public String getFacebookSDKVersion() {
        // Kept as the result when the reflective lookup below fails for any reason, such as the
        // class or field being absent or the value not being a String.
        String version = "FBAndroidSDK.4.22.0";
        try {
            Class<?> sdkClass = Class.forName("com.facebook.FacebookSdkVersion");
            Field sdkField = sdkClass.getDeclaredField("BUILD");
            sdkField.setAccessible(true);
            version = "FBAndroidSDK." + (String) sdkField.get(null);
        } catch (Throwable t) {
        }
        return version;
    }

    /**
     * Expects non-null text; each parenthesis and hyphen becomes an underscore, so Foo-Bar(2)
     * turns into Foo_Bar_2_.
     */
    private String cleanText(String text) {
        return text.replaceAll("\\(", "_")
                .replaceAll("\\)", "_")
                .replaceAll("-", "_");
    }

}
