/*
 * Robolectric tests of the share screen. Each test either puts a solid red photo straight into
 * MainActivity's data model and opens ShareFragment, or walks the whole path from an outside
 * ACTION_VIEW intent through preview and edit. Taps then drive the screen, and the tests check the
 * fragment shown, the Snackbar text, the JPEG written under the external Pictures folder, the
 * intent started, or a log line. Every step runs on the paused main looper, so click and shown
 * drain it before anything is asserted. Background saves are polled for with Host.waitFor, and the
 * share helpers rely on save finding exactly one JPEG.
 */
package com.welrovik.ultrapop;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovik.ultralabtools.models.DataModel;
import com.welrovik.ultrapop.activity.MainActivity;
import com.welrovik.ultrapop.fragment.EditFragment;
import com.welrovik.ultrapop.fragment.MainFragment;
import com.welrovik.ultrapop.fragment.PreviewFragment;
import com.welrovik.ultrapop.fragment.ShareFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the share screen, opened by the edit screen with the edited photo. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Size of the test photo; the watermark points in the logo tests are worked out from these two
     * values.
     */
    private static final int W = 400, H = 300;

    /**
     * Runs every task queued on the paused main looper. Fragment commits and click handlers posted
     * there would otherwise not have run when a test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a pending changeFragment transaction is applied before the lookup;
     * returns null when the container holds no fragment.
     */
    private static Fragment shown(Activity activity) {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * A solid red image, so isRed can tell photo pixels from watermark pixels in both the preview
     * and the saved file.
     */
    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** The data model holds the edited photo; the share screen opens as EditFragment.openSharing opens it. */
    private static MainActivity openShare(Bitmap photo) throws Exception {
        // The device is prepared before the activity is built; the model gets the bitmap and the
        // path of a JPEG that Host.jpeg writes from it.
        Host.prepareDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.putData(new DataModel(photo, Host.jpeg(photo).getAbsolutePath()));
        activity.changeFragment(null, new ShareFragment());
        assertTrue(shown(activity) instanceof ShareFragment);
        return activity;
    }

    /** The whole way: a photo opened from another app, cropped, edited, then shared. */
    private static MainActivity openShareFromEdit() throws Exception {
        Host.prepareDevice();
        // A file Uri in an ACTION_VIEW intent makes the activity start as if another app had
        // handed it the photo.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.jpeg(photo(W, H))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shown(activity) instanceof PreviewFragment);
        // The preview decodes the image asynchronously, so this waits up to 5 s for a drawable
        // before the submit button is tapped.
        Host.waitFor(() -> ((ImageView) activity.findViewById(R.id.previewImage)).getDrawable() != null, 5000);
        click(activity, R.id.previewSubmit);
        // Cropping and opening the edit screen take longer, hence the 10 s limit here.
        assertTrue(Host.waitFor(() -> shown(activity) instanceof EditFragment, 10000));
        click(activity, R.id.preview_share);
        assertTrue(shown(activity) instanceof ShareFragment);
        return activity;
    }

    /**
     * Taps the view, then drains the looper so the work the handler posted has run on return.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The newest Snackbar's text in the view tree, or null. */
    private static String message(View view) {
        // Depth-first walk: a later snackbar_text in tree order overwrites an earlier match, so
        // the last one found is returned, or null when there is none.
        String text = null;
        if (view.getId() == android.support.design.R.id.snackbar_text) text = ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = message(((ViewGroup) view).getChildAt(i));
                if (child != null) text = child;
            }
        }
        return text;
    }

    private static String message(Activity activity) {
        return message(activity.getWindow().getDecorView());
    }

    /**
     * Polls for up to 5 s, then returns the text present at that moment whether or not it matched,
     * so a failing assertEquals shows the actual message.
     */
    private static String waitForMessage(Activity activity, String expected) {
        Host.waitFor(() -> expected.equals(message(activity)), 5000);
        return message(activity);
    }

    /** Pictures as the MediaStore fills it (Robolectric's media provider keeps it under getExternalStorageDirectory()). */
    private static File pictures() {
        // Both save checks and pictureOf compare against this folder, so it must match where the
        // media provider places the files.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
    }

    private static File[] savedPictures() {
        // File.listFiles returns null when the folder does not exist; the empty array lets the
        // count checks read 0 before any save.
        File[] files = pictures().listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    /** Saves through the save button and returns the one JPEG it left in Pictures. */
    private static File save(Activity activity) {
        // Waits for the success Snackbar first, because the save runs in the background and the
        // file may not exist when click returns.
        click(activity, R.id.save);
        assertEquals("Saved to pictures", waitForMessage(activity, "Saved to pictures"));
        File[] files = savedPictures();
        assertEquals(1, files.length);
        return files[0];
    }

    private static void install(String packageName) {
        // Registers a minimal package with the shadow package manager, so the app's check for that
        // package name finds it installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Taps a share button and returns the intent it started, once the save behind it is done. */
    private static Intent share(Activity activity, int id) {
        // The intent is started only after the background save, hence the polling; peek leaves the
        // intent queued so getNextStartedActivity still returns it.
        click(activity, id);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The file in Pictures that a shared Uri stands for. */
    private static File pictureOf(Uri uri) {
        // Resolves the Uri through the content resolver's DATA column. It asserts that a row
        // exists, that the file lies directly in Pictures and that it is not empty. The cursor is
        // closed by try-with-resources.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            assertEquals(pictures(), file.getParentFile());
            assertTrue(file.length() > 0);
            return file;
        }
    }

    /**
     * A null packageName means the intent names no target package, as with the intent wrapped by
     * the chooser.
     */
    private static void assertSendsImage(Intent send, String packageName) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(packageName, send.getPackage());
        pictureOf(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static boolean isRed(int color) {
        // The loose thresholds absorb JPEG compression noise in the saved file; any watermark
        // pixel must fall outside them.
        return Color.red(color) > 200 && Color.green(color) < 80 && Color.blue(color) < 80;
    }

    private static Bitmap render(View view) {
        // Idles first so that pending layout and invalidation are done before drawing; real pixels
        // need @GraphicsMode NATIVE, which every test using this helper declares.
        idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour the view shows at a point of its image, in the image's own pixels. */
    private static int shownAt(ImageView view, Bitmap rendered, float x, float y) {
        // The image matrix maps image pixels to the view's content area, and padding shifts that
        // area, so both are applied. For example, the photo centre (200, 150) lands wherever the
        // fitted image's centre is drawn.
        float[] point = {x, y};
        view.getImageMatrix().mapPoints(point);
        return rendered.getPixel((int) point[0] + view.getPaddingLeft(), (int) point[1] + view.getPaddingTop());
    }

    @Test
    public void editedPhotoReachesShareScreenAndBackReturnsToEdit() throws Exception {
        MainActivity activity = openShareFromEdit();
        ImageView preview = activity.findViewById(R.id.previewImage);
        // assertSame requires the preview to show the very Bitmap object held by the data model,
        // not a re-decoded one.
        assertSame(activity.getDataModel().getPhoto(),
                ((BitmapDrawable) preview.getDrawable()).getBitmap());
        click(activity, R.id.share_back);
        assertTrue(shown(activity) instanceof EditFragment);
    }

    @Test
    public void doneReturnsHome() throws Exception {
        MainActivity activity = openShareFromEdit();
        click(activity, R.id.done);
        assertTrue(shown(activity) instanceof MainFragment);
    }

    /** The switch shows and hides the watermark at the photo's bottom-right corner, and the save follows it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logoSwitchTogglesWatermarkOnPreviewAndSavedPhoto() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        ImageView preview = activity.findViewById(R.id.previewImage);
        // For the 400×300 photo, x = 400 − 10 − 25 = 365 and y = 288. That is one sixteenth of the
        // width inside a 10 px right margin, 12 px up from the bottom.
        float x = W - 10 - W / 16f, y = H - 12;
        Bitmap on = render(preview);
        // With the switch in its initial state the point is covered by the watermark, while the
        // photo centre stays red.
        assertFalse(isRed(shownAt(preview, on, x, y)));
        assertTrue(isRed(shownAt(preview, on, W / 2f, H / 2f)));
        click(activity, R.id.logo_switch);
        assertTrue(isRed(shownAt(preview, render(preview), x, y)));
        Bitmap saved = BitmapFactory.decodeFile(save(activity).getAbsolutePath());
        // The saved photo keeps the source size, so the same image coordinates address the same
        // point in the file.
        assertTrue(isRed(saved.getPixel((int) x, (int) y)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesJpegWithLogoIntoPicturesAndSaysSo() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        File file = save(activity);
        // The file name must begin with the app name followed by " - "; the rest of the name is
        // not checked.
        assertTrue(file.getName().startsWith(activity.getString(R.string.app_name) + " - "));
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        assertTrue(isRed(saved.getPixel(W / 2, H / 2)));
        // The same watermark point as in the switch test, computed with integer division: 400 − 10
        // − 25 = 365, 300 − 12 = 288.
        assertFalse(isRed(saved.getPixel(W - 10 - W / 16, H - 12)));
        // The last dialog shown during the save must be closed once the save has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** On a photo too short for the logo, the logo keeps 10 px from the top as well. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedLogoStaysInsideAShortWidePhoto() throws Exception {
        MainActivity activity = openShare(photo(1000, 40));
        Bitmap saved = BitmapFactory.decodeFile(save(activity).getAbsolutePath());
        // Row 20 of the 40 px high photo is inside the logo, while row 3 lies above the 10 px top
        // margin and so stays red.
        assertFalse(isRed(saved.getPixel(940, 20)));
        assertTrue(isRed(saved.getPixel(940, 3)));
    }

    /** A failed save says so, and the next tap saves afresh. */
    @Test
    public void saveFailureSaysSoAndNextTapRetries() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        File pictures = pictures();
        // A plain file named Pictures blocks the folder the save needs, so the save fails; the
        // parent is created first so that createNewFile succeeds.
        pictures.getParentFile().mkdirs();
        assertTrue(pictures.createNewFile());
        click(activity, R.id.save);
        assertEquals("Oops, something went wrong", waitForMessage(activity, "Oops, something went wrong"));
        assertTrue(pictures.delete());
        // After the blocking file is deleted, a second tap must succeed and leave exactly one
        // JPEG, so the failed attempt left nothing behind.
        save(activity);
    }

    @Test
    public void moreSendsSavedPictureThroughChooser() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        File saved = save(activity);
        Intent chooser = share(activity, R.id.more);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertSendsImage(send, null);
        // The share reuses the picture the save wrote.
        assertEquals(saved, pictureOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Still one file: the share did not write a second copy.
        assertEquals(1, savedPictures().length);
    }

    @Test
    public void instagramSendsPictureWithHashTag() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        // The share app's package is registered first; the send intent must target it and carry
        // the hashTag string as text.
        install("com.instagram.android");
        Intent send = share(activity, R.id.instagram);
        assertSendsImage(send, "com.instagram.android");
        assertEquals(activity.getString(R.string.hashTag), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterSendsPicture() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        install("com.twitter.android");
        assertSendsImage(share(activity, R.id.twitter), "com.twitter.android");
    }

    @Test
    public void tumblrSendsPicture() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        install("com.tumblr");
        assertSendsImage(share(activity, R.id.tumblr), "com.tumblr");
    }

    /** Facebook goes to the full app, or to Facebook Lite when only that one is installed. */
    @Test
    public void facebookSendsPictureWithHashTagToFullOrLiteApp() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        // With only the lite package installed, the lite app receives the intent; once the full
        // package is also installed, the full app is chosen.
        install("com.facebook.lite");
        Intent send = share(activity, R.id.facebook);
        assertSendsImage(send, "com.facebook.lite");
        assertEquals(activity.getString(R.string.hashTag), send.getStringExtra(Intent.EXTRA_TEXT));
        install("com.facebook.katana");
        assertSendsImage(share(activity, R.id.facebook), "com.facebook.katana");
    }

    @Test
    public void shareAppsNotInstalledSayNotFoundAndStartNothing() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        int[] buttons = {R.id.instagram, R.id.twitter, R.id.tumblr, R.id.facebook};
        String[] names = {"Instagram", "Twitter", "Tumblr", "Facebook"};
        for (int i = 0; i < buttons.length; i++) {
            // The Snackbar is read without waiting, so the missing-app check must show it within
            // the click's idle.
            click(activity, buttons[i]);
            assertEquals(names[i] + " app not found", message(activity));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing was started and no JPEG was written, so the installed check happens before any
        // save.
        assertEquals(0, savedPictures().length);
    }

    @Test
    public void printHandsPhotoToPrintShop() throws Exception {
        MainActivity activity = openShare(photo(W, H));
        // The log is cleared so that the first entry under the tag comes from this tap.
        ShadowLog.clear();
        click(activity, R.id.print);
        assertEquals("Print shop not available: 1 asset(s) kept", ShadowLog.getLogsForTag("KiteSDK").get(0).msg);
    }
}
