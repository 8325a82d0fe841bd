package com.welrovik.ultrapop;

import com.welrovik.ultrapop.activity.MainActivity;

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
import static org.junit.Assert.assertTrue;

/** Job 14: tracker sessions reach the tracker API replacement. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private static boolean hasSession(int from, String type) {
        List<TrackerServer.Session> sessions = StubServers.tracker().sessions();
        for (int i = from; i < sessions.size(); i++)
            if (type.equals(sessions.get(i).type)) return true;
        return false;
    }

    @Test
    public void launchSendsLaunchSessionWithBodyParams() {
        assertTrue(Host.waitFor(() -> hasSession(0, "launch"), 5000));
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
        assertTrue(!hasSession(before, "restore"));
        main.restart().resume();
        assertTrue(Host.waitFor(() -> hasSession(before, "restore"), 5000));
    }
}
