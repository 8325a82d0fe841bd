package com.welrovik.ultrapop;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubserver.StubServers;

/**
 * The host's part before the application is created: the replacement servers of stubs/ run and the app's
 * addresses point at them, and the device has an Android id, as every phone has.
 */
public class HostPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        StubServers.start();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5e1f0a7c9d3b2468");
    }
}
