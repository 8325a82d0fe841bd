/*
 * Robolectric tests that drive MainActivity from its home screen into the crop screen, which is
 * PreviewFragment, and on to EditFragment, with the image coming from the gallery, the camera, a
 * document picker or another app's view intent. The helpers below prepare the device through Host,
 * idle the main looper and read whichever fragment sits in R.id.fragment_container. Once an image
 * has loaded, the crop screen's title reads as width x height, so a test checks the image that
 * arrived by the size it wrote. Test images are solid JPEGs written to external storage, and
 * MediaStoreProvider serves the path of one of them from the static path field. Store events are
 * counted on the shared store server from StubServers.
 */
package com.welrovik.ultrapop;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultralabtools.views.CropImageView;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.fragment.EditFragment;
import com.welrovik.ultrapop.fragment.MainFragment;
import com.welrovik.ultrapop.fragment.PreviewFragment;
import com.welrovik.ultrapop.fragment.StoreFragment;
import com.welrovik.ultrapop.fragment.UnsplashFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: the home screen, an image opened from another app, and the crop screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class HomeAndCropTest {

    /** The phone's media store as the gallery's answer names it: row 42 is the given file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Shared between the test and the registered provider instance, so a test must set it
         * before the pick result arrives; no test code here clears it between tests.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Two forms reach row 42: a URI whose path ends in /42, as the gallery answer gives,
            // or a query whose first selection argument is "42". Any other id, such as 7, gets an
            // empty cursor with only the DATA column, so the app finds no file path.
            if (uri.getPath().endsWith("/42") || (args != null && "42".equals(args[0]))) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports JPEG, whatever row it names.
            return "image/jpeg";
        }

        /**
         * Writes are never needed here: insert, delete and update change nothing and report no
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Library statics outlive a test in the same run: ButterKnife drops clicks until the main looper runs its
     * reset, which a test ending right after a click never does, and FileProvider keeps the folders of the first
     * test that used it, while each test has its own.
     */
    @Before
    public void resetLibraryStatics() {
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and the idle that
     * follows runs work posted during those steps, such as the first fragment transaction, before
     * any assertion.
     */
    private static MainActivity start() {
        Host.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so posted clicks, transactions and UI
        // updates take effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(Activity activity) {
        // Idles first so a transaction committed by the last action has run before the container
        // is read, otherwise the old fragment could still be found.
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing id fails here with a clear assertion instead of a NullPointerException on the
        // click.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** A JPEG of the given size, written where another app would keep it. */
    private static File imageFile(String name, int width, int height) throws Exception {
        // Kept in external storage so the absolute path can go to MediaStoreProvider and
        // Uri.fromFile can name it in a view intent.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            writeImage(out, width, height);
        }
        return file;
    }

    private static void writeImage(OutputStream out, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single colour is enough: only the dimensions matter, since the crop title echoes them,
        // so 640 by 480 shows as "640x480".
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    private static String title(Activity activity) {
        TextView title = activity.findViewById(R.id.preview_title);
        // An empty string when the title view is absent lets waits poll before the crop screen
        // exists, without a null check.
        return title == null ? "" : title.getText().toString();
    }

    /** Waits for the crop screen to show a loaded image and returns its title. */
    private static String cropTitle(Activity activity) {
        // Polls for up to 10000 ms. The result of waitFor is ignored, so a timeout surfaces in the
        // caller as a title mismatch against the empty string.
        Host.waitFor(() -> shown(activity) instanceof PreviewFragment && title(activity).length() > 0, 10000);
        return title(activity);
    }

    private static String snackbar(Activity activity) {
        // Gives 5000 ms for a snackbar to be added; if none appears the method returns null and
        // the caller's assertEquals fails.
        Host.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null, 5000);
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static int events(String name) {
        int count = 0;
        // Counts only events whose name matches, so a test compares counts before and after an
        // action rather than absolute totals.
        for (stubserver.StoreServer.Event event : StubServers.store().events()) {
            if (name.equals(event.name)) count++;
        }
        return count;
    }

    @Test
    public void homeButtonsOpenTheirScreensAndIntents() {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof MainFragment);
        View menu = activity.findViewById(R.id.bottom_sheet_menu);
        assertEquals(View.GONE, menu.getVisibility());
        click(activity, R.id.more);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(activity, R.id.chat);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals("mailto:" + activity.getString(R.string.home_contact_email), chat.getDataString());
        click(activity, R.id.contribute);
        assertEquals(activity.getString(R.string.home_contribute_url), shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, R.id.privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.home_privacy_url), privacy.getDataString());
        // The billing stand-in has nothing bought: restore says so.
        click(activity, R.id.restore_purchse);
        assertEquals(activity.getString(R.string.error_hasnt_purchases) + " " + activity.getString(R.string.app_name),
                snackbar(activity));
        click(activity, R.id.close_more);
        assertEquals(View.GONE, menu.getVisibility());

        // Read before opening the store, since the shared store server may already hold open
        // events; the wait then needs exactly one more.
        int opened = events("EVENT_STORE_OPEN");
        click(activity, R.id.more);
        click(activity, R.id.store);
        assertTrue(shown(activity) instanceof StoreFragment);
        assertTrue(Host.waitFor(() -> events("EVENT_STORE_OPEN") == opened + 1, 5000));
        // Back pops the store entry and returns to the home fragment.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof MainFragment);

        // The Unsplash screen's progress circle animates without end, which idling the looper would follow for
        // ever: the transaction is run on its own.
        activity.findViewById(R.id.unsplash).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof UnsplashFragment);
    }

    @Test
    public void backClosesTheMenuThenLeavesTheApp() {
        // The first back only hides the open menu; only the second, with the menu closed, finishes
        // the activity.
        MainActivity activity = start();
        click(activity, R.id.more);
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_sheet_menu).getVisibility());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutInternetUnsplashAndStoreSayNoConnection() {
        MainActivity activity = start();
        // With no active network the app treats the device as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, R.id.unsplash);
        assertEquals(activity.getString(R.string.no_internet_connection), snackbar(activity));
        click(activity, R.id.more);
        click(activity, R.id.store);
        // The store is never opened: home stays shown and the back stack keeps the single entry it
        // has at home.
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPickReachesCropAndApplyOpensEdit() throws Exception {
        // Set before the provider is registered and before the result arrives, since the app
        // queries the provider only while handling the pick result.
        MediaStoreProvider.path = imageFile("picked.jpg", 640, 480).getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = start();
        Host.screenshot(activity, "home-1-main");
        click(activity, R.id.more);
        Host.screenshot(activity, "home-1-menu");
        click(activity, R.id.close_more);
        click(activity, R.id.gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The result answers the same intent that was started, carrying row 42, which
        // MediaStoreProvider maps to picked.jpg.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        assertEquals("640x480", cropTitle(activity));
        Host.screenshot(activity, "home-2-gallery-crop");

        // Applying without touching the crop passes the whole image on, so the edit screen gets
        // all 640 by 480 pixels.
        click(activity, R.id.previewSubmit);
        assertTrue(Host.waitFor(() -> shown(activity) instanceof EditFragment, 10000));
        Bitmap photo = activity.getDataModel().getPhoto();
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // The app also writes the photo to a cache file, whose path the data model keeps.
        assertTrue(new File(activity.getDataModel().getCachedPath()).isFile());
        // A condition that never holds simply spends the full 1000 ms before the screenshot is
        // taken.
        Host.waitFor(() -> false, 1000);
        Host.screenshot(activity, "home-3-gallery-edit");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraCaptureReachesCrop() throws Exception {
        // On a phone the shared Pictures folder lies in the external storage, as the FileProvider paths say.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity activity = start();
        click(activity, R.id.camera);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent names where the camera should write; the test writes the image there
        // through the content resolver, and the result carries no data because the image is
        // already at that URI.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            writeImage(out, 300, 200);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("300x200", cropTitle(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageOpenedFromAnotherAppReachesCrop() throws Exception {
        // Called directly because start() builds the activity without an intent, and here the view
        // intent must reach the activity at creation.
        Host.prepareDevice();
        File file = imageFile("shared.jpg", 500, 700);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/jpeg");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals("500x700", cropTitle(activity));
        // Back from the crop screen is the home screen.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void openedUriThatNamesNoFileStaysHome() throws Exception {
        Host.prepareDevice();
        // A zero-byte file in the cache folder, exposed through the app's FileProvider authority:
        // the app receives a content URI with nothing to decode.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        file.createNewFile();
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.welrovik.ultrapop.fileprovider", file);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg")).setup().get();
        // With no image to load, the app stays on home instead of showing the crop screen.
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageOpenedWhileRunningReplacesTheScreensAboveHome() throws Exception {
        File file = imageFile("later.jpg", 400, 300);
        Host.prepareDevice();
        // The controller is kept so the test can pause, deliver a new intent and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        click(activity, R.id.store);
        assertTrue(shown(activity) instanceof StoreFragment);
        // Pausing, delivering the intent and resuming mirrors how the system hands a new intent to
        // an activity that is already running.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/jpeg"));
        controller.resume();
        assertEquals("400x300", cropTitle(activity));
        // Two entries: the home entry, then the crop screen, which takes the store's place rather
        // than stacking above it.
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("PreviewFragment", activity.getFragmentManager().getBackStackEntryAt(1).getName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cancelledPickOrCaptureGoesBackHome() {
        // The camera button builds its output file in the shared Pictures folder, so that folder
        // must lie where the FileProvider paths reach.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity activity = start();
        click(activity, R.id.gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shown(activity) instanceof MainFragment);
        click(activity, R.id.camera);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shown(activity) instanceof MainFragment);
        // Both cancellations return to home with the back stack back at its single home entry.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickThatNamesNoFileGoesBackHome() {
        // Registered without setting path; id 7 never matches a row either way, so the cursor is
        // empty.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = start();
        click(activity, R.id.gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void documentPickIsReadThroughTheMediaStore() throws Exception {
        MediaStoreProvider.path = imageFile("document.jpg", 320, 320).getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The phone's media documents provider, which the picker's answer names.
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.packageName = "com.android.providers.media";
        documents.providerInfo.name = "com.android.providers.media.MediaDocumentsProvider";
        documents.providerInfo.authority = "com.android.providers.media.documents";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        MainActivity activity = start();
        click(activity, R.id.gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The document id decodes to image:42, and its number reaches MediaStoreProvider as the
        // first selection argument, matching row 42.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        assertEquals("320x320", cropTitle(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void draggingACornerCropsToTheSizeInTheTitle() throws Exception {
        Host.prepareDevice();
        File file = imageFile("drag.jpg", 640, 480);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        assertEquals("640x480", cropTitle(activity));
        CropImageView crop = activity.findViewById(R.id.previewImage);
        // The image matrix maps bitmap pixels to the view's content area; adding the padding turns
        // that into view coordinates, which is what touch events use.
        Matrix matrix = new Matrix(crop.getImageMatrix());
        matrix.postTranslate(crop.getPaddingLeft(), crop.getPaddingTop());
        // The bitmap's bottom-right corner (640, 480) and its centre (320, 240), mapped together
        // so the drag runs from one to the other.
        float[] points = {640, 480, 320, 240};
        matrix.mapPoints(points);
        long time = SystemClock.uptimeMillis();
        // All three events share one down time, forming a single gesture that drags the corner to
        // the centre.
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, points[2], points[3], 0));
        // Read at once without waiting: dragging the corner from 640x480 to the centre leaves a
        // crop of 320 by 240.
        assertEquals("320x240", title(activity));

        click(activity, R.id.previewSubmit);
        assertTrue(Host.waitFor(() -> shown(activity) instanceof EditFragment, 10000));
        // Apply hands on only the cropped region, so the edit photo has the crop's size, not the
        // source size.
        assertEquals(320, activity.getDataModel().getPhoto().getWidth());
        assertEquals(240, activity.getDataModel().getPhoto().getHeight());
    }

    @Test
    public void rotationKeepsTheOpenScreenAndTheBackStack() {
        Host.prepareDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.store);
        // recreate() destroys the activity and builds a new one from its saved state, as a
        // rotation does, so the new instance is fetched afterwards.
        controller.recreate();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof StoreFragment);
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
    }
}
