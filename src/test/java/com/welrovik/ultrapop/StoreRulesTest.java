/*
 * Robolectric tests of the rules under the store screens. The tests cover ServiceHelper's
 * flowables against the stub servers, StoreModel's JSON mapping, StoreAdapter's row labels and
 * insert notifications, StoreInFragment's routing for forced product ids and action packs,
 * download failures, pack path checks, and a Parcel round trip. Several tests reuse StoreTest as a
 * fixture for its product-id constants, screens and helpers such as tap, text and packFolder. The
 * await helper underlies the service checks: it subscribes, then polls the main looper until an
 * item or an error has arrived.
 */
package com.welrovik.ultrapop;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.adapter.StoreAdapter;
import com.welrovik.ultrapop.fragment.StoreInFragment;
import com.welrovik.ultrapop.service.ServiceHelper;

import io.reactivex.Flowable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServers;

import static com.welrovik.ultrapop.StoreTest.CELESTIAL;
import static com.welrovik.ultrapop.StoreTest.FILM;
import static com.welrovik.ultrapop.StoreTest.MONO;
import static com.welrovik.ultrapop.StoreTest.OFFER;
import static com.welrovik.ultrapop.StoreTest.RETRO;
import static com.welrovik.ultrapop.StoreTest.packFolder;
import static com.welrovik.ultrapop.StoreTest.tap;
import static com.welrovik.ultrapop.StoreTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the store jobs rest on: the store JSON, the pack states, download errors and the pack path checks. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    /** The first item the flowable emits, or its error; waits on the main looper as the app's own callers do. */
    private static Object await(Flowable<?> flowable) {
        // Both onNext and onError write the same reference, so it ends up holding either an item
        // or a Throwable. A flowable that completes without emitting leaves it null, which fails
        // the 15 s wait.
        AtomicReference<Object> result = new AtomicReference<>();
        flowable.subscribe(result::set, result::set);
        assertTrue(Host.waitFor(() -> result.get() != null, 15000));
        return result.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T first(Flowable<T> flowable) {
        Object result = await(flowable);
        // An error becomes an AssertionError carrying the throwable, so the test fails with the
        // original cause in its message.
        if (result instanceof Throwable) throw new AssertionError(result);
        return (T) result;
    }

    private static StoreModel pack(List<StoreModel> packs, String productId) {
        // Linear search by product id; an absent id fails with that id as the message.
        for (StoreModel pack : packs)
            if (pack.getProductId().equals(productId)) return pack;
        throw new AssertionError(productId);
    }

    /** Records the packs a download reports as downloaded. */
    private static class Listener implements BaseImageService.FiltersDownloadListener {
        /**
         * Only completed packs are recorded, so an empty list after a failed download shows that
         * no pack was reported as done.
         */
        final List<String> packs = new ArrayList<>();

        public void onCancel() {
        }

        public void onPackDownloaded(String packId) {
            packs.add(packId);
        }

        public void onDownloadError(String message) {
        }

        public void onFilterDownloaded(StoreDetailModel filter) {
        }

        public void onDownloadFinish() {
        }
    }

    @Test
    public void storeJsonMapsPriceTypesOfferAndItems() throws Exception {
        // prepareDevice returns the ServiceHelper wired to the stub servers; the stub store serves
        // four packs.
        ServiceHelper service = Host.prepareDevice();
        List<StoreModel> packs = first(service.getStoreData());
        assertEquals(4, packs.size());
        // "PAID" at price 0 is free; "ACTION" carries its dialog and page.
        assertEquals(StoreModel.Type.FREE, pack(packs, MONO).getType());
        StoreModel film = pack(packs, FILM);
        assertEquals(StoreModel.Type.PAID, film.getType());
        // A float delta is needed because the price is parsed into a float.
        assertEquals(0.99f, film.getPackPrice(), 0.0001f);
        assertEquals("$0.99", film.getDisplayPackPrice());
        assertEquals("3", film.getSize());
        assertEquals("Ultralab", film.getPackAuthor());
        assertEquals(StoreModel.Type.PAID, pack(packs, RETRO).getType());
        StoreModel celestial = pack(packs, CELESTIAL);
        assertEquals(StoreModel.Type.ACTION, celestial.getType());
        assertEquals("FOLLOW", celestial.getDisplayPackPrice());
        assertEquals("Follow", celestial.getActionSubmitButtonTitle());
        assertEquals("Later", celestial.getActionCancelButtonTitle());
        assertEquals("https://www.instagram.com/example/", celestial.getActionUrl());
        // The store's first offer goes with every pack.
        for (StoreModel pack : packs) {
            assertEquals(OFFER, pack.getOfferProductId());
            assertEquals("All packs $2.49", pack.getOfferTitle());
        }

        // The items of one pack come from a separate call. The file URL is built on the stub
        // store's base URL, and only the first two items are marked isVsco.
        List<StoreDetailModel> items = first(service.getStoreDetailData(FILM));
        assertEquals(3, items.size());
        StoreDetailModel warm = items.get(0);
        assertEquals("Film", warm.getPackTitle());
        assertEquals("Film Warm", warm.getTitle());
        assertEquals(StoreDetailModel.FilterType.FILTER, warm.getFilterType());
        assertEquals(StubServers.store().url() + "/files/02-film/film-warm.png", warm.getFile());
        assertEquals(Arrays.asList(true, true, false),
                Arrays.asList(items.get(0).isVsco(), items.get(1).isVsco(), items.get(2).isVsco()));
        // An unknown pack id reaches the subscriber as an error of type RuntimeException, not as
        // an empty list.
        assertTrue(await(service.getStoreDetailData("no.such.pack")) instanceof RuntimeException);

        // A pack bought on this account comes as "PURCHASED"; a store without offers leaves the offer empty.
        JSONObject bought = new JSONObject("{PackId:1,PackVersionId:1,Title:T,Description:D,ProductId:p,Icon:i,"
                + "Preview:v,FolderStore:[2,5],Author:{Name:A},Action:{Count:'4'},"
                + "Price:{Type:PURCHASED,Price:1.99,DisplayPrice:'$1.99',DownloadButtonTitle:Download}}");
        // org.json accepts the unquoted keys and values used in this literal. The expected pack
        // type of 5 matches the second FolderStore entry, and the null offer argument leaves the
        // offer id null.
        StoreModel model = new StoreModel(bought, null);
        assertEquals(StoreModel.Type.PURCHASED, model.getType());
        assertEquals(5, model.getPackType());
        assertNull(model.getOfferProductId());
        // Without Author the constructor throws JSONException, so that field is required.
        bought.remove("Author");
        try {
            new StoreModel(bought, null);
            fail();
        } catch (JSONException expected) {
        }

        // Gift codes and offer ids resolve to product ids.
        assertEquals(RETRO, first(service.checkGift("retrogift")));
        // An unknown gift code gives an empty string, not an error. getIds expands an offer id
        // into its product ids and maps a plain product id to itself.
        assertEquals("", first(service.checkGift("NOSUCHCODE")));
        assertEquals(Arrays.asList(FILM, RETRO), first(service.getIds(OFFER)));
        assertEquals(Arrays.asList(MONO), first(service.getIds(MONO)));
    }

    @Test
    public void storeRowsLabelEachPackState() {
        Application app = RuntimeEnvironment.getApplication();
        StoreAdapter adapter = new StoreAdapter(R.layout.store_item, app, null);
        // state, the server's display price, the label shown, its colour
        Object[][] states = {
                {StoreModel.Type.FREE, "Free", "FREE", android.R.color.holo_red_light},
                {StoreModel.Type.ACTION, "Follow", "FOLLOW", android.R.color.black},
                {StoreModel.Type.PAID, "$0.99", "$0.99", R.color.colorAccent},
                {StoreModel.Type.PURCHASED, "$0.99", "$0.99", android.R.color.darker_gray},
                {StoreModel.Type.DOWNLOADING, "$0.99", "DOWNLOADING…", android.R.color.darker_gray},
                {StoreModel.Type.DOWNLOADED, "Free", "DOWNLOADED", android.R.color.darker_gray}};
        List<StoreModel> models = new ArrayList<>();
        for (Object[] state : states) {
            // Every row gets the same title, author and size; only the state and the server's
            // display price vary between rows.
            StoreModel model = new StoreModel();
            model.setProductId("p");
            model.setPackTitle("Pack");
            model.setPackAuthor("Someone");
            model.setSize("3");
            model.setType((StoreModel.Type) state[0]);
            model.setDisplayPackPrice((String) state[1]);
            models.add(model);
        }
        adapter.addAll(models);
        for (int i = 0; i < states.length; i++) {
            // Each row gets a fresh holder, and the state's name is the assertion message so a
            // failure names the row. The table shows that FREE and ACTION upper-case the server
            // text, PAID and PURCHASED show the price as given, and DOWNLOADING and DOWNLOADED
            // replace it whatever it is.
            BaseAbstractAdapter.BaseRecycleViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 0);
            adapter.bindViewHolder(holder, i);
            TextView price = holder.itemView.findViewById(R.id.filters_price);
            assertEquals(states[i][0].toString(), states[i][2], price.getText().toString());
            assertEquals(states[i][0].toString(), app.getResources().getColor((Integer) states[i][3]), price.getCurrentTextColor());
            // Size "3" becomes "3 EFFECTS INCLUDED" and the author is upper-cased, whatever the
            // state.
            assertEquals("3 EFFECTS INCLUDED", text(holder.itemView, R.id.filters_size));
            assertEquals("BY SOMEONE", text(holder.itemView, R.id.filters_developer));
        }
    }

    @Test
    public void forcedProductIdOpensThatPackAndAnUnknownOneGoesBack() {
        StoreTest store = new StoreTest();
        MainActivity activity = store.home();
        Bundle args = new Bundle();
        // The id is passed in lower case, so the pack must still open; the lookup therefore
        // ignores case.
        args.putString("bundle.force.product.id", CELESTIAL.toLowerCase());
        activity.changeFragment(args, new StoreInFragment());
        assertTrue(store.shown() instanceof StoreInFragment);
        View pack = store.screen();
        assertTrue(Host.waitFor(() -> pack.findViewById(R.id.progress).getVisibility() == View.GONE, 15000));
        assertEquals("CELESTIAL", text(pack, R.id.detail_title));
        assertEquals("FOLLOW TO UNLOCK", text(pack, R.id.download_button_title));

        // An id the store does not have (a bundled pack's) leaves the screen again.
        int depth = activity.getFragmentManager().getBackStackEntryCount();
        StoreInFragment unknown = new StoreInFragment();
        args = new Bundle();
        args.putString("bundle.force.product.id", "UP_PRO_US_CRM_01");
        activity.changeFragment(args, unknown);
        store.shown();
        // The fragment removes itself asynchronously, so this polls for up to 15 s; afterwards the
        // Celestial screen is on top again.
        assertTrue(Host.waitFor(() -> !unknown.isAdded(), 15000));
        assertEquals(depth, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("CELESTIAL", text(store.screen(), R.id.detail_title));
    }

    @Test
    public void feedbackAndReviewPacksOpenTheAppsStorePage() {
        StoreTest store = new StoreTest();
        MainActivity activity = store.home();
        StoreModel celestial = pack(first(store.service.getStoreData()), CELESTIAL);
        for (String action : new String[]{"FEEDBACK", "REVIEW"}) {
            // Changing the display price turns the same pack into a feedback pack and then a
            // review pack. Both must open the app's market page through startActivityForResult
            // with request code 8 once the dialog is confirmed.
            celestial.setDisplayPackPrice(action);
            Bundle args = new Bundle();
            args.putParcelable("bundle.filter", celestial);
            activity.changeFragment(args, new StoreInFragment());
            View pack = store.screen();
            assertTrue(Host.waitFor(() -> pack.findViewById(R.id.progress).getVisibility() == View.GONE, 15000));
            tap(pack.findViewById(R.id.download_button_title));
            StoreTest.positive(ShadowDialog.getLatestDialog());
            ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_VIEW, page.intent.getAction());
            assertEquals("market://details?id=" + activity.getPackageName(), page.intent.getDataString());
            assertEquals(8, page.requestCode);
        }
    }

    @Test
    public void downloadErrorsLeaveThePackUninstalledAndQueued() throws Exception {
        StoreTest store = new StoreTest();
        RecyclerView list = store.openStore();
        View pack = store.openPack(list, 0);
        ServiceHelper service = store.service;

        // The server goes away before the download: the error is shown and the pack stays queued for resuming.
        int port = StubServers.store().port();
        StubServers.store().stop();
        try {
            tap(pack.findViewById(R.id.download_button_title));
            assertTrue(Host.waitFor(() -> store.snackbar() != null, 15000));
            // The exact error text depends on how the connection fails, so either fragment of it
            // is accepted.
            assertTrue(store.snackbar(), store.snackbar().contains("IOException") || store.snackbar().contains("Connect"));
        } finally {
            StubServers.store().start(port);
        }
        // The pack stays in the downloaded-packs preference set, so it is queued to resume, yet it
        // is not installed.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(store.activity)
                .getStringSet("pref.downloaded.packs", null).contains(MONO));
        assertFalse(store.installed("Mono"));

        // A filter file missing on the server: the pack is not saved as installed.
        List<StoreDetailModel> items = first(service.getStoreDetailData(MONO));
        // Only the second file is made unreachable. The whole download must then fail without
        // reporting the pack, so a partly downloaded pack is never marked installed.
        items.get(1).setFile(items.get(1).getFile() + ".missing");
        Listener listener = new Listener();
        assertTrue(await(service.downloadPack(items, listener)) instanceof Throwable);
        assertTrue(listener.packs.isEmpty());
        assertFalse(store.installed("Mono"));
    }

    @Test
    public void packFilesStayInsideTheirFolder() throws Exception {
        ServiceHelper service = Host.prepareDevice();
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

        // A pack title that climbs out of filtersPacks/ is refused before anything is written.
        List<StoreDetailModel> items = first(service.getStoreDetailData(MONO));
        // Every item gets a pack title leading two folders up; the download must fail, and no
        // escape folder may appear in the files or cache directory.
        for (StoreDetailModel item : items) item.setPackTitle("../../escape");
        Listener listener = new Listener();
        assertTrue(await(service.downloadPack(items, listener)) instanceof Throwable);
        assertTrue(listener.packs.isEmpty());
        assertFalse(new File(filesDir, "escape").exists());
        assertFalse(new File(IxdaRen.getCacheDirectory(), "escape").exists());

        // So is a filter title that climbs out of its pack folder.
        StoreDetailModel item = first(service.getStoreDetailData(MONO)).get(0);
        // A filter title leading one folder up must fail with IOException. Afterwards the Mono
        // pack folder exists but holds no file, so the check refuses the write without removing
        // the folder.
        item.setTitle("../outside");
        Object result = await(service.downloadFilter(item));
        assertTrue(String.valueOf(result), result instanceof IOException);
        assertFalse(new File(IxdaRen.getCacheDirectory(), "filtersPacks/outside.png").exists());
        assertTrue(packFolder("Mono").isDirectory());
        assertEquals(0, packFolder("Mono").list().length);
    }

    /**
     * A store list (as the edit screen's list, with a header) reports its inserts at the items' own positions,
     * finds an item by its list index past the header, and shows an item added once its filter exists.
     */
    @Test
    public void listAdapterReportsInsertsWhereTheItemsGoAndFindsThemByIndex() {
        Application app = RuntimeEnvironment.getApplication();
        StoreAdapter adapter = new StoreAdapter(R.layout.store_item, app, null);
        List<StoreModel> models = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            models.add(new StoreModel());
            models.get(i).setProductId("p" + i);
        }
        List<String> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        // Worked trace: two items are reported at 0 ("0+2") and the third at 2 ("2+1"). After the
        // header is set, the fourth item, at item index 3, is reported at 4 ("4+1"), offset by the
        // header.
        adapter.addAll(models.subList(0, 2));
        adapter.add(models.get(2));
        adapter.setHeader(new View(app));
        adapter.addAll(models.subList(3, 4));
        assertEquals(Arrays.asList("0+2", "2+1", "4+1"), inserted);
        // getItem takes the item index, so index 3 gives the fourth model even though a header now
        // sits before the items.
        assertEquals(models.get(0), adapter.getItem(0));
        assertEquals(models.get(3), adapter.getItem(3));

        // The filter is created before the next add; the test polls because the item may reach
        // getAll only after queued work has run.
        adapter.getFilter();
        adapter.add(models.get(4));
        assertTrue(Host.waitFor(() -> adapter.getAll().contains(models.get(4)), 3000));
    }

    @Test
    public void lockedPackRowSaysLocked() {
        Application app = RuntimeEnvironment.getApplication();
        StoreAdapter adapter = new StoreAdapter(R.layout.store_item, app, null);
        StoreModel model = new StoreModel();
        model.setProductId("p");
        model.setPackTitle("Pack");
        model.setPackAuthor("Someone");
        // No display price is set; the LOCKED state alone decides the label.
        model.setType(StoreModel.Type.LOCKED);
        adapter.add(model);
        BaseAbstractAdapter.BaseRecycleViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("LOCKED", text(holder.itemView, R.id.filters_price));
    }

    /** A store item passed through a Parcel keeps its filter type and folder. */
    @Test
    public void storeDetailKeepsItsFilterTypeAndFolderThroughAParcel() {
        StoreDetailModel item = new StoreDetailModel();
        item.setFilterType(StoreDetailModel.FilterType.TEXTURE);
        item.setFolderApplication(3);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The Parcel has to be rewound after writing, or the read would start at the end of the
        // data.
        parcel.setDataPosition(0);
        StoreDetailModel back = StoreDetailModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(StoreDetailModel.FilterType.TEXTURE, back.getFilterType());
        assertEquals(3, back.getFolderApplication());
    }
}
