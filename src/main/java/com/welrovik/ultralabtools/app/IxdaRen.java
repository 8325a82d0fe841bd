/*
 * Application base that, on creation, copies project settings from abstract getters into static
 * fields, runs the subclass start hook, sets up an ActiveAndroid database and creates two working
 * directories. The static fields and directory getters hold values only after onCreate has run.
 */
package com.welrovik.ultralabtools.app;

import android.support.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.welrovik.appdk.core.AppdkApplication;

import java.io.File;

public abstract class IxdaRen extends AppdkApplication {
    private static File cacheDirectory;
    private static File photoCacheDirectory;
    public static String projectId;
    public static String uniqueDeviceId;
    public static String projectName;
    public static String appdkProjectId;
    public static boolean isDebug;
    public static final String TAG = "logd";

    @Override
    public void onCreate() {
        super.onCreate();

        // These fields are filled before start() and initializeDatabase() run, since
        // getDatabaseName reads projectName.
        isDebug = isDebug();
        projectId = getProjectId();
        uniqueDeviceId = getUniqueDeviceId();
        projectName = getProjectName();
        appdkProjectId = getAppdkProjectId();

        start();
        initializeDatabase();
        createCacheDirectory();
        createPhotoCacheDirectory();

    }

    protected abstract void start();
    protected abstract boolean isDebug();
    protected abstract String getProjectId();
    protected abstract String getUniqueDeviceId();
    protected abstract String getProjectName();
    protected abstract String getAppdkProjectId();

    public void initializeDatabase() {
        // Subclasses can return false from needDatabase to skip the ActiveAndroid setup entirely.
        if (needDatabase()) {
            Configuration configuration = new Configuration.Builder(this)
                    .setDatabaseName(getDatabaseName())
                    .setDatabaseVersion(getDatabaseVersion()).create();
            ActiveAndroid.initialize(configuration);
        }
    }

    protected boolean needDatabase() {
        return true;
    }

    @NonNull
    protected String getDatabaseName() {
        // For example, a projectName of "lab" yields "lab.database.db", and a null name yields
        // "null.database.db".
        return projectName + ".database.db";
    }

    protected abstract int getDatabaseVersion();

    private void createPhotoCacheDirectory() {
        // This folder lives under the app cache dir, while temp_files lives under the files dir;
        // mkdirs runs only when the folder is absent.
        photoCacheDirectory = new File(getCacheDir(), "photo_cache");
        photoCacheDirectory.deleteOnExit();
        if (!photoCacheDirectory.exists()) {
            photoCacheDirectory.mkdirs();
        }
    }

    private void createCacheDirectory() {
        cacheDirectory = new File(getApplicationContext().getFilesDir(), "temp_files");
        if (!cacheDirectory.exists())
            cacheDirectory.mkdirs();
    }

    public static File getCacheDirectory() {
        return cacheDirectory;
    }
    public static File getPhotoCacheDirectory() {
        return photoCacheDirectory;
    }
}
