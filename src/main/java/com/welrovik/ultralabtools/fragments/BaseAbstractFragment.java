/*
 * Fragment base that ties each screen to its host activity, typed as a BaseTransactionHandler
 * subclass, for navigation, cache clearing and connectivity checks. onCreateView inflates the
 * layout and sets up the context and permission helpers, which later calls such as the permission
 * checks and the progress dialog depend on. Image helpers wrap bitmap loading in Flowables:
 * getImage scales through Glide, while getImageHolder decodes with subsampling, applies EXIF
 * rotation with retries and hands the pixels over in a JniBitmapHolder. Garbage collection is
 * requested on view creation, on view destruction and after failed decodes.
 */
package com.welrovik.ultralabtools.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.utils.Utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public abstract class BaseAbstractFragment<T extends BaseTransactionHandler>
        extends Fragment implements BaseConstants {
    protected String TAG = "logd";
    /**
     * Set by onAttach from the host; it stays set after onDetach, which only clears isAttached.
     */
    public T transactionHandler;
    protected View view;
    protected Context context;
    protected boolean isAttached;
    protected RxPermissions rxPermissions;
    protected MaterialDialog dialog;

    protected Scheduler gcScheduler;

    /**
     * Returns the view inflated here rather than the framework's, so it stays non-null from a
     * successful onCreateView on, even after onDestroyView.
     */
    @Nullable
    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement T; the cast is unchecked, so a host that is not a
        // BaseTransactionHandler fails here, while a mismatch within that type fails only on later
        // use.
        transactionHandler = (T) activity;

        isAttached = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        transactionHandler = (T) context;
        isAttached = true;
    }

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigned before the first collector call, so this call and all later ones run gc on the
        // io scheduler.
        gcScheduler = Schedulers.io();
        callGarbageCollector().subscribe();
        try {
            Long start = System.currentTimeMillis();

            // Inflated without a parent, so the layout's root layout params are not resolved
            // against a container.
            view = inflater.inflate(getLayoutId(), null);
            context = view.getContext();
            rxPermissions = new RxPermissions((Activity) context);
            Log.d(TAG, "onCreateView:  ------- fragment " + getClass().getSimpleName() + " create time is: " + (System.currentTimeMillis() - start) + " -----------");


        } catch (final Throwable err) {
            err.printStackTrace();
            callGarbageCollector().subscribe();
            // On any failure the fragment is popped from the back stack, and view, possibly still
            // null, is returned.
            getFragmentManager().popBackStack();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler's cache is cleared each time the view is destroyed, not only when the
        // fragment is removed.
        clearCache();
        callGarbageCollector().subscribe();
    }

    private void clearCache() {
        transactionHandler.clearCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    public boolean isCameraPermissionsGranted() {
        // Requires onCreateView to have run, since rxPermissions is created there.
        return rxPermissions.isGranted(PERMISSIONS_CAMERA[0]);
    }

    public boolean isReadPermissionsGranted() {
        return rxPermissions.isGranted(PERMISSIONS_STORAGE[1]) &&
                rxPermissions.isGranted(PERMISSIONS_STORAGE[1]);
    }

    public boolean hasInternetConnection() {
        return transactionHandler.hasInternetConnection();
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        } catch (Throwable err) {

        }
    }

    protected Flowable<Object> callGarbageCollector() {
        // Runs gc on subscription, on gcScheduler or on io when that isn't set yet, then emits one
        // placeholder item and completes; callers subscribe without handlers, purely for the side
        // effect.
        return Flowable.create(new FlowableOnSubscribe<Object>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Object> e) throws Exception {
                Runtime.getRuntime().gc();
                e.onNext(new Object());
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(gcScheduler == null ? Schedulers.io() : gcScheduler);
    }

    public void showProgress(boolean state) {
        // Builds the dialog lazily on first use; any exception from showing or dismissing it is
        // swallowed, so a progress toggle never reaches the caller as an error.
        try {
            if (dialog != null) {
                if (state)
                    dialog.show();
                else
                    dialog.dismiss();
            } else {
                dialog = getDialog();
                if (state)
                    dialog.show();
            }

        } catch (Throwable e) {

        }
    }

    protected MaterialDialog getDialog() {
        // The text colour follows the theme, so subclasses overriding getDialogTheme get a
        // matching content colour.
        return new MaterialDialog.Builder(context)
                .theme(getDialogTheme())
                .content("Processing")
                .contentColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progressIndeterminateStyle(false)
                .build();
    }

    protected Theme getDialogTheme() {
        return Theme.LIGHT;
    }

    public void onBackPressed() {
        transactionHandler.goBack();
    }

    protected Flowable<Bitmap> getImage(final String path) {
        // A maxSize of -1 means no size limit, so Glide loads the image at its original size.
        return getImage(path, -1);
    }

    protected Flowable<Bitmap> getImage(final String path, final int maxSize) {
        return Flowable.create(new FlowableOnSubscribe<Bitmap>() {

            @Override
            public void subscribe(@NonNull final FlowableEmitter<Bitmap> subscriber) throws Exception {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Integer.MIN_VALUE is Glide's original-size marker, and it is kept when no limit
                // is set or the image already fits.
                int mReqWidth = Integer.MIN_VALUE;
                int mReqHeight = Integer.MIN_VALUE;
                if (-1 != maxSize && (options.outWidth > maxSize || options.outHeight > maxSize)) {
                    float scale;

                    // The longer side is scaled to maxSize: a 4000x3000 image with maxSize 1000
                    // gives a scale of 0.25 and a 1000x750 target.
                    if (options.outWidth > options.outHeight)
                        scale = (float) maxSize / options.outWidth;
                    else
                        scale = (float) maxSize / options.outHeight;

                    mReqWidth = (int) (options.outWidth * scale);
                    mReqHeight = (int) (options.outHeight * scale);
                }

                // Memory and disk caches are bypassed, so every call decodes the file afresh.
                Glide.with(context)
                        .asBitmap()
                        .load(path)
                        .apply(new RequestOptions()
                                .fitCenter()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(new SimpleTarget<Bitmap>(mReqWidth, mReqHeight) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                                subscriber.onNext(bitmap);
                                subscriber.onComplete();
                            }
                        });

            }

        }, BackpressureStrategy.BUFFER);
    }

    private int fixRotation(String path) {
        // Maps the EXIF orientation tag to a rotation angle; any other tag value or a read error
        // gives 0, which leaves the image unrotated.
        int angle = 0;
        try {
            File file = new File(path);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                default:
                    angle = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return angle;
    }

    public static Bitmap decodeBitmap(final String path, final int maxWidth, final int maxHeight) {
        return decodeOldApi(path, maxWidth, maxHeight);
    }

    private static Bitmap decodeOldApi(final String path, final int maxWidth, final int maxHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, which calculateInSampleSize uses to pick a
        // subsampling factor before the real, mutable ARGB_8888 decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Utils.calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(path, options);
    }

    @Nullable
    private Bitmap getBitmap(final String path, final int maxSize) {
        int tryToDraw = 0;
        Bitmap bitmap = null;

        // up to five attempts to decode and rotate the image
        while (tryToDraw < 5 && bitmap == null) {
            tryToDraw++;
            int reqWidth;
            try {
                // A non-positive maxSize falls back to a 1536 pixel box for both sides.
                reqWidth = maxSize > 0 ? maxSize : 1536;

                bitmap = decodeBitmap(path, reqWidth, reqWidth);
                Matrix matrix = new Matrix();
                matrix.postRotate(fixRotation(path));
                // A null decode throws here, is caught below and counts as one of the five
                // attempts.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                // createBitmap can return the source itself when no transform is needed, so the
                // original is recycled only when a new bitmap was made.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = null;
                }
                Runtime.getRuntime().gc();
                bitmap = rotatedBitmap;

            } catch (Throwable e) {
                // If the failure came after decoding, bitmap still holds the unrotated image,
                // which ends the loop and is returned as is.
                Log.e(getClass().getSimpleName(), "Fail load : " + path);
                callGarbageCollector().subscribe();
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    protected Flowable<JniBitmapHolder> getImageHolder(final String path, final int maxSize) {
        // Decoding runs on the io scheduler, and results arrive on the main thread.
        return Flowable.create(new FlowableOnSubscribe<JniBitmapHolder>() {

            @Override
            public void subscribe(@NonNull FlowableEmitter<JniBitmapHolder> e) throws Exception {
                Bitmap bitmap = getBitmap(path, maxSize);
                if (bitmap != null) {
                    JniBitmapHolder holder = new JniBitmapHolder(bitmap);
                    // The source bitmap is recycled right after the holder is built, so only the
                    // holder travels downstream.
                    bitmap.recycle();
                    e.onNext(holder);
                    e.onComplete();
                } else {
                    e.onError(new Exception("Loading bitmap into holder failed, bitmap is null"));
                }
            }
        }, BackpressureStrategy.BUFFER).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

}
