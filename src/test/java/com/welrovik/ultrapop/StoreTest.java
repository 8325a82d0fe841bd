/*
 * Drives the store screens under Robolectric against the stub store server. Each test builds
 * MainActivity through home(), walks to the store or a pack screen with tap(), and then checks
 * views, dialogs, snackbars, pack folders on disk and the events the server recorded. The service,
 * activity and eventsBefore fields are set per test, and events() reads only what came after
 * eventsBefore. Tests that stop the server pause frames and restart the server on the same port in
 * finally blocks. Ownership set through IabHelper is cleared after every test.
 */
package com.welrovik.ultrapop;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IabHelper;
import com.welrovik.ultralabtools.app.IxdaRen;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.activity.StoreActivity;
import com.welrovik.ultrapop.activity.StoreInActivity;
import com.welrovik.ultrapop.adapter.StoreInAdapter;
import com.welrovik.ultrapop.fragment.MainFragment;
import com.welrovik.ultrapop.fragment.StoreFragment;
import com.welrovik.ultrapop.fragment.StoreInFragment;
import com.welrovik.ultrapop.service.ServiceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StoreServer;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8, 9, 10 and 13: the store, one pack (download, buy, offer, action), restore purchases and the store
 * events, from the home screen against the store replacement server (stubs/data/store).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Product ids of the four catalogue packs and the offer, checked against event values and
     * passed to IabHelper.setOwnedForTest to make an item count as owned.
     */
    static final String MONO = "com.welrovik.ultrapop.pack.mono";
    static final String FILM = "com.welrovik.ultrapop.pack.film";
    static final String CELESTIAL = "UP_PRO_FL_PFL_01";
    static final String RETRO = "com.welrovik.ultrapop.pack.retro";
    static final String OFFER = "com.welrovik.ultrapop.offer.all";

    ServiceHelper service;
    MainActivity activity;
    /**
     * Size of the server's event log when home() ran. The log keeps growing across tests, so
     * events() starts reading at this index.
     */
    int eventsBefore;

    @After
    public void ownNothing() {
        // Without this, an item marked owned would stay owned in later tests, and their buys would
        // skip the error path they expect.
        IabHelper.clearOwnedForTest();
    }

    // ---- helpers -------------------------------------------------------------------------------------------

    MainActivity home() {
        // Taken before the activity is built, so that the open and impression events this test
        // causes land after the mark.
        eventsBefore = StubServers.store().events().size();
        // Host.prepareDevice returns the ServiceHelper that installed() and getAllFilters read
        // from.
        service = Host.prepareDevice();
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // the screen posted while starting.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every main-looper task that is due now; tasks posted with a delay stay queued until
        // the clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap; idling lets ButterKnife's debouncing accept the next one. */
    static void tap(View view) {
        // A missing view id fails here as an assertion, instead of as a NullPointerException
        // inside performClick.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    Fragment shown() {
        // Idling first lets a fragment transaction that the last tap posted commit before the
        // container is looked up.
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    View screen() {
        return shown().getView();
    }

    /** Home, "more", store; returns the catalogue once the server's four packs are in it. */
    RecyclerView openStore() {
        home();
        tap(activity.findViewById(R.id.more));
        tap(activity.findViewById(R.id.store));
        assertTrue(shown() instanceof StoreFragment);
        RecyclerView list = screen().findViewById(R.id.list);
        // The catalogue loads asynchronously, so this waits up to 15 s for the server's four packs
        // to reach the adapter.
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == 4, 15000));
        return list;
    }

    static View row(RecyclerView list, int position) {
        // RecyclerView lays out only visible rows and findViewByPosition returns null for the
        // others, so the row is scrolled in and the layout pass is given up to 2 s.
        list.scrollToPosition(position);
        Host.waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a catalogue row and returns the pack screen once its details are in. */
    View openPack(RecyclerView list, int position) {
        tap(row(list, position));
        assertTrue(shown() instanceof StoreInFragment);
        View pack = screen();
        // The pack's details have arrived once its progress view is GONE.
        assertTrue(Host.waitFor(() -> pack.findViewById(R.id.progress).getVisibility() == View.GONE, 15000));
        return pack;
    }

    String snackbar() {
        // The snackbar view is looked up from the whole window; when no snackbar is showing the
        // lookup gives null and so does this method.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Values of the events of that name the server has had since this test's home screen. */
    List<String> events(String name) {
        List<String> values = new ArrayList<>();
        List<StoreServer.Event> all = StubServers.store().events();
        // Walks only the entries since eventsBefore, in server order, and keeps duplicate values.
        for (StoreServer.Event event : all.subList(eventsBefore, all.size()))
            if (name.equals(event.name)) values.add(event.value);
        return values;
    }

    static File packFolder(String title) {
        // Installed packs are unpacked to filtersPacks/<title> under the cache directory, for
        // example filtersPacks/Mono.
        return new File(IxdaRen.getCacheDirectory(), "filtersPacks/" + title);
    }

    /**
     * True only when every given title is in getInstalledPacks. With no titles the loop never runs
     * and the result is true.
     */
    boolean installed(String... titles) {
        for (String title : titles)
            if (!service.getInstalledPacks().contains(title)) return false;
        return true;
    }

    static void positive(Dialog dialog) {
        // Taps the positive button of an appcompat AlertDialog; the cast fails for any other kind
        // of dialog.
        tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    void redeem(String code) {
        // Opens the gift dialog from the current store screen, types the code into the first
        // EditText found in the dialog's window, and confirms.
        tap(screen().findViewById(R.id.store_gift));
        Dialog dialog = ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(code);
        positive(dialog);
    }

    static EditText editText(View view) {
        // Depth-first search of the view tree that returns the first EditText it finds, or null
        // when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    // ---- job 8: the store -----------------------------------------------------------------------------------

    @Test
    public void storeListsTheServersPacksWithTheirStatesAndReportsEvents() {
        RecyclerView list = openStore();
        // Expected title, price label and size label for each row, in catalogue order. The price
        // label depends on each pack's state: free, paid or follow-to-unlock.
        String[][] rows = {{"MONO", "FREE", "2 EFFECTS INCLUDED"}, {"FILM", "$0.99", "3 EFFECTS INCLUDED"},
                {"CELESTIAL", "FOLLOW", "2 EFFECTS INCLUDED"}, {"RETRO", "$1.99", "2 EFFECTS INCLUDED"}};
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            assertEquals(rows[i][0], text(row, R.id.filters_title));
            assertEquals(rows[i][1], text(row, R.id.filters_price));
            assertEquals(rows[i][2], text(row, R.id.filters_size));
            assertEquals("BY ULTRALAB", text(row, R.id.filters_developer));
        }

        tap(screen().findViewById(R.id.store_close));
        assertTrue(shown() instanceof MainFragment);
        // Events reach the server in the background, so the test waits for the close event before
        // it reads the rest of the log.
        assertTrue(Host.waitFor(() -> !events("EVENT_STORE_CLOSE").isEmpty(), 5000));
        assertTrue(events("EVENT_PACK_IMPRESSION").contains(MONO));
        StoreServer.Event open = null;
        List<StoreServer.Event> all = StubServers.store().events();
        // Keeps the last store-open event in this test's range, so a repeated open is checked with
        // its latest parameters.
        for (StoreServer.Event event : all.subList(eventsBefore, all.size()))
            if ("EVENT_STORE_OPEN".equals(event.name)) open = event;
        assertNotNull(open);
        assertEquals(IxdaRen.uniqueDeviceId, open.params.get("idfa"));
        assertEquals(IxdaRen.projectId, open.params.get("projectId"));
    }

    @Test
    public void storeRetriesAfterAnErrorOnceTheServerIsBack() throws Exception {
        // The port is kept so that the server comes back where the app's requests already point.
        int port = StubServers.store().port();
        home();
        tap(activity.findViewById(R.id.more));
        // From here frames come only as the test moves the clock, so the spinning progress circle cannot keep
        // the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        try {
            StubServers.store().stop();
            try {
                tap(activity.findViewById(R.id.store));
                // The request fails and the store schedules another one 10 s on.
                assertTrue(Host.waitFrames(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                        > SystemClock.uptimeMillis() + 5000, 15000));
                // While the retry is pending, the list stays empty and the spinner stays visible.
                assertEquals(0, ((RecyclerView) screen().findViewById(R.id.list)).getAdapter().getItemCount());
                assertEquals(View.VISIBLE, screen().findViewById(R.id.progress).getVisibility());
            } finally {
                StubServers.store().start(port);
            }
            // Moving the looper clock 10 s runs the queued retry, this time against the restarted
            // server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            RecyclerView list = screen().findViewById(R.id.list);
            // Frames are still paused, so waitFrames advances them while the retried fetch fills
            // the list.
            assertTrue(Host.waitFrames(() -> list.getAdapter().getItemCount() == 4, 15000));
            assertEquals(View.GONE, screen().findViewById(R.id.progress).getVisibility());
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void giftCodeDownloadsItsPackAndAnUnknownCodeNone() {
        openStore();
        redeem("NOSUCHCODE");
        // The newest dialog after confirming a code is the progress dialog of the gift check.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Host.waitFor(() -> !progress.isShowing(), 10000));
        // An unknown code creates no pack directory at all, not even the filtersPacks parent.
        assertFalse(new File(IxdaRen.getCacheDirectory(), "filtersPacks").exists());

        redeem("RETROGIFT");
        // RETROGIFT unlocks RETRO, which is installed under the title Retro with both of its
        // effect images.
        assertTrue(Host.waitFor(() -> installed("Retro"), 15000));
        assertTrue(new File(packFolder("Retro"), "Retro 70s.png").isFile());
        assertTrue(new File(packFolder("Retro"), "Retro 80s.png").isFile());
        assertTrue(Host.waitFor(() -> events("EVENT_PACK_DOWNLOAD").contains(RETRO), 5000));
    }

    // ---- job 9: one pack ------------------------------------------------------------------------------------

    @Test
    public void packShowsItsDetailsAndItems() {
        // Row 1 of the catalogue is FILM, the $0.99 pack.
        View pack = openPack(openStore(), 1);
        assertEquals("FILM", text(pack, R.id.detail_title));
        assertEquals("WARM, COOL AND FADED FILM STOCKS", text(pack, R.id.detail_text));
        assertEquals("BUY $0.99", text(pack, R.id.download_button_title));
        // The VSCO items only, between the header and the "see all" footer ...
        RecyclerView items = pack.findViewById(R.id.list);
        // The four adapter items are the header, two items and the footer; getAll returns only the
        // two items.
        assertEquals(4, items.getAdapter().getItemCount());
        List<String> titles = new ArrayList<>();
        for (StoreDetailModel item : ((StoreInAdapter) items.getAdapter()).getAll())
            titles.add(item.getTitle());
        assertEquals("[Film Warm, Film Cool]", titles.toString());
        // ... and every item in the panel the footer opens; back closes the panel first.
        View panel = pack.findViewById(R.id.store_in_view_parent);
        RecyclerView all = panel.findViewById(R.id.list);
        // The panel lists all of the pack's effects: three, matching the "3 EFFECTS INCLUDED"
        // label in the catalogue.
        assertEquals(3, all.getAdapter().getItemCount());
        tap(((ViewGroup) row(items, 3)).getChildAt(0)); // the footer's own view
        assertTrue(Host.waitFor(() -> panel.getVisibility() == View.VISIBLE, 2000));
        assertEquals("Film", text(panel, R.id.store_in_list_title));
        View third = row(all, 2);
        // Positions are 1-based and two digits wide, so the third row reads "03".
        assertEquals("03", text(third, R.id.position));
        assertEquals("FILM FADE", text(third, R.id.filter_name));
        activity.onBackPressed();
        assertTrue(Host.waitFor(() -> panel.getVisibility() == View.GONE, 2000));
        assertTrue(shown() instanceof StoreInFragment);
        assertTrue(Host.waitFor(() -> events("EVENT_PACK_OPEN").contains(FILM), 5000));
    }

    @Test
    public void freePackDownloadsWithProgressAndIsThenAnInstalledPack() {
        RecyclerView list = openStore();
        View pack = openPack(list, 0);
        assertEquals("DOWNLOAD", text(pack, R.id.download_button_title));
        tap(pack.findViewById(R.id.download_button_title));
        // Tapping DOWNLOAD on the free pack shows a MaterialDialog whose maximum progress is 2,
        // the number of Mono's effects.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(2, progress.getMaxProgress());

        // The test waits until the pack is installed and the progress dialog has closed, then
        // checks that the progress reached its maximum of 2.
        assertTrue(Host.waitFor(() -> installed("Mono") && !progress.isShowing(), 15000));
        assertEquals(2, progress.getCurrentProgress());
        for (String name : new String[]{"Mono Soft.png", "Mono Hard.png", "preview_image.png"})
            assertTrue(name, new File(packFolder("Mono"), name).isFile());
        assertEquals("DOWNLOADED", text(pack, R.id.download_button_title));
        // Once the pack is installed, the button reads DOWNLOADED and is disabled.
        assertFalse(pack.findViewById(R.id.download_button_title).isEnabled());
        assertTrue(Host.waitFor(() -> events("EVENT_PACK_DOWNLOAD").contains(MONO), 5000));

        // The edit screen's list (getAllFilters) now has the pack with its two filters from that folder.
        AtomicReference<List<FiltersPackModel>> packs = new AtomicReference<>();
        // The list is delivered through a callback, so the test stores it in an AtomicReference
        // and waits up to 5 s for it to be set.
        service.getAllFilters().subscribe(packs::set);
        assertTrue(Host.waitFor(() -> packs.get() != null, 5000));
        FiltersPackModel mono = null;
        for (FiltersPackModel p : packs.get())
            if ("Mono".equals(p.getPackName())) mono = p;
        assertNotNull(mono);
        // A downloaded pack reports isFromAssets false, and each filter's path points to a file in
        // its cache folder.
        assertFalse(mono.isFromAssets());
        assertEquals(2, mono.getFilters().size());
        for (FilterModel filter : mono.getFilters())
            assertTrue(new File(filter.getPath()).isFile());

        // Back in the store the pack shows as downloaded.
        tap(pack.findViewById(R.id.detail_back));
        assertTrue(shown() instanceof StoreFragment);
        RecyclerView again = screen().findViewById(R.id.list);
        // The catalogue row rebuilt after going back shows the new state in its price label.
        assertEquals("DOWNLOADED", text(row(again, 0), R.id.filters_price));
    }

    @Test
    public void paidPackBuyEndsInTheUnpaidPathUntilOwned() {
        View pack = openPack(openStore(), 1);
        tap(pack.findViewById(R.id.download_button_title));
        // The first tap on a paid pack does not buy it; it shows the action panel holding the BUY
        // action.
        View buyPanel = pack.findViewById(R.id.action_view);
        assertTrue(Host.waitFor(() -> buyPanel.getVisibility() == View.VISIBLE, 2000));
        assertEquals("BUY $0.99", text(buyPanel, R.id.detail_action));
        tap(buyPanel.findViewById(R.id.detail_action));
        assertTrue(Host.waitFor(() -> "Error when buying a item".equals(snackbar()), 5000));
        // A fixed 500 ms pause gives any download that was started by mistake time to create the
        // pack folder before its absence is checked.
        Host.waitFor(() -> false, 500);
        assertFalse(packFolder("Film").exists());
        assertFalse(installed("Film"));

        // Once the account owns it, the same tap buys and downloads it.
        IabHelper.setOwnedForTest(FILM);
        tap(buyPanel.findViewById(R.id.detail_action));
        assertTrue(Host.waitFor(() -> installed("Film"), 15000));
        assertTrue(Host.waitFor(() -> events("EVENT_PACK_BUYED").contains(FILM), 5000));
    }

    @Test
    public void offerFailsUnpaidAndOnceOwnedDownloadsEveryPaidPack() {
        View pack = openPack(openStore(), 1);
        // On the paid pack, the same first tap also fills in the offer view that the following
        // checks read.
        tap(pack.findViewById(R.id.download_button_title));
        View offer = pack.findViewById(R.id.pack_offer_view);
        assertEquals("FILM AND RETRO IN ONE OFFER", text(offer, R.id.offer_description));
        assertEquals("ALL PACKS $2.49", text(offer, R.id.offer_action));
        tap(offer.findViewById(R.id.offer_action));
        assertTrue(Host.waitFor(() -> "Error when buying a item".equals(snackbar()), 5000));

        IabHelper.setOwnedForTest(OFFER);
        tap(offer.findViewById(R.id.offer_action));
        // Buying the owned offer asks before downloading. The dialog is created asynchronously, so
        // the test waits until the newest dialog is a MaterialDialog.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 5000));
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download all purchased packs?", question.getContentView().getText().toString());
        tap(question.getActionButton(DialogAction.POSITIVE));
        assertTrue(Host.waitFor(() -> installed("Film", "Retro"), 20000));
        // The offer covers only the paid packs, FILM and RETRO, so the free Mono pack stays
        // uninstalled.
        assertFalse(installed("Mono"));
        assertTrue(Host.waitFor(() -> events("EVENT_OFFER_BUYED").contains(OFFER), 5000));
    }

    @Test
    public void actionPackOpensItsPageAndUnlocksOnReturn() {
        // Row 2 of the catalogue is CELESTIAL, which unlocks by following a page rather than by
        // paying.
        View pack = openPack(openStore(), 2);
        assertEquals("FOLLOW TO UNLOCK", text(pack, R.id.download_button_title));
        tap(pack.findViewById(R.id.download_button_title));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Follow us on Instagram to unlock this pack.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        positive(ask);

        // The app opens the page with startActivityForResult; delivering RESULT_OK for that intent
        // is what makes the pack unlock and install.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, page.intent.getAction());
        assertEquals("https://www.instagram.com/example/", page.intent.getDataString());
        assertFalse(installed("Celestial"));
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        assertTrue(Host.waitFor(() -> installed("Celestial"), 15000));
    }

    // ---- job 10: restore purchases --------------------------------------------------------------------------

    @Test
    public void restoreWithNothingBoughtSaysSo() {
        home();
        tap(activity.findViewById(R.id.more));
        // With nothing owned, restore only shows a message and leaves the pack directory
        // uncreated.
        tap(activity.findViewById(R.id.restore_purchse));
        assertTrue(Host.waitFor(() -> snackbar() != null, 5000));
        assertEquals("There are no purchases to restore in Ultrapop", snackbar());
        assertFalse(new File(IxdaRen.getCacheDirectory(), "filtersPacks").exists());
    }

    @Test
    public void restoreExpandsAnOwnedOfferIntoItsPacksAndDownloadsThem() {
        // Ownership is set before the home screen exists, so restore finds the offer already
        // owned.
        IabHelper.setOwnedForTest(OFFER);
        home();
        tap(activity.findViewById(R.id.more));
        tap(activity.findViewById(R.id.restore_purchse));
        assertTrue(Host.waitFor(() -> installed("Film", "Retro"), 20000));
        assertFalse(installed("Mono"));
        // A successful restore shows no snackbar.
        assertNull(snackbar());
        assertTrue(new File(packFolder("Film"), "Film Fade.png").isFile());
    }

    // ---- the gift check's progress and the fetch retries ----------------------------------------------------

    /** The gift check's progress closes when the server answers and, with a message, when it can't be reached. */
    @Test
    public void giftCheckProgressClosesOnAnAnswerAndOnAnError() throws Exception {
        openStore();
        int port = StubServers.store().port();
        // The server is stopped only after the catalogue has loaded, so the gift check is the only
        // request that fails.
        StubServers.store().stop();
        try {
            redeem("RETROGIFT");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(Host.waitFor(() -> !progress.isShowing() && "Connection error".equals(snackbar()), 10000));
        } finally {
            StubServers.store().start(port);
        }

        // The other version's store screen: a code the store doesn't know, then no server.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        RecyclerView list = store.findViewById(R.id.list);
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == 4, 15000));
        for (boolean reachable : new boolean[]{true, false}) {
            // In the second round the server is stopped before the code is sent and restarted in
            // the finally block, even if the check fails.
            if (!reachable) StubServers.store().stop();
            try {
                tap(store.findViewById(R.id.store_gift));
                Dialog ask = ShadowDialog.getLatestDialog();
                editText(ask.getWindow().getDecorView()).setText("NOSUCHCODE");
                positive(ask);
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(Host.waitFor(() -> !progress.isShowing(), 10000));
            } finally {
                if (!reachable) StubServers.store().start(port);
            }
        }
        TextView message = store.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Only the message left after the last round is read: the connection error from the round
        // without a server.
        assertEquals("Connection error", message.getText().toString());
    }

    /** The other version's store and pack screens retry a failed fetch 10 s on only while they exist. */
    @Test
    public void storeScreensStopRetryingAFailedFetchOnceDestroyed() throws Exception {
        service = Host.prepareDevice();
        StoreModel pack = new StoreModel();
        pack.setProductId(MONO);
        pack.setPackTitle("Mono");
        // StoreInActivity is given the pack to show as a StoreModel extra under "bundle.filter";
        // MONO is enough for it to start a fetch.
        Intent[] intents = {new Intent(service, StoreActivity.class),
                new Intent(service, StoreInActivity.class).putExtra("bundle.filter", pack)};
        int port = StubServers.store().port();
        ShadowChoreographer.setPaused(true);
        StubServers.store().stop();
        try {
            for (Intent intent : intents) {
                // Each activity class is loaded from its intent's component, so one loop covers
                // both screens.
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                assertTrue(Host.waitFrames(StoreTest::retryScheduled, 15000));
                // Destroying the screen has to remove its pending retry from the main looper.
                screen.pause().stop().destroy();
                assertFalse(retryScheduled());
            }
        } finally {
            StubServers.store().start(port);
            ShadowChoreographer.setPaused(false);
        }
    }

    /**
     * A retry 10 s away is the only kind of task expected beyond 5 s. For example, with uptime at
     * 1000 ms a retry lands at 11000 ms, which exceeds the 6000 ms threshold, while a frame
     * callback does not.
     */
    private static boolean retryScheduled() {
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 5000;
    }
}
