/*
 * Starts the Appdk singleton from attachBaseContext, right after the base context is attached, and
 * forwards the resume-tracking switch to it.
 */
package com.welrovik.appdk.core;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class AppdkApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Appdk.INSTANCE.start(this);
    }

    public void trackResumeAppEvent(boolean trackResumed) {
        Appdk.INSTANCE.trackResumeAppEvent(trackResumed);
    }
}
