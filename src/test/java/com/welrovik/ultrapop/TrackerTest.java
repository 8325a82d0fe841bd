/*
 * Checks under Robolectric the sessions the app sends to the stub tracker server. These are a
 * launch session at start, a restore session when the activity paused last resumes again, what
 * trackResumeAppEvent switches off, and how the kept Appdk token decides whether reopening with no
 * activity left sends a session. The server's session list grows across tests, so every check
 * counts from a size taken before the step. Sessions go out in the background, so
 * settledSessionCount waits until the count stops changing. Tests that turn off resume tracking or
 * clear the token put them back in finally.
 */
package com.welrovik.ultrapop;

import android.preference.PreferenceManager;

import com.welrovik.appdk.core.Appdk;
import com.welrovik.appdk.core.AppdkApplication;
import com.welrovik.appdk.core.models.AppdkToken;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubserver.StubServers;
import stubserver.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 14: tracker sessions reach the tracker API replacement. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Looks only at sessions from index from onward, so sessions recorded before the step don't
     * count.
     */
    private static boolean hasSession(int from, String type) {
        List<TrackerServer.Session> sessions = StubServers.tracker().sessions();
        for (int i = from; i < sessions.size(); i++)
            if (type.equals(sessions.get(i).type)) return true;
        return false;
    }

    @Test
    public void launchSendsLaunchSessionWithBodyParams() {
        assertTrue(Host.waitFor(() -> hasSession(0, "launch"), 5000));
        // Reads session 0, so this check relies on launch being the first session the server
        // recorded.
        TrackerServer.Session launch = StubServers.tracker().sessions().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.appdk_project_id),
                launch.params.get("application_id"));
        assertEquals("5e1f0a7c9d3b2468", launch.params.get("appdk_advertiser_id"));
    }

    @Test
    public void returningToTheSameActivitySendsRestore() {
        Host.prepareDevice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        int before = StubServers.tracker().sessions().size();
        main.pause().stop();
        // Pausing and stopping alone must not send a restore; only the resume after the restart
        // does.
        assertTrue(!hasSession(before, "restore"));
        main.restart().resume();
        assertTrue(Host.waitFor(() -> hasSession(before, "restore"), 5000));
    }

    private static int sessionCount() {
        return StubServers.tracker().sessions().size();
    }

    /** The session count once nothing has arrived for a second (sessions are sent in the background). */
    private static int settledSessionCount() {
        int count;
        // Rereads the count after each 1 s wait until two reads match. For example, 5 then 5
        // returns 5; 5 then 6 repeats the loop.
        do {
            count = sessionCount();
            Host.waitFor(() -> false, 1000);
        } while (sessionCount() != count);
        return count;
    }

    private static AppdkApplication app() {
        return (AppdkApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void aResumeIsARestoreOnlyForTheActivityLastPausedAndOnlyWhileResumesAreTracked() {
        Host.prepareDevice();
        // Marks the permissions request as already shown before the splash is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs.shown.permissions.request", true).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        int before = settledSessionCount();
        try {
            // The splash hands over to home: another activity resumes after the one paused.
            splash.pause();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            splash.stop().destroy();
            // The app turned resume tracking off: returning to the same activity is no session.
            app().trackResumeAppEvent(false);
            main.pause().stop().restart().resume();
            app().trackResumeAppEvent(true);
            // Tracked again: the one session expected.
            main.pause().stop().restart().resume();
            assertTrue(Host.waitFor(() -> sessionCount() > before, 5000));
            // Across the three steps exactly one session arrives, and it is the restore from the
            // step taken while tracking was on.
            assertEquals(before + 1, settledSessionCount());
            assertEquals("restore", StubServers.tracker().sessions().get(before).type);
        } finally {
            app().trackResumeAppEvent(true);
        }
    }

    @Test
    public void theTokenTheTrackerAnswersIsKeptAndRestartsSessionsWhenTheAppReturnsWithNoActivityLeft() {
        // The token is set only once the tracker has answered, so the test waits for it first.
        assertTrue(Host.waitFor(() -> Appdk.INSTANCE.getAppdkToken() != null, 5000));
        assertNotNull(Appdk.INSTANCE.getAppdkToken().getToken());
        Host.prepareDevice();
        // Resumes untracked here, so only the activity-creation rule sends sessions.
        app().trackResumeAppEvent(false);
        AppdkToken token = Appdk.INSTANCE.getAppdkToken();
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            int before = settledSessionCount();
            // The user backs out of the app and opens it again: with a token kept, a session is sent.
            main.pause().stop().destroy();
            main = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Host.waitFor(() -> sessionCount() > before, 5000));
            assertEquals(before + 1, settledSessionCount());
            // The session sent on reopening brings a new token object that holds the same token
            // string.
            assertTrue(Host.waitFor(() -> Appdk.INSTANCE.getAppdkToken() != token, 5000));
            assertEquals(token.getToken(), Appdk.INSTANCE.getAppdkToken().getToken());

            // No token (the tracker never answered): opening the app again sends nothing.
            main.pause().stop().destroy();
            // Clearing the token reproduces a tracker that never answered; after that, opening
            // MainActivity again must send nothing within 2 s.
            Appdk.INSTANCE.setAppdkToken(null);
            int quiet = settledSessionCount();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertFalse(Host.waitFor(() -> sessionCount() > quiet, 2000));
        } finally {
            Appdk.INSTANCE.setAppdkToken(token);
            app().trackResumeAppEvent(true);
        }
    }
}
