/*
 * Tests the Unsplash screen opened from home and the ServiceHelper feed fetch behind it, against
 * the stub Unsplash server. Frames are paused before each test and moved by Host.waitFrames, so
 * the endless spinner cannot keep the looper busy. Tests of the 10 s retry route RxJava's
 * computation scheduler to a TestScheduler and move its clock by hand. After each test the
 * scheduler hook is reset and the stub is restarted if it no longer accepts connections, so a test
 * that stopped it leaves a working feed for the next one.
 */
package com.welrovik.ultrapop;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.fragment.MainFragment;
import com.welrovik.ultrapop.fragment.PreviewFragment;
import com.welrovik.ultrapop.fragment.UnsplashFragment;
import com.welrovik.ultrapop.service.ServiceHelper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 11: the Unsplash screen (feed grid, tap -> download -> crop screen) and the feed parsing it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UnsplashTest {

    /**
     * File names of the feed's images in feed order; the list size is also the expected item
     * count.
     */
    private static final List<String> FEED_IMAGES = Arrays.asList("coast.jpg", "desert.jpg", "forest.jpg", "night.jpg");

    /**
     * The loading spinner animates without end, and Robolectric runs every frame at once when idling: frames here
     * are paused and advanced one at a time by Host.waitFrames.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void feedBackUp() throws Exception {
        // Passing null restores RxJava's default computation scheduler, so a TestScheduler set by
        // one test does not leak into the next.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        if (!feedAnswers())
            StubServers.unsplash().start(StubServers.unsplash().port());
    }

    private static boolean feedAnswers() {
        // A connection that opens means the stub is listening; any exception counts as the feed
        // being down.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", StubServers.unsplash().port())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static MainActivity openUnsplash() {
        Host.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so this just advances frames for 200 ms to let the home
        // screen settle before the tap.
        Host.waitFrames(() -> false, 200);
        activity.findViewById(R.id.unsplash).performClick();
        assertTrue(Host.waitFrames(() -> current(activity) instanceof UnsplashFragment, 5000));
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static int items(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Reads 0 while the list has no adapter yet.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String imageUrl(String name) {
        return StubServers.unsplash().url() + "/images/" + name;
    }

    @Test
    public void unsplashShowsTheFeedImagesAndATapOpensTheCropScreenWithThatImage() throws Exception {
        MainActivity activity = openUnsplash();
        RecyclerView list = activity.findViewById(R.id.list);
        // Waits for both the adapter count and the laid-out children, so all four rows are bound
        // before their images are checked.
        assertTrue(Host.waitFrames(() -> items(activity) == FEED_IMAGES.size() && list.getChildCount() == FEED_IMAGES.size(), 15000));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(Host.waitFrames(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (((ImageView) list.getChildAt(i).findViewById(R.id.unsplash_image)).getDrawable() == null) return false;
            return true;
        }, 10000));

        // The third row shows forest.jpg, the third image in feed order, which is the file its
        // downloaded bytes are compared against.
        list.getChildAt(2).performClick();
        assertTrue(Host.waitFrames(() -> current(activity) instanceof PreviewFragment, 15000));
        Fragment preview = current(activity);
        assertEquals(Constants.ContentSources.PATH.ordinal(), preview.getArguments().getInt("bundle.source.content"));
        File image = new File(preview.getArguments().getString("bundle.image.path"));
        // The image is downloaded into the activity's cache directory, and its path is passed to
        // the crop screen with the PATH content source.
        assertEquals(activity.getCacheDir(), image.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/unsplash/forest.jpg").toPath()),
                Files.readAllBytes(image.toPath()));
    }

    @Test
    public void feedDownKeepsLoadingAndRetriesUntilTheFeedIsBackAndAFailedDownloadShowsTheMessage() throws Exception {
        TestScheduler clock = new TestScheduler();
        // With the computation scheduler replaced, the screen's 10 s retry delays pass only when
        // advanceTimeBy moves the clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        int port = StubServers.unsplash().port();
        StubServers.unsplash().stop();

        MainActivity activity = openUnsplash();
        // Each round gives the request 500 ms of frames to fail and then moves the clock past one
        // 10 s retry; that is three failed attempts in all.
        for (int round = 0; round < 3; round++) {
            Host.waitFrames(() -> false, 500);
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
        }
        assertEquals(0, items(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());

        StubServers.unsplash().start(port);
        assertTrue(Host.waitFrames(() -> {
            // Each check moves the clock another 10 s, so retries keep running until one reaches
            // the restarted feed.
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
            return items(activity) == FEED_IMAGES.size();
        }, 15000));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Stopping the feed after the list has loaded makes the download started by a tap fail,
        // which shows the message and keeps the Unsplash screen.
        StubServers.unsplash().stop();
        RecyclerView list = activity.findViewById(R.id.list);
        assertTrue(Host.waitFrames(() -> list.getChildCount() > 0, 5000));
        list.getChildAt(0).performClick();
        assertTrue(Host.waitFrames(() -> snackbarText(activity) != null, 15000));
        assertEquals("Oops, something went wrong", snackbarText(activity));
        assertTrue(current(activity) instanceof UnsplashFragment);
    }

    private static String snackbarText(MainActivity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void feedParsingGivesEachItemsImageAddressWithoutItsQueryInFeedOrderAndKeepsIt() throws Exception {
        ServiceHelper service = Host.prepareDevice();
        List<String> expected = new ArrayList<>();
        for (String name : FEED_IMAGES) expected.add(imageUrl(name));

        List<List<String>> got = new ArrayList<>();
        service.getUnsplashUrls().subscribe(got::add);
        assertTrue(Host.waitFrames(() -> !got.isEmpty(), 15000));
        assertEquals(expected, got.get(0));

        // Fetched once: a later call replays the kept list, even with the feed gone.
        StubServers.unsplash().stop();
        // Returning the same Flowable instance shows the fetched list is kept; blockingFirst then
        // replays it even though the feed is stopped.
        assertSame(service.getUnsplashUrls(), service.getUnsplashUrls());
        List<String> again = service.getUnsplashUrls().blockingFirst();
        assertEquals(expected, again);

        // A failed fetch is not kept: the call after it fetches again.
        ServiceHelper fresh = Robolectric.buildService(ServiceHelper.class).create().get();
        List<Throwable> errors = new ArrayList<>();
        io.reactivex.Flowable<List<String>> failed = fresh.getUnsplashUrls();
        failed.subscribe(got::add, errors::add);
        // The failed fetch is delivered to onNext as an empty list, and the error callback is
        // never called.
        assertTrue(Host.waitFrames(() -> got.size() == 2, 15000)); // an empty list, not an error
        assertEquals(new ArrayList<String>(), got.get(1));
        assertTrue(errors.isEmpty());
        StubServers.unsplash().start(StubServers.unsplash().port());
        io.reactivex.Flowable<List<String>> retried = fresh.getUnsplashUrls();
        // A different Flowable after the failure shows the failed result was not kept, so this
        // call fetches again from the restarted feed.
        assertTrue(retried != failed);
        List<List<String>> later = new ArrayList<>();
        retried.subscribe(later::add);
        assertTrue(Host.waitFrames(() -> !later.isEmpty(), 15000));
        assertEquals(expected, later.get(0));
    }

    @Test
    public void leavingTheScreenWhileTheFeedIsDownEndsItsRetries() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        int port = StubServers.unsplash().port();
        StubServers.unsplash().stop();
        MainActivity activity = openUnsplash();
        Host.waitFrames(() -> false, 500);
        // Leaving the screen while a retry is pending must cancel it.
        activity.onBackPressed();
        assertTrue(Host.waitFrames(() -> current(activity) instanceof MainFragment, 5000));

        // The feed's address counts the requests that still come.
        AtomicInteger requests = new AtomicInteger();
        try (ServerSocket feed = new ServerSocket()) {
            // Reusing the address lets a plain socket bind the feed's port right after the stub
            // released it.
            feed.setReuseAddress(true);
            feed.bind(new InetSocketAddress("127.0.0.1", port));
            // The daemon thread accepts and closes each connection, counting it. It returns once
            // accept throws, which happens when the try block closes the socket.
            Thread counter = new Thread(() -> {
                while (true) {
                    try (Socket request = feed.accept()) {
                        requests.incrementAndGet();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            counter.setDaemon(true);
            counter.start();
            // Three rounds move the clock 30 s with frames in between, enough for any retry still
            // scheduled to connect.
            for (int round = 0; round < 3; round++) {
                clock.advanceTimeBy(10, TimeUnit.SECONDS);
                Host.waitFrames(() -> false, 500);
            }
        }
        assertEquals(0, requests.get());
    }
}
