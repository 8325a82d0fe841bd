/*
 * Robolectric tests of the filter catalog behind the edit screen, run against the ActiveAndroid
 * database and shared preferences that the tests share. Most tests first start ServiceHelper
 * through Host.prepareDevice and wait until the bundled assets have been copied into FilterModel
 * rows. Later steps then read those rows back, restart the service, or drive MainActivity.
 * Asynchronous results are caught in AtomicReference holders or lists and polled with
 * EditTest.settle, which fails the assertion when its timeout runs out. The remaining tests build
 * FilterModel, HistoryManager and GPUFilterTransformation objects directly and check their
 * results.
 */
package com.welrovik.ultrapop;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.ultralabtools.gpu.transformations.GPUFilterTransformation;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.HistoryManager;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.model.ListPointFSerializer;
import com.welrovik.ultrapop.model.PresetCurveModel;
import com.welrovik.ultrapop.model.PresetCurvePack;
import com.welrovik.ultrapop.service.ServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServers;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the edit screen rests on: the packs and filters read from the bundled assets, the pack list's order,
 * the undo history, saved presets, and the "continue download filters?" prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPackTest {

    /**
     * The Robolectric application is the Context for asset, file and preference access in every
     * test.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<FiltersPackModel> packsInDb() {
        // The query has no order clause, so callers compare against whatever order the database
        // returns.
        return new Select().from(FiltersPackModel.class).execute();
    }

    /** The filter service started, with the database seeded from the assets. */
    private static ServiceHelper seeded() {
        ServiceHelper service = Host.prepareDevice();
        // Five is the number of ULTRAPOP filters the first test lists, so this waits until seeding
        // has written every filter row.
        assertTrue(EditTest.settle(() -> new Select().from(FilterModel.class).count() == 5, 10000));
        return service;
    }

    private static List<String> names(List<? extends FiltersPackModel> packs) {
        List<String> names = new ArrayList<>();
        for (FiltersPackModel pack : packs) names.add(pack.getPackName());
        return names;
    }

    private static List<FiltersPackModel> all(ServiceHelper service) {
        AtomicReference<List<FiltersPackModel>> result = new AtomicReference<>();
        // getAll may deliver on another thread, so the list is stored in an AtomicReference and
        // polled rather than read right after subscribing.
        service.getAll().subscribe(result::set);
        assertTrue(EditTest.settle(() -> result.get() != null, 10000));
        return result.get();
    }

    private static FiltersPackModel pack(String name, boolean fromAssets) {
        FiltersPackModel pack = new FiltersPackModel();
        pack.setPackName(name);
        pack.setFromAssets(fromAssets);
        pack.setPackState(AbstractPackModel.PackState.INSTALLED);
        // The row is saved at once so that a service created afterwards finds it when it builds
        // its pack list.
        pack.save();
        return pack;
    }

    /**
     * Sizes are compared first so the loop cannot index past the expected list; the 1e-4 tolerance
     * absorbs float rounding in values such as 128 / 255f.
     */
    private static void assertPoints(List<PointF> expected, PointF[] actual) {
        assertEquals(expected.size(), actual.length);
        for (int i = 0; i < actual.length; i++) {
            assertEquals(expected.get(i).x, actual[i].x, 1e-4);
            assertEquals(expected.get(i).y, actual[i].y, 1e-4);
        }
    }

    @Test
    public void bundledPackIsSeededFromTheAssetsOnce() {
        seeded();
        List<FiltersPackModel> packs = packsInDb();
        // A singleton list proves seeding wrote exactly one pack row.
        assertEquals(Collections.singletonList("ULTRAPOP"), names(packs));
        FiltersPackModel ultrapop = packs.get(0);
        assertTrue(ultrapop.isFromAssets());
        assertEquals(AbstractPackModel.PackState.INSTALLED, ultrapop.getPackState());
        assertEquals(AbstractPackModel.PackPrice.FREE, ultrapop.getPackPrice());
        assertEquals("file:///android_asset/filters/ULTRAPOP/preview_image.png", ultrapop.getPreviewPhoto());
        List<String> filters = new ArrayList<>();
        for (FilterModel filter : ultrapop.getFilters()) {
            filters.add(filter.getName() + "=" + filter.getPath());
            assertTrue(filter.isFromAssets());
            assertEquals("ULTRAPOP", filter.getPackName());
        }
        // The expected list depends on the order getFilters returns, and it pairs each filter name
        // with its asset path.
        assertEquals(Arrays.asList("contrast=filters/ULTRAPOP/contrast.acv", "cool=filters/ULTRAPOP/cool.acv",
                "fade=filters/ULTRAPOP/fade.acv", "lut=filters/ULTRAPOP/lut.png", "warm=filters/ULTRAPOP/warm.acv"), filters);

        // A second service start must not seed again, which keeps the counts at one pack and five
        // filters.
        Robolectric.buildService(ServiceHelper.class).create(); // a later start finds the rows and adds none
        EditTest.settle();
        assertEquals(1, packsInDb().size());
        assertEquals(5, new Select().from(FilterModel.class).count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filtersAreReadFromCurveAndLookupFiles() throws Exception {
        FilterModel warm = new FilterModel();
        warm.setFromAssets(true);
        warm.setPath("filters/ULTRAPOP/warm.acv");
        // The cast fails unless getFilter builds a tone curve filter for an .acv path.
        GPUImageToneCurveFilter curve = (GPUImageToneCurveFilter) warm.getFilter(app());
        // Points are scaled by 255, so the middle red point 128,148 becomes about 0.502,0.580; the
        // blue curve ends at 236 / 255, about 0.925.
        assertPoints(Arrays.asList(new PointF(0, 0), new PointF(128 / 255f, 148 / 255f), new PointF(1, 1)), curve.getRedControlPoints());
        assertPoints(Arrays.asList(new PointF(0, 0), new PointF(128 / 255f, 110 / 255f), new PointF(1, 236 / 255f)), curve.getBlueControlPoints());

        FilterModel lut = new FilterModel();
        lut.setFromAssets(true);
        lut.setPath("filters/ULTRAPOP/lut.png");
        // A .png path must give a lookup filter, and its table bitmap is checked at 512 by 512.
        Bitmap table = ((GPUImageLookupFilter) lut.getFilter(app())).getBitmap();
        assertEquals(512, table.getWidth());
        assertEquals(512, table.getHeight());

        // a downloaded curve on disk, its extension in capitals
        File file = new File(app().getFilesDir(), "S-CURVE.ACV");
        // DataOutputStream writes each int as a two-byte big-endian short, and the test expects
        // the red curve given in the assertion below.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int v : new int[]{4, 2, 2, 0, 0, 255, 255, 3, 0, 0, 200, 100, 255, 255}) out.writeShort(v);
        }
        FilterModel downloaded = new FilterModel();
        // fromAssets is left unset, so the path is read from the file system; the capital .ACV
        // extension must still select a tone curve.
        downloaded.setPath(file.getAbsolutePath());
        GPUImageToneCurveFilter onDisk = (GPUImageToneCurveFilter) downloaded.getFilter(app());
        assertPoints(Arrays.asList(new PointF(0, 0), new PointF(100 / 255f, 200 / 255f), new PointF(1, 1)), onDisk.getRedControlPoints());

        // a lookup table that cannot be read gives a filter without one, and its thumbnail is the photo as it is
        FilterModel missing = new FilterModel();
        missing.setPath(new File(app().getFilesDir(), "gone.png").getAbsolutePath());
        // A lookup file that does not exist yields a lookup filter whose bitmap is null rather
        // than an exception.
        assertNull(((GPUImageLookupFilter) missing.getFilter(app())).getBitmap());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        BitmapPoolAdapter pool = new BitmapPoolAdapter();
        // assertSame demands the very same bitmap object back, not a copy.
        assertSame(photo, new GPUFilterTransformation(app(), pool, missing)
                .transform(app(), BitmapResource.obtain(photo, pool), 40, 30).get());
        Bitmap thumbnail = new GPUFilterTransformation(app(), pool, warm)
                .transform(app(), BitmapResource.obtain(photo, pool), 40, 30).get();
        // A real curve produces a new bitmap at the requested width of 40.
        assertNotSame(photo, thumbnail);
        assertEquals(40, thumbnail.getWidth());
    }

    @Test
    public void packListPutsPresetsThenInstalledThenBundledPacksByPrice() {
        seeded();
        pack("Creamy", false);          // downloaded: replaces the bundled entry of the same name
        pack("OTHER ASSETS", true);     // an asset pack other than ULTRAPOP is left out
        PresetCurvePack presets = new PresetCurvePack();
        presets.setPackName("MY PRESETS");
        presets.save();
        // The service is created again so that it reads the packs saved above.
        ServiceHelper restarted = Robolectric.buildService(ServiceHelper.class).create().get();

        List<FiltersPackModel> packs = all(restarted);
        // Fourteen names are expected: the preset pack first, then the installed ULTRAPOP and
        // Creamy, then the remaining catalog packs; OTHER ASSETS is absent.
        assertEquals(Arrays.asList("MY PRESETS", "ULTRAPOP", "Creamy", "COLORED GLASS", "Synthetic", "Energetic",
                "Dynamic", "Celestial", "Bitterpop", "Grunge", "CLASSIQUE", "ORGANIC", "Psychic", "Surreal"), names(packs));
        // Index 2 is Creamy, which takes its state from the downloaded row rather than from the
        // catalog entry.
        assertEquals(AbstractPackModel.PackState.INSTALLED, packs.get(2).getPackState());
        // COLORED GLASS is listed but not installed, so getInstalledPacks must tell listed packs
        // apart from installed ones.
        assertTrue(restarted.getInstalledPacks().containsAll(Arrays.asList("ULTRAPOP", "Creamy")));
        assertFalse(restarted.getInstalledPacks().contains("COLORED GLASS"));
    }

    @Test
    public void historyKeepsTheFirstStateAndCountsTheSteps() {
        // HistoryManager is a singleton, so it is cleared first to keep state from other tests
        // out.
        HistoryManager<String> history = HistoryManager.getInstance();
        history.clearHistory();
        // An empty history reports EMPTY_HISTORY, and revert on it returns null.
        assertEquals(HistoryManager.EMPTY_HISTORY, history.getHistoryCount());
        assertNull(history.revert());
        history.addToHistory("photo");
        history.addToHistory("first apply");
        history.addToHistory("second apply");
        // Three states give a count of 2 because the first state, the opened photo, is not counted
        // as a step.
        assertEquals(2, history.getHistoryCount());
        assertEquals("first apply", history.revert());
        assertEquals("photo", history.revert());
        assertEquals("photo", history.revert()); // the opened photo is never taken off
        // Once back at the photo the count is 0 and last still returns it.
        assertEquals(0, history.getHistoryCount());
        assertEquals("photo", history.last());
    }

    @Test
    public void savedPresetLoadsBackWithItsCurves() {
        Host.prepareDevice();
        PresetCurvePack pack = new PresetCurvePack();
        pack.setPackName("MY PRESETS");
        pack.save();
        PresetCurveModel preset = new PresetCurveModel();
        preset.setName("Sunset");
        preset.setPackName("MY PRESETS");
        preset.setPackModel(pack);
        // Only red points are set; green and blue are compared against whatever the getters return
        // by default.
        preset.setRedPoints(Arrays.asList(new PointF(0, 0.2f), new PointF(0.5f, 0.9f), new PointF(1, 0.1f)));
        preset.save();

        List<PresetCurvePack> packs = new Select().from(PresetCurvePack.class).execute();
        assertEquals(1, packs.size());
        List<PresetCurveModel> loaded = packs.get(0).getPresets();
        assertEquals(1, loaded.size());
        assertEquals("Sunset", loaded.get(0).getName());
        assertPoints(preset.getRedPoints(), loaded.get(0).getFilter().getRedControlPoints());
        assertPoints(preset.getGreenPoints(), loaded.get(0).getFilter().getGreenControlPoints());
        assertPoints(preset.getBluePoints(), loaded.get(0).getFilter().getBlueControlPoints());
        // The preset pack reports its one preset as one filter.
        assertEquals(1, packs.get(0).getFilters().size());

        ListPointFSerializer serializer = new ListPointFSerializer();
        // The serializer passes null through both ways and turns unparseable text into an empty
        // list instead of throwing.
        assertNull(serializer.serialize(null));
        assertNull(serializer.deserialize(null));
        assertTrue(serializer.deserialize("not json").isEmpty());
    }

    @Test
    public void overlayModesCycleThroughEveryBlendAndBackToNormal() {
        List<FilterModel.OverlayMode> seen = new ArrayList<>();
        FilterModel.OverlayMode mode = FilterModel.OverlayMode.NORMAL;
        // The size bound stops the loop if getNext never returns to NORMAL; the comparison then
        // also requires the cycle to follow declaration order.
        do {
            seen.add(mode);
            mode = mode.getNext();
        } while (mode != FilterModel.OverlayMode.NORMAL && seen.size() <= FilterModel.OverlayMode.values().length);
        assertEquals(Arrays.asList(FilterModel.OverlayMode.values()), seen);
    }

    @Test
    public void downloadPromptOnlyForSavedPacksAndCancelKeepsThem() {
        Host.prepareDevice();
        // With no saved download set, opening the activity shows no dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // The preference set holds the store id of a pack whose download was left unfinished.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("pref.downloaded.packs", new HashSet<>(Collections.singletonList("com.welrovik.ultrapop.pack.mono"))).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Continue download filters?", prompt.getContentView().getText().toString());
        // The negative button cancels; the saved set must stay as it was and no Mono pack row may
        // be created.
        prompt.getActionButton(DialogAction.NEGATIVE).performClick();
        EditTest.settle();
        assertFalse(prompt.isShowing());
        assertEquals(Collections.singleton("com.welrovik.ultrapop.pack.mono"),
                PreferenceManager.getDefaultSharedPreferences(app()).getStringSet("pref.downloaded.packs", null));
        assertEquals(0, new Select().from(FiltersPackModel.class).where("packName = ?", "Mono").count());
    }

    /** Glide recycles its input into the pool when handed another resource, so nothing to apply hands it back. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailWithNothingToApplyKeepsItsBitmapOutOfThePool() {
        FilterModel missing = new FilterModel();
        missing.setPath(new File(app().getFilesDir(), "gone.png").getAbsolutePath());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The pool holds 1 << 20 bytes; a 40 by 30 ARGB_8888 bitmap takes 4800, so a recycled
        // photo would fit and be kept.
        LruBitmapPool pool = new LruBitmapPool(1 << 20);
        Resource<Bitmap> input = BitmapResource.obtain(photo, pool);
        Resource<Bitmap> output = new GPUFilterTransformation(app(), pool, missing).transform(app(), input, 40, 30);
        if (!output.equals(input)) input.recycle(); // as Glide's DecodeJob does
        assertSame(photo, output.get());
        // Had the photo been recycled into the pool, pool.get for the same size and config would
        // hand it back.
        assertNotSame(photo, pool.get(40, 30, Bitmap.Config.ARGB_8888));
    }

    /** A pack of jpeg filters is saved with the paths of the files written; a disk error reaches the listener as one. */
    @Test
    public void packDownloadsKeepTheFilesExtensionAndReportDiskErrors() throws Exception {
        ServiceHelper service = seeded();
        List<String> calls = new ArrayList<>();
        BaseImageService.FiltersDownloadListener listener = new BaseImageService.FiltersDownloadListener() {
            public void onCancel() { calls.add("cancel"); }
            public void onPackDownloaded(String packId) { calls.add("pack"); }
            public void onDownloadError(String message) { calls.add("error"); }
            public void onFilterDownloaded(StoreDetailModel filter) { }
            public void onDownloadFinish() { calls.add("finish"); }
        };
        // blockingFirst waits for the store detail list of the Mono pack from the stub server.
        List<StoreDetailModel> items = service.getStoreDetailData(StoreTest.MONO).blockingFirst();
        // Every item points at a jpeg, so each saved filter path must name a file that really
        // exists on disk.
        for (StoreDetailModel item : items) item.setFile(StubServers.unsplash().url() + "/images/night.jpg");
        AtomicReference<Object> saved = new AtomicReference<>();
        // Both the success and the error handler store into saved, so the wait ends on either
        // outcome.
        service.downloadPack(items, listener).subscribe(saved::set, saved::set);
        assertTrue(EditTest.settle(() -> saved.get() != null, 15000));
        List<FilterModel> filters = new Select().from(FilterModel.class).where("packName = ?", "Mono").execute();
        assertEquals(items.size(), filters.size());
        // The path is the failure message, naming the file that was not written.
        for (FilterModel filter : filters) assertTrue(filter.getPath(), new File(filter.getPath()).isFile());

        // The Film pack's folder cannot be made (a file holds its name): the download ends in an error.
        File film = StoreTest.packFolder("Film");
        // A plain file takes the folder's name, so the pack's directory cannot be created.
        assertTrue(film.createNewFile());
        calls.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.download(activity, new ArrayList<>(Collections.singletonList(StoreTest.FILM)), false, Theme.LIGHT, -1, listener);
        assertTrue(EditTest.settle(() -> !calls.isEmpty(), 15000));
        // Exactly one callback is expected, the error, with no pack or finish call.
        assertEquals(Collections.singletonList("error"), calls);
    }
}
