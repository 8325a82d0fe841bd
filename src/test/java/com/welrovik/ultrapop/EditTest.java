/*
 * Robolectric tests that drive MainActivity's edit screen as a user would. Helpers open the screen
 * on a 400x300 photo, find list cells by their title, tap views and then run the main looper. The
 * GPU view's private fields are read by reflection to check the filter, image, intensity, hue and
 * crop state it was given. Two tests swap RxJava hooks and reset them in a finally block.
 * ShadowAssetFolders changes how asset folders are listed.
 */
package com.welrovik.ultrapop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.DataModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.adapter.FilterAdapter;
import com.welrovik.ultrapop.app.UltrapopApp;
import com.welrovik.ultrapop.adapter.PreviewFiltersAdapter;
import com.welrovik.ultrapop.fragment.EditFragment;
import com.welrovik.ultrapop.fragment.MainFragment;
import com.welrovik.ultrapop.fragment.PreviewFragment;
import com.welrovik.ultrapop.fragment.ShareFragment;
import com.welrovik.ultrapop.fragment.StoreFragment;
import com.welrovik.ultrapop.fragment.StoreInFragment;
import com.welrovik.ultrapop.model.PresetCurveModel;
import com.welrovik.ultrapop.model.PresetCurvePack;
import com.welrovik.ultrapop.view.ColoredSeekBar;
import com.welrovik.ultrapop.view.CustomSeekBar;
import com.welrovik.ultrapop.view.GpuImageViewWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 and 12: the edit screen on a photo (pack list, filters, strength, overlay modes, colorize, crop shapes,
 * apply and revert, random and saved presets, store, share, back) and the "continue download filters?" prompt.
 * The GPU draws nothing here, so the checks read what the screen hands the GPUImage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * The host's part, for every test (robolectric.properties): a phone lists an asset folder's own entries, sub-folders by their name
     * (list("filters") gives "ULTRAPOP"); Robolectric's asset manager lists the files inside them
     * ("ULTRAPOP/cool.acv"), since the packaged assets carry no folder entries.
     */
    @Implements(value = AssetManager.class, isInAndroidSdk = false)
    public static class ShadowAssetFolders extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            // Takes the older asset manager's listing and cuts each entry at its first slash. For
            // "filters", the entries "ULTRAPOP/cool.acv" and "ULTRAPOP/warm.acv" both become
            // "ULTRAPOP".
            String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
            // A null listing passes through as null rather than becoming an empty array.
            if (names == null) return null;
            // LinkedHashSet keeps each folder name once, in the order it was first seen.
            LinkedHashSet<String> entries = new LinkedHashSet<>();
            for (String name : names) entries.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
            return entries.toArray(new String[0]);
        }
    }

    /**
     * Size of the test photo; the overlay-mode test checks the blend filter's buffer against these
     * same numbers.
     */
    private static final int W = 400, H = 300;

    /** Runs the main looper with the clock moving (animations end), letting background work finish. */
    static boolean settle(BooleanSupplier condition, long millis) {
        // Polls against wall-clock time. Each pass advances the main looper by 50 ms and sleeps 10
        // ms so background threads can post their results. It returns true as soon as the
        // condition holds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports false without a last check.
                return false;
            }
        }
        // One final check catches a condition that became true during the last sleep.
        return condition.getAsBoolean();
    }

    /** Lets animations end: about a second of the main looper's clock. */
    static void settle() {
        // Ten steps of 100 ms give the second of looper time. The 5 ms real sleeps let other
        // threads run between steps, and an interrupt just stops early.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Fragment shown(Activity activity) {
        // Idling the looper first runs any pending fragment transaction, so the lookup sees a
        // fragment that was just committed.
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // One flat colour fills every pixel, so a reverted photo can be compared with sameAs
        // against a copy taken earlier.
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        return bitmap;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    private static void waitForPacks(Activity activity) {
        // Waits up to 10 s for the pack adapter to be set and for more than one row to be bound.
        assertTrue(settle(() -> list(activity).getAdapter() instanceof PreviewFiltersAdapter
                && list(activity).getChildCount() > 1, 10000));
    }

    /** The edit screen on a photo, handed over as PreviewFragment.applyCrop does. */
    static MainActivity openEdit() throws Exception {
        Host.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Skips the crop screen. It puts the photo and a JPEG file of it into the data model,
        // clears the history and opens EditFragment, the same three steps applyCrop takes on
        // success.
        Bitmap photo = photo();
        activity.putData(new DataModel(photo, Host.jpeg(photo).getAbsolutePath()));
        // HistoryManager is reached through a static instance, so it is cleared here or steps
        // applied in an earlier test could carry into the revert count.
        HistoryManager.getInstance().clearHistory();
        activity.changeFragment(null, new EditFragment());
        assertTrue(shown(activity) instanceof EditFragment);
        waitForPacks(activity);
        return activity;
    }

    /** The whole way: an image opened from another app, the crop screen, apply. */
    private static MainActivity openEditFromOpenedImage() throws Exception {
        Host.prepareDevice();
        // The photo arrives as a file: URI in a VIEW intent, and the activity is expected to open
        // the crop screen for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.jpeg(photo())));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shown(activity) instanceof PreviewFragment);
        // Apply is tapped only once the crop view has a drawable, that is, once the image load has
        // finished.
        assertTrue(settle(() -> ((ImageView) activity.findViewById(R.id.previewImage)).getDrawable() != null, 5000));
        activity.findViewById(R.id.previewSubmit).performClick();
        // The crop is written on the io scheduler, so the switch to the edit screen is polled for
        // up to 10 s.
        assertTrue(settle(() -> shown(activity) instanceof EditFragment, 10000));
        waitForPacks(activity);
        return activity;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Each adapter item is either a filter (named by getName) or a pack (named by
        // getPackName). The header and footer rows are not items, so they never appear here.
        for (Object item : ((BaseAbstractAdapter<?>) list.getAdapter()).getAll()) {
            titles.add(item instanceof FilterModel ? ((FilterModel) item).getName() : ((FiltersPackModel) item).getPackName());
        }
        return titles;
    }

    /** The list cell showing the title, scrolled into view. */
    private static View cell(Activity activity, String title) {
        RecyclerView list = list(activity);
        int index = -1;
        // Matching ignores case and the last match wins, so "COOL" finds the item named "cool".
        for (int i = 0; i < titles(list).size(); i++) if (titles(list).get(i).equalsIgnoreCase(title)) index = i;
        assertTrue(title + " in " + titles(list), index >= 0);
        boolean header = list.getAdapter() instanceof PreviewFiltersAdapter;
        // In the pack list every item sits one row below its index because of the random header,
        // so index 2 is scrolled to row 3. The filter list has no header.
        list.scrollToPosition(index + (header ? 1 : 0));
        settle();
        // Only bound children are searched, by their title text, so the scroll above must bring
        // the cell on screen or the method fails with "not shown".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.filter_title);
            if (text != null && title.equalsIgnoreCase(text.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not shown");
    }

    private static void tap(Activity activity, String title) {
        // Settling after the click lets the result of the tap show before the next lookup.
        cell(activity, title).performClick();
        settle();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The header or footer cell: a touch lands on the view the fragment inflated, inside the list's wrapper. */
    private static void tapListEnd(Activity activity, boolean footer) {
        RecyclerView list = list(activity);
        // The footer is the last adapter position and the header is position 0. After scrolling,
        // the footer is the last bound child and the header is the first.
        list.scrollToPosition(footer ? list.getAdapter().getItemCount() - 1 : 0);
        settle();
        ((ViewGroup) list.getChildAt(footer ? list.getChildCount() - 1 : 0)).getChildAt(0).performClick();
        settle();
    }

    private static GpuImageViewWrapper gpuView(Activity activity) {
        return activity.findViewById(R.id.filtered_view);
    }

    /** What the GPUImage stand-in was last handed: its filter, or its image. */
    private static GPUImageFilter gpuFilter(Activity activity) {
        // Reads private fields by name: first the wrapper's gpuImage, then that object's filter.
        // Renaming either field breaks these helpers at run time, not at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(gpuView(activity), "gpuImage"), "filter");
    }

    private static Bitmap gpuImage(Activity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(gpuView(activity), "gpuImage"), "currentBitmap");
    }

    private static float intensity(GPUImageFilter filter) {
        return ReflectionHelpers.getField(filter, "intensity");
    }

    private static int hue(GPUImageFilter filter) {
        return ReflectionHelpers.getField(filter, "hue");
    }

    private static GpuImageViewWrapper.CustomGLSurfaceView surface(Activity activity) {
        // Crop and gesture state live on the inner surface view, reached through the wrapper's
        // private surfaceView field.
        return ReflectionHelpers.getField(gpuView(activity), "surfaceView");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void applyFilter(Activity activity, int expectedCount) {
        tap(activity, R.id.edit_submit);
        // An apply is done when the revert counter shows the expected history size, for example
        // "2" after the second apply. The extra settle lets the remaining animations end.
        assertTrue(settle(() -> String.valueOf(expectedCount).equals(text(activity, R.id.revert_count)), 5000));
        settle();
    }

    private static void revert(Activity activity) {
        tap(activity, R.id.revert);
        // Stops when the counter leaves "1" or the revert button hides. The result is not
        // asserted, so a revert that never finishes fails at the caller's next assertion.
        settle(() -> !"1".equals(text(activity, R.id.revert_count)) || !visible(activity, R.id.revert), 3000);
    }

    private static PointF[] points(float... xy) {
        // Pairs a flat x,y list into points: points(0, 0, 1, 1) gives (0,0) and (1,1). A trailing
        // odd value is dropped by the integer division.
        PointF[] points = new PointF[xy.length / 2];
        for (int i = 0; i < points.length; i++) points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        return points;
    }

    private static void assertPoints(PointF[] expected, PointF[] actual) {
        // Lengths must match before the per-point checks. Each coordinate may differ by up to 1e-4
        // to allow float rounding, as with 128/255f.
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i].x, actual[i].x, 1e-4);
            assertEquals(expected[i].y, actual[i].y, 1e-4);
        }
    }

    /**
     * Each float pair is one pointer's x,y, and all the pointers go into a single event.
     */
    private static MotionEvent touch(long down, long at, int action, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so the second array is pointer 1, which the
            // POINTER_DOWN action index in the rotation test refers to.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][0];
            coords[i].y = pointers[i][1];
        }
        // All pointers share one down time. The remaining arguments give meta state 0, button
        // state 0, precision 1 on both axes, device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, at, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // ---- the jobs, as a user runs them ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void packListShowsInstalledAndBundledPacksOnTheCroppedPhoto() throws Exception {
        MainActivity activity = openEditFromOpenedImage();
        // This test takes the full route through the crop screen, so this check shows the GPU view
        // received the very bitmap object the data model holds.
        assertSame(activity.getDataModel().getPhoto(), gpuImage(activity));
        RecyclerView list = list(activity);
        List<String> packs = titles(list);
        // ULTRAPOP, the installed pack, is expected first, followed by the bundled packs in this
        // fixed order.
        assertEquals(Arrays.asList("ULTRAPOP", "COLORED GLASS", "Creamy", "Synthetic", "Energetic", "Dynamic",
                "Celestial", "Bitterpop", "Grunge", "CLASSIQUE", "ORGANIC", "Psychic", "Surreal"), packs);
        assertEquals(packs.size() + 2, list.getAdapter().getItemCount()); // the random header and the store footer
        View installed = cell(activity, "ULTRAPOP");
        // Previews load in the background, so each one is awaited as a bitmap before the status
        // badge is checked. The badge is hidden on the installed pack and shown on the bundled
        // one.
        assertTrue(settle(() -> ((ImageView) installed.findViewById(R.id.filter_preview)).getDrawable() instanceof BitmapDrawable, 5000));
        assertEquals(View.GONE, installed.findViewById(R.id.filter_status).getVisibility());
        View bundled = cell(activity, "COLORED GLASS");
        assertTrue(settle(() -> ((ImageView) bundled.findViewById(R.id.filter_preview)).getDrawable() instanceof BitmapDrawable, 5000));
        assertEquals(View.VISIBLE, bundled.findViewById(R.id.filter_status).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickingAFilterHandsItToTheGpuView() throws Exception {
        MainActivity activity = openEdit();
        tap(activity, "ULTRAPOP");
        RecyclerView list = list(activity);
        // Tapping a pack swaps the list to that pack's filters in this order, and the overlay mode
        // label starts at NORMAL.
        assertTrue(list.getAdapter() instanceof FilterAdapter);
        assertEquals(Arrays.asList("contrast", "cool", "fade", "lut", "warm"), titles(list));
        assertTrue(visible(activity, R.id.filter_overlay_mode) && "NORMAL".equals(text(activity, R.id.filter_overlay_mode)));
        View cool = cell(activity, "COOL");
        assertTrue(settle(() -> ((ImageView) cool.findViewById(R.id.filter_preview)).getDrawable() instanceof BitmapDrawable, 5000));

        tap(activity, "COOL");
        GPUImageToneCurveFilter curve = (GPUImageToneCurveFilter) gpuFilter(activity);
        assertSame(curve, gpuView(activity).getGpuImageFilter());
        // Control points are fractions of 255. COOL's red middle point (128, 112) becomes about
        // (0.502, 0.439) and its red end (255, 240) becomes (1, 0.941), while green's middle is
        // (0.502, 0.510).
        assertPoints(points(0, 0, 128 / 255f, 112 / 255f, 1, 240 / 255f), curve.getRedControlPoints());
        assertPoints(points(0, 0, 128 / 255f, 130 / 255f, 1, 1), curve.getGreenControlPoints());
        // A freshly picked filter starts at full strength, 1.
        assertEquals(1f, intensity(curve), 0);

        tap(activity, "LUT");
        GPUImageLookupFilter lookup = (GPUImageLookupFilter) gpuFilter(activity);
        // The lookup bitmap of the LUT filter is expected to be 512 by 512.
        assertEquals(512, lookup.getBitmap().getWidth());
        assertEquals(512, lookup.getBitmap().getHeight());
    }

    @Test
    public void strengthSeekBarSetsTheIntensityAndShowsIt() throws Exception {
        MainActivity activity = openEdit();
        tap(activity, "ULTRAPOP");
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(100, seekBar.getProgress());
        // The tracking callbacks are called by hand because setProgress alone does not start or
        // stop a touch. Between them the label is fully opaque, and after the stop it fades to
        // alpha 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(35);
        settle();
        assertEquals("35", text(activity, R.id.filter_alpha_text));
        assertEquals(1f, activity.findViewById(R.id.filter_alpha_text).getAlpha(), 0);
        // Progress is divided by 100 to give the intensity, so 35 gives 0.35 and the starting 100
        // gives 1.0.
        assertEquals(0.35f, intensity(gpuFilter(activity)), 1e-6);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();
        assertEquals(0f, activity.findViewById(R.id.filter_alpha_text).getAlpha(), 0);
    }

    @Test
    public void tappingTheSelectedFilterAgainCyclesTheOverlayModes() throws Exception {
        MainActivity activity = openEdit();
        tap(activity, "ULTRAPOP");
        tap(activity, "CONTRAST");
        // After this tap CONTRAST reports SCREEN and a screen blend filter. The next tap on it
        // moves to LIGHTEN.
        assertTrue(gpuFilter(activity) instanceof GPUImageScreenBlendFilter);
        assertEquals("SCREEN", ((TextView) cell(activity, "CONTRAST").findViewById(R.id.filter_overlay_mode)).getText().toString());
        // The blend filter's buffer is expected to be set and sized to the 400x300 photo.
        Object input = ReflectionHelpers.getField(gpuFilter(activity), "buffer");
        assertNotNull(input);
        assertEquals(W, (int) ReflectionHelpers.getField(gpuFilter(activity), "bufferWidth"));
        assertEquals(H, (int) ReflectionHelpers.getField(gpuFilter(activity), "bufferHeight"));
        tap(activity, "CONTRAST");
        assertTrue(gpuFilter(activity) instanceof GPUImageLightenBlendFilter);
        assertEquals("LIGHTEN", ((TextView) cell(activity, "CONTRAST").findViewById(R.id.filter_overlay_mode)).getText().toString());
        tap(activity, "FADE"); // another filter starts over in NORMAL
        assertTrue(gpuFilter(activity) instanceof GPUImageToneCurveFilter);
        assertEquals("NORMAL", ((TextView) cell(activity, "FADE").findViewById(R.id.filter_overlay_mode)).getText().toString());
    }

    @Test
    public void colorizeSetsTheHueOfTheFilter() throws Exception {
        MainActivity activity = openEdit();
        tap(activity, "ULTRAPOP");
        tap(activity, R.id.filter_colorize);
        // Colorize swaps the controls panel for the hue panel, and the hide button swaps them
        // back.
        assertTrue(visible(activity, R.id.filter_colorize_host));
        assertFalse(visible(activity, R.id.filter_controls_host));
        SeekBar hue = activity.findViewById(R.id.filter_colorize_progress);
        // The hue is taken straight from the progress: 120 in gives 120 on the filter, with no
        // scaling.
        hue.setProgress(120);
        assertEquals(120, hue(gpuFilter(activity)));
        tap(activity, "WARM"); // the chosen hue stays for the next filter
        assertEquals(120, hue(gpuFilter(activity)));
        tap(activity, R.id.filter_colorize_hide);
        assertFalse(visible(activity, R.id.filter_colorize_host));
        assertTrue(visible(activity, R.id.filter_controls_host));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropShapesFollowMoveAndRotateGesturesAndResetAndSwap() throws Exception {
        MainActivity activity = openEdit();
        tap(activity, "ULTRAPOP");
        GpuImageViewWrapper.CustomGLSurfaceView surface = surface(activity);
        tap(activity, R.id.filter_crop);
        assertTrue(visible(activity, R.id.filter_crop_host));
        // Each shape button replaces the current mode. The last one, CIRCLE, is the shape that is
        // moved, rotated and committed below.
        tap(activity, R.id.filter_crop_triangle);
        assertEquals(GpuImageViewWrapper.CustomGLSurfaceView.CropModes.TRIANGLE, surface.getCropModes());
        tap(activity, R.id.filter_crop_square);
        assertEquals(GpuImageViewWrapper.CustomGLSurfaceView.CropModes.SQUARE, surface.getCropModes());
        tap(activity, R.id.filter_crop_circle);
        assertEquals(GpuImageViewWrapper.CustomGLSurfaceView.CropModes.CIRCLE, surface.getCropModes());

        // The focus is read before the drag so the move can be checked as a difference. A drag
        // from (100,100) to (160,140) must shift it by (60,40), within half a pixel.
        float x = ReflectionHelpers.getField(surface, "focusX"), y = ReflectionHelpers.getField(surface, "focusY");
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[]{100, 100}));
        surface.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, new float[]{130, 120}));
        surface.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_MOVE, new float[]{160, 140}));
        surface.dispatchTouchEvent(touch(t, t + 60, MotionEvent.ACTION_UP, new float[]{160, 140}));
        assertEquals(x + 60, (float) ReflectionHelpers.getField(surface, "focusX"), 0.5);
        assertEquals(y + 40, (float) ReflectionHelpers.getField(surface, "focusY"), 0.5);
        // a second finger turning a quarter round the first
        t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[]{100, 100}));
        // Pointer 1 goes down at (200,100), 100 px right of the first. Moving it to (100,200), 100
        // px below the first, turns the line between the fingers from 0 to 90 degrees.
        surface.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{100, 100}, new float[]{200, 100}));
        surface.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, new float[]{100, 100}, new float[]{100, 200}));
        assertEquals(90f, (float) ReflectionHelpers.getField(surface, "rotationDegrees"), 0.5);

        tap(activity, R.id.filter_swap);
        assertTrue(surface.isInverse());
        tap(activity, R.id.filter_crop_hide); // commits the circle
        // The commit stores the circle once in screen terms and once in photo terms, and ends crop
        // mode.
        assertEquals(1, surface.getApplied().size());
        assertEquals(1, surface.getAppliedOriginal().size());
        assertEquals(GpuImageViewWrapper.CustomGLSurfaceView.CropModes.NONE, surface.getCropModes());

        tap(activity, R.id.filter_crop);
        tap(activity, R.id.filter_crop_reset);
        // Reset empties both lists and clears the inverse flag that swap had set.
        assertTrue(surface.getApplied().isEmpty());
        assertTrue(surface.getAppliedOriginal().isEmpty());
        assertFalse(surface.isInverse());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void applyGoesIntoTheHistoryAndRevertUndoesIt() throws Exception {
        MainActivity activity = openEdit();
        // A pixel copy is kept because the data model's photo is replaced on apply. sameAs later
        // compares pixels, not identity.
        Bitmap original = activity.getDataModel().getPhoto().copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(visible(activity, R.id.revert));
        tap(activity, "ULTRAPOP");
        tap(activity, R.id.filter_crop);
        tap(activity, R.id.filter_crop_square);
        tap(activity, R.id.filter_crop_hide);
        applyFilter(activity, 1);
        assertTrue(visible(activity, R.id.revert));
        assertTrue(list(activity).getAdapter() instanceof PreviewFiltersAdapter); // back out of edit mode
        Bitmap applied = activity.getDataModel().getPhoto();
        assertSame(applied, gpuImage(activity));
        // Apply is also expected to write operative_photo.jpg into the photo cache folder.
        assertTrue(new File(UltrapopApp.getPhotoCacheDirectory(), "operative_photo.jpg").exists());

        revert(activity);
        assertFalse(visible(activity, R.id.revert));
        Bitmap reverted = activity.getDataModel().getPhoto();
        // Revert gives the data model a different bitmap from the applied one. The GPU view gets
        // that same object, and its pixels equal the original's.
        assertNotSame(applied, reverted);
        assertSame(reverted, gpuImage(activity));
        assertTrue(reverted.sameAs(original));
    }

    @Test
    public void revertAfterAnotherApplyStillUndoesIt() throws Exception {
        // The history stays linear. After apply, apply, revert, a new apply brings the count back
        // to 2, and two reverts then return to the start with the button hidden.
        MainActivity activity = openEdit();
        tap(activity, "ULTRAPOP");
        applyFilter(activity, 1);
        tap(activity, "ULTRAPOP");
        applyFilter(activity, 2);
        revert(activity);
        assertEquals("1", text(activity, R.id.revert_count));
        tap(activity, "ULTRAPOP");
        applyFilter(activity, 2);
        Bitmap applied = activity.getDataModel().getPhoto();
        revert(activity);
        assertEquals("1", text(activity, R.id.revert_count));
        assertNotSame(applied, gpuImage(activity));
        revert(activity);
        assertFalse(visible(activity, R.id.revert));
    }

    @Test
    public void randomPresetPutsANewToneCurveAtFullStrength() throws Exception {
        MainActivity activity = openEdit();
        // The header row opens the random preset view on a tone curve at full strength. Each
        // random tap must build a new filter object, also at full strength.
        tapListEnd(activity, false);
        assertTrue(visible(activity, R.id.random_view));
        GPUImageFilter first = gpuFilter(activity);
        assertTrue(first instanceof GPUImageToneCurveFilter);
        assertEquals(1f, intensity(first), 0);
        tap(activity, R.id.filter_random);
        GPUImageToneCurveFilter second = (GPUImageToneCurveFilter) gpuFilter(activity);
        assertNotSame(first, second);
        assertEquals(1f, intensity(second), 0);
        // Cancel closes the random view and returns to the pack list.
        tap(activity, R.id.edit_cancel);
        settle();
        assertFalse(visible(activity, R.id.random_view));
        assertTrue(list(activity).getAdapter() instanceof PreviewFiltersAdapter);
    }

    @Test
    public void savedPresetIsStoredAndComesBackFromTheDatabase() throws Exception {
        MainActivity activity = openEdit();
        tapListEnd(activity, false);
        GPUImageToneCurveFilter curve = (GPUImageToneCurveFilter) gpuFilter(activity);
        tap(activity, R.id.filter_random_save);
        assertTrue(visible(activity, R.id.save_preset_host));
        ((TextView) activity.findViewById(R.id.preset_edit_text)).setText("Sunset");
        // The first save uses the typed name. The second keeps the field's default, which is
        // expected to read "MY PRESET 2".
        tap(activity, R.id.preset_edit_submit);
        assertFalse(visible(activity, R.id.save_preset_host));
        assertTrue(visible(activity, R.id.filter_random_saved));
        tap(activity, R.id.filter_random); // a second one, with the default name
        tap(activity, R.id.filter_random_save);
        tap(activity, R.id.preset_edit_submit);

        // Both presets are expected under one pack row, whose id links the preset rows, and in the
        // order they were saved.
        List<PresetCurvePack> packs = new Select().from(PresetCurvePack.class).execute();
        assertEquals(1, packs.size());
        List<PresetCurveModel> rows = new Select().from(PresetCurveModel.class).where("PresetCurvePack = ?", packs.get(0).getId()).execute();
        assertEquals(Arrays.asList("Sunset", "MY PRESET 2"), Arrays.asList(rows.get(0).getName(), rows.get(1).getName()));
        // Only the first preset's red points are compared, against the curve that was on screen
        // when it was saved.
        assertPoints(curve.getRedControlPoints(), rows.get(0).getRedPoints().toArray(new PointF[0]));

        // a new edit screen reads them from the database
        tap(activity, R.id.edit_cancel);
        // Popping the old screen and opening a new EditFragment checks that the presets come back
        // from storage. The saved pack is expected at the top of the list.
        activity.getFragmentManager().popBackStack();
        settle();
        activity.changeFragment(null, new EditFragment());
        waitForPacks(activity);
        assertEquals("MY PRESETS", titles(list(activity)).get(0));
        tap(activity, "MY PRESETS");
        assertEquals(Arrays.asList("Sunset", "MY PRESET 2"), titles(list(activity)));
        // The filter shown when the pack opens must carry the first preset's three curves, point
        // for point.
        GPUImageToneCurveFilter loaded = (GPUImageToneCurveFilter) gpuFilter(activity);
        assertPoints(curve.getRedControlPoints(), loaded.getRedControlPoints());
        assertPoints(curve.getGreenControlPoints(), loaded.getGreenControlPoints());
        assertPoints(curve.getBlueControlPoints(), loaded.getBlueControlPoints());
    }

    @Test
    public void presetNameClearAndCancelSaveNothing() throws Exception {
        MainActivity activity = openEdit();
        tapListEnd(activity, false);
        tap(activity, R.id.filter_random_save);
        TextView name = activity.findViewById(R.id.preset_edit_text);
        name.requestFocus();
        name.setText("Dusk");
        tap(activity, R.id.preset_clear_text);
        // The first clear empties the text and keeps the focus.
        assertEquals("", name.getText().toString());
        assertTrue(name.hasFocus());
        tap(activity, R.id.preset_clear_text); // empty: the field gives up the focus
        assertFalse(name.hasFocus());
        tap(activity, R.id.preset_edit_cancel);
        assertFalse(visible(activity, R.id.save_preset_host));
        // After cancel the save button is back, and neither clear nor cancel has stored a preset
        // row.
        assertTrue(visible(activity, R.id.filter_random_save));
        assertEquals(0, new Select().from(PresetCurveModel.class).count());
    }

    @Test
    public void storeFooterAndBundledPackOpenTheStore() throws Exception {
        MainActivity activity = openEdit();
        List<Fragment> opened = new ArrayList<>();
        // Every fragment created from here on is recorded, so the one opened by the bundled pack
        // can be read through its arguments.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                opened.add(f);
            }
        }, false);
        // The footer opens the store. Back returns to the edit screen, whose packs are awaited
        // again before Celestial is tapped.
        tapListEnd(activity, true);
        assertTrue(shown(activity) instanceof StoreFragment);
        activity.onBackPressed();
        assertTrue(settle(() -> shown(activity) instanceof EditFragment, 3000));
        waitForPacks(activity);
        tap(activity, "Celestial");
        Fragment storeIn = opened.get(opened.size() - 1);
        assertTrue(storeIn instanceof StoreInFragment);
        // A bundled pack opens the store page fixed to one product id, passed in the fragment's
        // arguments.
        assertEquals("UP_PRO_FL_PFL_01", storeIn.getArguments().getString("bundle.force.product.id"));
    }

    @Test
    public void shareOpensTheShareScreenWithTheEditedPhoto() throws Exception {
        MainActivity activity = openEdit();
        tap(activity, "ULTRAPOP");
        // The photo is edited first, so the identity check shows the data model still holds the
        // edited bitmap once the share screen is open.
        applyFilter(activity, 1);
        Bitmap edited = activity.getDataModel().getPhoto();
        tap(activity, R.id.preview_share);
        assertTrue(shown(activity) instanceof ShareFragment);
        assertSame(edited, activity.getDataModel().getPhoto());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backClosesEditModeThenLeavesPastTheCropScreen() throws Exception {
        MainActivity activity = openEditFromOpenedImage();
        tap(activity, "ULTRAPOP");
        // Back inside a pack leaves edit mode but stays on the edit screen, with the pack list
        // shown.
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof EditFragment);
        assertTrue(list(activity).getAdapter() instanceof PreviewFiltersAdapter);
        // The screen's own back button then skips the crop screen: home is shown with one back
        // stack entry left.
        tap(activity, R.id.preview_back);
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void continuePromptResumesTheSavedPackDownloads() throws Exception {
        // A stored set holding one pack id makes MainActivity ask whether to continue. Confirming
        // is expected to install the pack and empty the set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("pref.downloaded.packs", new HashSet<>(Collections.singletonList("com.welrovik.ultrapop.pack.mono"))).apply();
        Host.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Continue download filters?", prompt.getContentView().getText().toString());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // The install runs in the background, so the Mono pack row is polled for up to 15 s.
        assertTrue(settle(() -> new Select().from(FiltersPackModel.class).where("packName = ?", "Mono").count() == 1, 15000));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("pref.downloaded.packs", null).isEmpty());
        List<FiltersPackModel> mono = new Select().from(FiltersPackModel.class).where("packName = ?", "Mono").execute();
        assertEquals(1, mono.size());
        // The pack must be installed with two filters, and the first filter's file must exist on
        // disk.
        assertEquals(AbstractPackModel.PackState.INSTALLED, mono.get(0).getPackState());
        assertEquals(2, mono.get(0).getFilters().size());
        assertTrue(new File(mono.get(0).getFilters().get(0).getPath()).exists());
    }

    @Test
    public void aRowReboundToThePresetPackKeepsItsPreviewWhenTheEarlierLoadEnds() throws Exception {
        MainActivity activity = openEdit();
        View row = cell(activity, "ULTRAPOP");
        PreviewFiltersAdapter.PreviewViewHolder holder = (PreviewFiltersAdapter.PreviewViewHolder) list(activity).getChildViewHolder(row);
        FiltersPackModel loading = new FiltersPackModel();
        loading.setPackName("Loading");
        loading.setPackState(AbstractPackModel.PackState.INSTALLED);
        loading.setPreviewPhoto(Host.jpeg(photo()).getAbsolutePath());
        PresetCurvePack presets = new PresetCurvePack();
        presets.setPackName("MY PRESETS");
        holder.hold(loading, 0); // starts a load, then the scrolled row shows the preset pack
        holder.hold(presets, 0);
        ImageView preview = row.findViewById(R.id.filter_preview);
        Drawable shown = preview.getDrawable();
        // settle returns false when the drawable stays the same for 3 s. The earlier load
        // finishing must not replace the preset pack's preview.
        assertFalse(settle(() -> preview.getDrawable() != shown, 3000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hueStripShowsTheHueThatTheProgressSelects() {
        ColoredSeekBar bar = new ColoredSeekBar(RuntimeEnvironment.getApplication());
        bar.setPadding(0, 0, 0, 0);
        // The bar is 360 px wide with no padding, so x maps one to one to hue degrees: pixel 120
        // must read about 120, within 3.
        bar.layout(0, 0, 360, 40);
        Bitmap strip = Bitmap.createBitmap(360, 40, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(strip));
        float[] hsv = new float[3];
        for (int hue : new int[]{120, 180, 240}) { // green, cyan, blue
            Color.colorToHSV(strip.getPixel(hue, 20), hsv);
            assertEquals(hue, hsv[0], 3);
        }
    }

    @Test
    public void rulerSeekBarMeasuredNarrowerThanThirtyPixelsGetsItsTicks() {
        CustomSeekBar bar = new CustomSeekBar(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        // Measured at 20 px, under 30, the bar must still build its 27 tick coordinates.
        assertEquals(27, ((List<?>) ReflectionHelpers.getField(bar, "coordinates")).size()); // as at any width
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropFrameOnAPortraitPhotoCoversWhatItCropsAndANullPhotoIsIgnored() {
        GpuImageViewWrapper wrapper = new GpuImageViewWrapper(RuntimeEnvironment.getApplication());
        Bitmap portrait = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A null image after a real one is ignored, so the wrapper keeps the portrait bitmap.
        wrapper.setImageBitmap(portrait);
        wrapper.setImageBitmap(null);
        assertSame(portrait, ReflectionHelpers.getField(wrapper, "bitmap"));
        GpuImageViewWrapper.CustomGLSurfaceView surface = ReflectionHelpers.getField(wrapper, "surfaceView");
        // A 300x400 photo sits in a 300x600 view. The photo's height leaves 600 - 400 = 200 px
        // spare, and half of that is the 100 px offset the top check below expects.
        surface.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        surface.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888))); // the width limits: scale 1
        surface.setCropModes(GpuImageViewWrapper.CustomGLSurfaceView.CropModes.SQUARE);
        surface.apply();
        RectF onScreen = new RectF(), inPhoto = new RectF();
        surface.getApplied().get(0).computeBounds(onScreen, true);
        surface.getAppliedOriginal().get(0).computeBounds(inPhoto, true);
        // Equal widths at scale 1 show that the photo-space shape is the screen shape moved, not
        // resized.
        assertEquals(inPhoto.width(), onScreen.width(), 0.01);
        assertEquals(inPhoto.top + 100, onScreen.top, 0.01); // the photo is shown 100 px down
    }

    @Test
    public void lockedPackBannerTitlesThePageItShows() throws Exception {
        MainActivity activity = openEdit();
        ((EditFragment) shown(activity)).showBanner(1); // as a locked pack (free build) opens it
        settle();
        assertTrue(visible(activity, R.id.banner));
        // Robolectric's ViewAnimator keeps its own displayed child, so every title lands in the switcher's second view
        ViewGroup switcher = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.banner_carousel)).getChildAt(0);
        // showBanner(1) is expected to show banner_title_2, one past the index it was given.
        assertEquals(activity.getString(R.string.banner_title_2), ((TextView) switcher.getChildAt(1)).getText().toString());
    }

    /** Packs that come after the edit screen was left for the share screen are dropped; back on it, they come again. */
    @Test
    public void packsComingAfterTheEditScreenWasLeftAreDroppedAndComeAgainOnReturn() throws Exception {
        // io work goes to a TestScheduler, which runs queued tasks only when triggerActions is
        // called. This lets the test leave the edit screen before the pack loads run.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        List<Throwable> errors = new ArrayList<>();
        try {
            Host.prepareDevice();
            // This first trigger runs the start-up work queued so far.
            io.triggerActions(); // the bundled packs go into the database; reading them back waits
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The error handler is set only after the activity has started, so it collects errors
            // from the late pack loads alone. An empty list means those late results were dropped
            // without reaching it.
            RxJavaPlugins.setErrorHandler(errors::add);
            Bitmap photo = photo();
            activity.putData(new DataModel(photo, Host.jpeg(photo).getAbsolutePath()));
            HistoryManager.getInstance().clearHistory();
            activity.changeFragment(null, new EditFragment());
            assertTrue(shown(activity) instanceof EditFragment);
            activity.changeFragment(null, new ShareFragment());
            assertTrue(shown(activity) instanceof ShareFragment);
            io.triggerActions();
            settle();
            assertEquals(Collections.emptyList(), errors);

            // The real io scheduler is restored before going back, so the returning edit screen
            // loads its packs without manual triggers.
            RxJavaPlugins.setIoSchedulerHandler(null);
            activity.getFragmentManager().popBackStack();
            assertTrue(shown(activity) instanceof EditFragment);
            waitForPacks(activity);
        } finally {
            // reset clears both hooks even when an assertion fails, so later tests run on the
            // default schedulers and error handling.
            RxJavaPlugins.reset();
        }
    }
}
