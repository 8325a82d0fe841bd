/*
 * Chooses at splash start whether to request storage and location permissions before opening
 * MainActivity: the first launch asks and waits for an answer, and later launches go straight on.
 */
package com.welrovik.ultrapop.activity;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.welrovik.ultralabtools.activity.BaseAbstractSplashActivity;
import com.welrovik.ultralabtools.utils.PermissionsHelper;

public class SplashActivity extends BaseAbstractSplashActivity {

    @Override
    protected void start() {
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs.shown.permissions.request", false)){
            PermissionsHelper helper = new PermissionsHelper(this);
            // MainActivity opens and the splash finishes only when the request observable emits.
            helper.requestPermission(PERMISSIONS_STORAGE[0],
                    PERMISSIONS_STORAGE[1],
                    PERMISSIONS_LOCATION[0],
                    PERMISSIONS_LOCATION[1])
                    .subscribe(b -> {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        SplashActivity.this.finish();
                    });
            // The flag is written as soon as the request starts, not after the answer, so this
            // code path asks at most once.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("prefs.shown.permissions.request", true)
                    .apply();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
