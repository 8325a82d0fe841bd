package com.welrovik.ultrapop;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.geofence.utils.StringUtil;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.HistoryData;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.views.FilteredView;
import com.welrovik.ultralabtools.views.IndicatorScrollView;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.model.PresetCurveModel;
import com.welrovik.ultrapop.model.PresetCurvePack;
import com.welrovik.ultrapop.service.ServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the library classes carry, as their callers use them: undo history, database round trip, service queue. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private static HistoryData state(int color) {
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        HistoryData data = new HistoryData(new JniBitmapHolder(photo));
        // The edit screen recycles its old photo once the history holds it.
        photo.recycle();
        return data;
    }

    private static int color(HistoryData data) {
        return data.getInput().getBitmap().getPixel(1, 1);
    }

    /** EditFragment: the opening photo is the base entry (count -1 -> 0), each apply pushes, revert steps back. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void undoHistoryStepsBackOneApplyAtATimeAndKeepsTheOpeningPhoto() {
        HistoryManager<HistoryData> history = HistoryManager.getInstance();
        history.clearHistory();
        assertEquals(HistoryManager.EMPTY_HISTORY, history.getHistoryCount());
        assertNull(history.revert());

        history.addToHistory(state(Color.RED));
        assertEquals(0, history.getHistoryCount());
        history.addToHistory(state(Color.GREEN));
        history.addToHistory(state(Color.BLUE));
        assertEquals(2, history.getHistoryCount());
        assertEquals(Color.BLUE, color(history.last()));

        assertEquals(Color.GREEN, color(history.revert()));
        assertEquals(1, history.getHistoryCount());
        assertEquals(Color.RED, color(history.revert()));
        assertEquals(0, history.getHistoryCount());
        // Reverting past the opening photo keeps giving it back.
        assertEquals(Color.RED, color(history.revert()));
        assertEquals(0, history.getHistoryCount());

        // A new apply after reverting stacks on the opening photo.
        history.addToHistory(state(Color.YELLOW));
        assertEquals(Color.RED, color(history.revert()));
        history.clearHistory();
    }

    /** EditFragment.savePreset saves a preset into "MY PRESETS"; ServiceHelper.getPresets reads it back on the next visit. */
    @Test
    public void savedPresetCurvesComeBackFromTheDatabaseWithTheirPoints() {
        PresetCurvePack pack = new PresetCurvePack();
        pack.setFromAssets(false);
        pack.setPackName("MY PRESETS");
        pack.setPackPrice(AbstractPackModel.PackPrice.FREE);
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        pack.save();

        PresetCurveModel preset = new PresetCurveModel();
        preset.setPackName("MY PRESETS");
        preset.setFromAssets(false);
        preset.setName("MY PRESET 1");
        preset.setPackModel(pack);
        pack.addPreset(preset);
        List<PointF> red = Arrays.asList(new PointF(0f, 0.1f), new PointF(0.25f, 0.6f), new PointF(1f, 0.95f));
        List<PointF> green = Arrays.asList(new PointF(0f, 0f), new PointF(1f, 1f));
        List<PointF> blue = Arrays.asList(new PointF(0f, 0.3f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.2f), new PointF(1f, 0.7f));
        preset.setRedPoints(red);
        preset.setGreenPoints(green);
        preset.setBluePoints(blue);
        preset.save();
        pack.save();

        List<PresetCurvePack> packs = new ServiceHelper().getPresets().blockingFirst();
        assertEquals(1, packs.size());
        PresetCurvePack loaded = packs.get(0);
        assertEquals("MY PRESETS", loaded.getPackName());
        assertEquals(AbstractPackModel.PackState.INSTALLED, loaded.getPackState());
        List<PresetCurveModel> presets = loaded.getPresets();
        assertEquals(1, presets.size());
        PresetCurveModel back = presets.get(0);
        assertEquals("MY PRESET 1", back.getName());
        assertEquals(red, back.getRedPoints());
        assertEquals(green, back.getGreenPoints());
        assertEquals(blue, back.getBluePoints());
    }

    /** Work handed to requestService before the filter service connects runs once, in order, when it connects. */
    @Test
    public void requestersQueuedBeforeTheServiceConnectsRunOnceInOrderThenNewOnesRunAtOnce() {
        ServiceHelper service = Host.prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        List<String> calls = new ArrayList<>();
        List<Object> services = new ArrayList<>();
        activity.requestService(new BaseAbstractService.Requester<ServiceHelper>() {
            @Override
            public void requestService(ServiceHelper s) {
                calls.add("first");
                services.add(s);
                // Queued while the queue drains: served in the same pass.
                activity.requestService(new BaseAbstractService.Requester<ServiceHelper>() {
                    @Override
                    public void requestService(ServiceHelper s) {
                        calls.add("during");
                        services.add(s);
                    }
                });
            }
        });
        activity.requestService(new BaseAbstractService.Requester<ServiceHelper>() {
            @Override
            public void requestService(ServiceHelper s) {
                calls.add("second");
                services.add(s);
            }
        });
        assertTrue(calls.isEmpty());

        controller.resume();
        assertTrue(Host.waitFor(activity::isServiceConnected, 5000));
        assertEquals(Arrays.asList("first", "second", "during"), calls);

        activity.requestService(new BaseAbstractService.Requester<ServiceHelper>() {
            @Override
            public void requestService(ServiceHelper s) {
                calls.add("connected");
                services.add(s);
            }
        });
        assertEquals(Arrays.asList("first", "second", "during", "connected"), calls);
        for (Object s : services) assertSame(service, s);

        // Leaving and coming back does not bind again nor replay the queue.
        controller.pause().stop().restart().resume();
        Host.waitFor(() -> false, 300);
        assertEquals(4, calls.size());
    }

    /** A chain location written to a Parcel comes back whole through CREATOR. */
    @Test
    public void chainLocationComesBackWholeFromAParcel() {
        CP_Location location = new CP_Location();
        location.id = 42L;
        location.name = "Corner Store";
        location.latitude = 40.7128;
        location.longitude = -74.006;
        location.radius = 150;
        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CP_Location back = CP_Location.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(42L, back.id);
        assertEquals("Corner Store", back.name);
        assertEquals(40.7128, back.latitude, 0);
        assertEquals(-74.006, back.longitude, 0);
        assertEquals(150, back.radius);
    }

    /** A point's distance to itself is 0, also where rounding lifts the cosine sum just above 1. */
    @Test
    public void distanceFromAPointToItselfIsZero() {
        assertEquals(0, InternalStorageUtility.distance(23.81, 90.41, 23.81, 90.41), 0.001);
        // One degree of arc is about 111,190 m.
        assertEquals(111190, InternalStorageUtility.distance(0, 0, 1, 0), 10);
    }

    /** StringUtil.read keeps the multi-byte characters that straddle its 4096-byte reads. */
    @Test
    public void readKeepsCharactersSplitBetweenReads() throws Exception {
        StringBuilder text = new StringBuilder("a");
        for (int i = 0; i < 3000; i++) text.append("\u00e9");
        assertEquals(text.toString(), StringUtil.read(new ByteArrayInputStream(text.toString().getBytes())));
    }

    /** The activity lets the filter service go when it is destroyed, also after the service went away. */
    @Test
    public void destroyUnbindsTheServiceAlsoAfterItDisconnected() {
        Host.prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(Host.waitFor(activity::isServiceConnected, 5000));
        ServiceConnection connection = shadowOf(activity.getApplication()).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(activity, ServiceHelper.class));
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(connection));
    }

    private static Bitmap drawn(View view) {
        Bitmap out = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    /** A filter passed through a Parcel is the same filter in a hash set. */
    @Test
    public void filterCopiedThroughAParcelIsFoundInAHashSet() {
        FilterModel filter = new FilterModel();
        filter.setFromAssets(true);
        filter.setName("warm");
        filter.setPath("filters/ULTRAPOP/warm.acv");
        filter.setPackName("ULTRAPOP");
        Parcel parcel = Parcel.obtain();
        filter.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FilterModel copy = FilterModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(new HashSet<>(Arrays.asList(filter)).contains(copy));
    }

    /** FilteredView fits a square photo into a portrait view, hands its listener the filtered bitmap, and drops its dots on remove. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filteredViewFitsThePhotoHandsBackTheFilteredBitmapAndClearsItsDots() {
        FilteredView view = new FilteredView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        view.setImageBitmap(photo);
        assertEquals(0, drawn(view).getPixel(50, 20)); // drawn 100x100 in the middle, nothing above it

        AtomicReference<Bitmap> done = new AtomicReference<>();
        view.setImageFilter(new GPUImageFilter(), done::set);
        assertTrue(Host.waitFor(() -> done.get() != null, 5000));
        assertNotSame(photo, done.get());

        view.setImageFilter(new GPUImageFilter());
        view.removeFilter();
        Host.waitFor(() -> false, 300);
        assertEquals(Color.RED, drawn(view).getPixel(50, 100)); // no white dot over the photo
    }

    /** IndicatorScrollView as tall as its content (an upper bound measure) draws its bar along its own bottom. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void indicatorBarSitsOnTheBottomOfAWrappedScrollView() {
        IndicatorScrollView bar = new IndicatorScrollView(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setMinimumWidth(300); // a scroll view measures its content's width unbounded
        bar.addView(child, new FrameLayout.LayoutParams(300, 40));
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        bar.setSelectedView(child);
        EditTest.settle();
        assertEquals(Color.WHITE, drawn(bar).getPixel(100, 36));
    }
}
