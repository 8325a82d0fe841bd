/*
 * Builds screens from intents and checks that each stays open, exercises BaseAdapter with a header
 * and a long press, reverts the edit screen through three kinds of history state, and closes the
 * feed screen while its server is down. The tests share process-wide state: Host.prepareDevice
 * sets up the filter service, HistoryManager is a singleton cleared before each use, StubServers
 * are shared servers, and the Rx computation scheduler handler is swapped and then restored. Two
 * tests pause ShadowChoreographer, so their frames advance only through Host.waitFrames.
 */
package com.welrovik.ultrapop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.basecomponents.adapters.BaseAdapter;
import com.welrovik.ultralabtools.models.HistoryData;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultrapop.activity.EditActivity;
import com.welrovik.ultrapop.activity.PreviewActivity;
import com.welrovik.ultrapop.activity.ShareActivity;
import com.welrovik.ultrapop.activity.StoreActivity;
import com.welrovik.ultrapop.activity.StoreInActivity;
import com.welrovik.ultrapop.activity.UnsplashActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 15: each screen of the other version opens when started with the extras its code reads. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {

    @Test
    public void eachScreenOpensWithItsExtras() throws Exception {
        // The screens bind the filter service and need OpenGL ES 2.0, so the device is prepared
        // before any activity is built.
        Host.prepareDevice();
        // A real 64x48 JPEG in the cache directory gives every screen that reads
        // "bundle.image.path" or a file Uri a photo it can decode.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent[] intents = {
                new Intent().putExtra("bundle.image.path", photo.getPath()).setClass(RuntimeEnvironment.getApplication(), EditActivity.class),
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)).putExtra("bundle.source.content",
                        Constants.ContentSources.PATH.ordinal()).setClass(RuntimeEnvironment.getApplication(), PreviewActivity.class),
                new Intent().putExtra("bundle.image.path", photo.getPath()).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class),
                new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class),
                new Intent(RuntimeEnvironment.getApplication(), StoreInActivity.class)
                        .putExtra("bundle.force.product.id", "UP_PRO_FL_PFL_01"),
                new Intent(RuntimeEnvironment.getApplication(), UnsplashActivity.class),
        };
        for (Intent intent : intents) {
            // The activity type is read back from the intent's own component, so each built
            // activity always matches the intent it receives.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The condition is never true, so this runs the main looper for the full 300 ms and
            // lets background loading finish before the checks.
            Host.waitFor(() -> false, 300);
            assertNotNull(type.getSimpleName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
            // A screen that rejects its extras could call finish(), so a missing content view
            // alone would not catch that case.
            assertFalse(type.getSimpleName() + " finished", activity.isFinishing());
        }
    }

    /** With a header, getItem and add(item, position) take list indexes, also once getFilter has made the filter. */
    @Test
    public void baseAdapterWithHeaderUsesListIndexes() {
        BaseAdapter<String> adapter = adapterOf("a", "b", "c");
        // With a header set, getItem(0) still returns "a", which shows that indexes count list
        // items and not adapter rows.
        adapter.setHeader(new View(RuntimeEnvironment.getApplication()));
        assertEquals("a", adapter.getItem(0));
        assertEquals("c", adapter.getItem(2));
        // Calling getFilter creates the filter before the inserts, so the next adds run with the
        // filter present.
        adapter.getFilter(); // no pattern applied yet
        adapter.add("d", 3);
        // Traced with list indexes: adding "d" at 3 gives a,b,c,d; then adding "x" at 1 gives
        // a,x,b,c,d, the expected list.
        adapter.add("x", 1);
        // The inserts are polled rather than read at once, so the check holds even if add posts
        // its change.
        assertTrue(Host.waitFor(() -> adapter.getAll().size() == 5, 2000));
        assertEquals(Arrays.asList("a", "x", "b", "c", "d"), adapter.getAll());
    }

    /** A long press on an item calls the long-click handler and not the click handler too. */
    @Test
    public void baseAdapterLongPressIsNoClick() {
        BaseAdapter<String> adapter = adapterOf("a");
        List<String> calls = new ArrayList<>();
        adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener<String>() {
            public void onItemClicked(String item, int position, View v) { calls.add("click " + item); }
            public void onItemLongClicked(String item, int position, View v) { calls.add("long " + item); }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out its first row, so getChildAt(0) returns a bound
        // item.
        ShadowLooper.idleMainLooper();
        View item = list.getChildAt(0);
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moving the clock 2 s between DOWN and UP lets the long-press callback fire before the
        // finger lifts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        item.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        // The single "long a" entry shows that the UP after a long press does not also count as a
        // click.
        assertEquals(Arrays.asList("long a"), calls);
    }

    /** A BaseAdapter of strings over the crop-mode item layout: no screen of the app subclasses it. */
    private static BaseAdapter<String> adapterOf(String... items) {
        // The holder's hold does nothing, so only BaseAdapter's own click and long-press wiring is
        // tested.
        return new BaseAdapter<String>(new ArrayList<>(Arrays.asList(items)), R.layout.item_crop_mode,
                RuntimeEnvironment.getApplication()) {
            @Override
            protected BaseRecycleViewHolder<String> createViewHolder(View itemView) {
                return new BaseRecycleViewHolder<String>(itemView) {
                    @Override
                    public void hold(String item, int position) {
                    }
                };
            }
        };
    }

    /**
     * A revert on the edit screen keeps the state it returns to, and hides its progress also when that state gives
     * no bitmap or reading it throws.
     */
    @Test
    public void editRevertKeepsTheStateItReturnsToAndAlwaysHidesItsProgress() throws Exception {
        // With frames paused, the edit screen's endless spinner cannot block an idle, and
        // waitFrames moves time one frame per round.
        ShadowChoreographer.setPaused(true);
        Host.prepareDevice();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "revert.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Both holders wrap the same bitmap; freeing one gives a state whose bitmap is gone, next
        // to a live one and a null one.
        JniBitmapHolder kept = new JniBitmapHolder(bitmap), freed = new JniBitmapHolder(bitmap);
        freed.freeBitmap();
        for (JniBitmapHolder before : new JniBitmapHolder[]{kept, freed, null}) {
            HistoryManager<HistoryData> history = HistoryManager.getInstance();
            history.clearHistory();
            history.addToHistory(new HistoryData(new JniBitmapHolder(bitmap)));
            // The middle entry is the state a revert returns to, because the top entry pushed next
            // is the one the revert removes.
            history.addToHistory(new HistoryData(before));
            history.addToHistory(new HistoryData(new JniBitmapHolder(bitmap)));
            EditActivity activity = Robolectric.buildActivity(EditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    EditActivity.class).putExtra("bundle.image.path", photo.getPath())).setup().get();
            // The dialog shown while the photo loads must close before revert is pressed, or the
            // next checks would see that dialog.
            assertTrue(Host.waitFrames(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
            activity.findViewById(R.id.revert).performClick();
            // Revert shows its progress dialog at once, and it must close again for each of the
            // three states.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(Host.waitFrames(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
        }
        // The kept holder still has its bitmap after the loop, so revert does not free the state
        // it goes back to.
        assertNotNull(kept.getBitmap());
    }

    /** The feed screen closed while the feed is down fetches no more: a retry due after it fills nothing. */
    @Test
    public void unsplashScreenClosedWhileTheFeedIsDownStopsRetrying() throws Exception {
        ShadowChoreographer.setPaused(true);
        TestScheduler clock = new TestScheduler();
        // Retry delays on the computation scheduler now pass only when the test advances this
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        int port = StubServers.unsplash().port();
        // The port is saved so the server can come back at the same address after the feed screen
        // has first failed.
        StubServers.unsplash().stop();
        try {
            Host.prepareDevice();
            ActivityController<UnsplashActivity> controller = Robolectric.buildActivity(UnsplashActivity.class).setup();
            RecyclerView list = controller.get().findViewById(R.id.list);
            Host.waitFrames(() -> false, 1000);
            controller.pause().stop().destroy();
            // With the server running again, any retry still scheduled after destroy would succeed
            // and fill the list.
            StubServers.unsplash().start(port);
            for (int round = 0; round < 3; round++) {
                // Three rounds of 10 s give 30 s of scheduler time, with frames run after each
                // step so due work can reach the list.
                clock.advanceTimeBy(10, TimeUnit.SECONDS);
                Host.waitFrames(() -> false, 1000);
            }
            // The list is looked up before destroy, so its adapter still shows whether any late
            // response filled it.
            assertEquals(0, list.getAdapter().getItemCount());
        } finally {
            // The default scheduler handler and a running feed server on the same port are
            // restored for later tests, even when the test fails.
            RxJavaPlugins.setComputationSchedulerHandler(null);
            StubServers.unsplash().stop();
            StubServers.unsplash().start(port);
        }
    }
}
