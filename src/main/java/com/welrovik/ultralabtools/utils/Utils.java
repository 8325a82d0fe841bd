package com.welrovik.ultralabtools.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welrovik.ultralabtools.app.IxdaRen;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the library and the app: units, bitmap decoding and saving, keyboard.
 */
public class Utils {

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Same contract as Integer.compare: negative, zero or positive as a is less than, equal to or
     * greater than b.
     */
    public static int compare(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * The largest power of two that keeps both decoded sides at or above the requested ones. For
     * example, 4000x3000 requested at 1000x1000 gives 2 (2000x1500); 8000x6000 gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Saves the bitmap as a JPEG named fileName in the public Pictures folder and registers it with
     * the MediaStore. The bitmap is left as it is.
     */
    public static Uri saveJPG(Bitmap bitmap, String fileName, Context context) throws IOException {
        return saveJPG(bitmap, fileName, context, false);
    }

    /**
     * Saves the bitmap as a JPEG named fileName in the public Pictures folder, adds it to the
     * MediaStore and returns its content Uri, which other apps can open from a share intent (before
     * Android 10, the file Uri when the MediaStore refuses the entry). With recycle set, the bitmap
     * is recycled once it is written.
     */
    public static Uri saveJPG(Bitmap bitmap, String fileName, Context context, boolean recycle) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore creates the file in Pictures and hands out a stream.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            try {
                writeJpeg(bitmap, out);
            } finally {
                out.close();
            }
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            File file = new File(folder, fileName);
            writeJpeg(bitmap, file);
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
        }
        if (recycle) {
            bitmap.recycle();
        }
        return uri;
    }

    /**
     * Writes the bitmap as a JPEG into the photo cache under a new name and emits the file's
     * absolute path, on the main thread. With recycle set, the bitmap is recycled after writing.
     */
    public static Observable<String> saveToCacheRx(final Bitmap bitmap, final boolean recycle) {
        return Observable.fromCallable(() -> {
            File file = File.createTempFile("photo_", ".jpg", IxdaRen.getPhotoCacheDirectory());
            writeJpeg(bitmap, file);
            if (recycle) {
                bitmap.recycle();
            }
            return file.getAbsolutePath();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Copies the content behind a gallery, camera or file Uri into a new file in the photo cache
     * and emits that file's path. The copy is the app's own, so callers may delete it; the
     * original is never handed out.
     */
    public static Flowable<String> handleMediaUri(final Uri uri, final Context context) {
        return Flowable.fromCallable(() -> {
            File file = File.createTempFile("media_", ".jpg", IxdaRen.getPhotoCacheDirectory());
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getAbsolutePath();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Decodes the file at full size, turned upright by its EXIF orientation. See
     * {@link #getImage(Context, String, int)}.
     */
    public static Flowable<Bitmap> getImage(Context context, String path) {
        return getImage(context, path, -1);
    }

    /**
     * Decodes the file on a background thread and emits it on the main thread: scaled so the
     * longer side is at most maxSize (-1 keeps the full size), turned upright by its EXIF
     * orientation, and mutable, so callers may draw on it.
     */
    public static Flowable<Bitmap> getImage(Context context, final String path, final int maxSize) {
        return Flowable.fromCallable(() -> decodeImage(path, maxSize))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static Bitmap decodeImage(String path, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            throw new IOException("Can't decode image: " + path);
        }

        Matrix matrix = new Matrix();
        int longer = Math.max(decoded.getWidth(), decoded.getHeight());
        if (maxSize > 0 && longer > maxSize) {
            float scale = (float) maxSize / longer;
            matrix.postScale(scale, scale);
        }
        matrix.postRotate(getExifRotation(path));
        if (matrix.isIdentity()) {
            return decoded;
        }

        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (result != decoded) {
            decoded.recycle();
        }
        if (!result.isMutable()) {
            Bitmap mutable = result.copy(Bitmap.Config.ARGB_8888, true);
            result.recycle();
            result = mutable;
        }
        return result;
    }

    /**
     * The clockwise angle the EXIF orientation asks for; mirrored or unreadable ones give 0.
     */
    private static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            writeJpeg(bitmap, out);
        } finally {
            out.close();
        }
    }

    private static void writeJpeg(Bitmap bitmap, OutputStream out) throws IOException {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
            throw new IOException("Can't write the image");
        }
        out.flush();
    }
}
