/*
 * Robolectric tests of app start-up. One test checks what the application has set up by the time a
 * test runs: the static names, the database file and the cache folders. The other two build the
 * splash activity twice. The first time the permissions flag is unset, and the splash must request
 * permissions and then open the main activity. The second time the flag is already stored, and the
 * splash must go straight to the main activity.
 */
package com.welrovik.ultrapop;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the application start and the splash's two branches. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFillsStaticsOpensDatabaseAndCreatesCacheFolders() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.app_name), IxdaRen.projectName);
        assertEquals(app.getString(R.string.app_server_id), IxdaRen.projectId);
        assertFalse(IxdaRen.isDebug);
        // The database file is named after projectName, so changing app_name changes which file is
        // expected.
        assertTrue(app.getDatabasePath(IxdaRen.projectName + ".database.db").exists());
        // The cache directory is expected at files/temp_files, and the photo cache is expected to
        // exist as a folder as well.
        assertEquals(new File(app.getFilesDir(), "temp_files"), IxdaRen.getCacheDirectory());
        assertTrue(IxdaRen.getCacheDirectory().isDirectory());
        assertTrue(IxdaRen.getPhotoCacheDirectory().isDirectory());
    }

    @Test
    public void firstLaunchRequestsPermissionsThenOpensHome() {
        Host.prepareDevice();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is expected to store that the request was shown before it starts the
        // permission request activity.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash.get())
                .getBoolean("prefs.shown.permissions.request", false));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash.get()).peekNextStartedActivity().getAction());
        assertTrue(Host.grantRequestedPermissions(splash.get()));
        // The next activity is read only after the splash is finishing, waiting at most 2000 ms
        // for that.
        Host.waitFor(() -> splash.get().isFinishing(), 2000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightHome() {
        // commit() writes the flag synchronously, so the splash built on the next line already
        // sees it set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs.shown.permissions.request", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(Host.grantRequestedPermissions(splash));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // With the flag set, the main activity must be the first activity started and the splash
        // must already be finishing.
        assertTrue(splash.isFinishing());
    }
}
