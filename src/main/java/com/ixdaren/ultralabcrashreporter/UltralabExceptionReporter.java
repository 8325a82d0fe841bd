/*
 * Sends exception reports to a Firebase database as flat maps of app, device and error details.
 * getInstance builds one shared reporter from the application context and opens the static
 * database reference. logException and logIfAvailable both go through report, which stores each
 * entry under the package name, the device name, a timestamp and a push key. Both instance and
 * myFirebaseRef are static and stay null until getInstance runs, so logIfAvailable does nothing
 * before that first call.
 */
package com.ixdaren.ultralabcrashreporter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.firebase.client.Firebase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UltralabExceptionReporter extends ExceptionReporter {

    private static final String url = "http://requestb.in/YOUR_BIN_ID";
    private Context context;
    private String project;
    private String version;
    private static Firebase myFirebaseRef;


    private static UltralabExceptionReporter instance = null;

    public static UltralabExceptionReporter getInstance(Context context) {
        if (instance == null) {
            Firebase.setAndroidContext(context);
            Firebase.getDefaultConfig().setPersistenceEnabled(true);
            // Holds the application context rather than the caller's context, since this singleton
            // lives as long as the process.
            instance = new UltralabExceptionReporter(context.getApplicationContext());
            myFirebaseRef = new Firebase("https://YOUR_FIREBASE_APP.firebaseio.com/");
        }
        return instance;
    }

    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
        super.uncaughtException(thread, ex);
    }

    private UltralabExceptionReporter(Context context) {
        this.context = context;
        this.project = context.getPackageName();
        // If the package lookup fails, version stays null and is stored as null in every report
        // map.
        try {
            this.version = context.getPackageManager().getPackageInfo(project, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public void logException(Exception e) {
        report(e);
    }

    /**
     * Does nothing until getInstance has created the instance.
     */
    public static void logIfAvailable(Exception e) {
        if (instance != null) {
            instance.report(e);
        }
    }

    @Override
    protected void report(Throwable ex) {
        try {
            if (myFirebaseRef != null) {
                // Builds the path Crashes/<package>/<device - date - key>. Dots become underscores
                // because Firebase keys may not contain '.', so com.a.b becomes com_a_b. The push
                // key keeps two reports from the same device within one second from overwriting
                // each other.
                myFirebaseRef.child("Crashes").child(project.replaceAll("\\.", "_")).child(getDeviceName() + " - " + getDate() + " - " + myFirebaseRef.push().getKey())
                        .setValue(getServiceParams(ex));
                myFirebaseRef.push();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> getServiceParams(Throwable ex) {
        Map<String, String> value = new HashMap<>();
        try {
            value.put("language", Locale.getDefault().getDisplayName());
        } catch (Throwable e) {
        }
        value.put("project", project);
        value.put("version", version);
        value.put("android version", String.valueOf(Build.VERSION.SDK_INT));
        // A null or blank message falls back to the class name, so a bare NullPointerException is
        // stored as "NullPointerException".
        value.put("message", ex.getMessage() == null || ex.getMessage().trim().length() < 1
                ? ex.getClass().getSimpleName() : ex.getMessage());
        value.put("trace", getStackTrace(ex));
        return value;
    }

    public String getDeviceName() {
        String name = "UNKNOWN DEVICE NAME";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The check is case-sensitive. Manufacturer "acme" with model "X1.5" gives "Acme
            // X1_5". '#', '$', '[' and ']' are replaced as well, since Firebase keys forbid them
            // too.
            if (model.startsWith(manufacturer)) {
                name = capitalize(model).replaceAll("\\.", "_").replaceAll("#", "_").replaceAll("\\$", "_").replaceAll("\\[", "_").replaceAll("]", "_");
            } else {
                name = capitalize(manufacturer) + " " + model;
                name = name.replaceAll("\\.", "_").replaceAll("#", "_").replaceAll("\\$", "_").replaceAll("\\[", "_").replaceAll("]", "_");
            }
        } catch (Exception e) {
            //if any exception we do not need in the name of device. use default value instead
        }
        return name;
    }

    /**
     * Capitalizes a string. That is, the first character of the string is made uppercase.
     *
     * @param str The string to capitalize.
     * @return The input string, str, with the first character in uppercase.
     */
    private String capitalize(String str) {
        // Null or empty input gives "" rather than throwing.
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

    private String getDate() {
        Date date = new Date(System.currentTimeMillis());
        // Underscores are used instead of ':' or '/' because a '/' would add path levels to the
        // key. The time is formatted in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss");
        return df.format(date);
    }
}
