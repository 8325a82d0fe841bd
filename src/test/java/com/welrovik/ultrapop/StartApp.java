package com.welrovik.ultrapop;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app in its host, Robolectric. It launches the manifest's launcher
 * activity, answers what the system would (permission requests granted, an OpenGL ES 2.0 device, the bound
 * service, the replacement servers of stubs/), follows each activity the app starts, and saves a PNG of each
 * screen that comes up under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepareDevice();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        int screen = 1;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Host.waitFor(() -> false, 1500);
            Host.screenshot(activity, String.format("%02d-%s", screen++, type.getSimpleName()));
            if (Host.grantRequestedPermissions(activity)) {
                Host.waitFor(() -> false, 500);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
