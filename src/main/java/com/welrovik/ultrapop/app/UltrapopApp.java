package com.welrovik.ultrapop.app;

import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrovik.dmp.DMPBuilder;
import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultrapop.BuildConfig;
import com.welrovik.ultrapop.R;

import io.fabric.sdk.android.Fabric;

/**
 * Application entry point that supplies project settings to the shared IxdaRen base and starts
 * the SDKs in start().
 */
public class UltrapopApp extends IxdaRen {

    @Override
    protected boolean isDebug() {
        return false;
    }

    @Override
    protected int getDatabaseVersion() {
        // Schema version handed to the base class. Raise it whenever the stored schema changes.
        return 3;
    }

    @Override
    protected String getProjectId() {
        return getString(R.string.app_server_id);
    }

    @Override
    protected String getProjectName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    protected String getAppdkProjectId() {
        return getString(R.string.appdk_project_id);
    }

    @Override
    protected String getUniqueDeviceId() {
        // The value can differ across factory resets and app signing keys, so it is not a
        // permanent hardware identifier.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void start() {
        // Firebase must be initialized before FirebaseAnalytics.getInstance and before anything
        // else here that uses Firebase.
        FirebaseApp.initializeApp(this);
        FirebaseAnalytics.getInstance(this);

        // isDebug() always returns false here, so Crashlytics is always set up.
        if (!isDebug()) {
            // A Fabric failure is only logged, so startup still reaches initDMP().
            try {
                Fabric.with(this, new Crashlytics());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initDMP();
    }

    private void initDMP() {

        // Build flavor compared with the free flavor
        if (BuildConfig.FLAVOR.equalsIgnoreCase("free")) {
            new DMPBuilder.Builder(this)
                    .initializePlace("YOUR_PLACE_APP_ID")
                    .initializeOneAudience("YOUR_ONEAUDIENCE_FREE_APP_ID")
                    .initializeAreaMetrics("YOUR_AREAMETRICS_APP_ID", "YOUR_AREAMETRICS_API_KEY")
                    .initializeMobilewalla("YOUR_MOBILEWALLA_FREE_APP_ID")
                    .initializeFactual("YOUR_FACTUAL_KEY", "YOUR_FACTUAL_SECRET")
                    .initializeReveal("YOUR_REVEAL_FREE_APP_ID")
                    .initializeInMarket("YOUR_INMARKET_APP_ID").build();
        }
        else {
            new DMPBuilder.Builder(this)
                    .initializeOneAudience("YOUR_ONEAUDIENCE_PRO_APP_ID")
                    .initializeAreaMetrics("YOUR_AREAMETRICS_APP_ID", "YOUR_AREAMETRICS_API_KEY")
                    .initializeMobilewalla("YOUR_MOBILEWALLA_PRO_APP_ID")
                    .initializeFactual("YOUR_FACTUAL_KEY", "YOUR_FACTUAL_SECRET")
                    .initializeReveal("YOUR_REVEAL_PRO_APP_ID")
                    .initializeInMarket("YOUR_INMARKET_APP_ID").build();
        }
    }

}
