/*
 * Lets the user take an image from the gallery, the camera or an incoming URI, shows it in a crop
 * view with a row of ratio choices, and returns the cropped image's saved path as the activity
 * result. onCreate picks the source, and the picker results come back through onActivityResult
 * into showImage. showImage resolves the URI to a file path, loads a smaller bitmap and records
 * scale factors between that bitmap and the file. apply then crops either the shown bitmap (FAST)
 * or a region decoded from the file using those factors (SLOW). processingMode selects both the
 * load size and the crop route.
 */
package com.welrovik.ultrapop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.util.Util;
import com.crashlytics.android.Crashlytics;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultralabtools.views.CropImageView;
import com.welrovik.ultrapop.Constants;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.adapter.CropModeAdapter;
import com.welrovik.ultrapop.model.CropModeModel;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class PreviewActivity extends BaseActivity {

    @BindView(R.id.crop_view)
    CropImageView imagePreview;
    @BindView(R.id.preview_title)
    AutofitTextView title;
    @BindView(R.id.list)
    RecyclerView list;

    /**
     * File path produced by handleMediaUri; read for the scale factors and the SLOW region decode,
     * and deleted after a successful crop.
     */
    private String imagePath;
    private Bitmap image;
    /**
     * The crop mode currently flagged as selected, so a click can clear its flag; set by
     * populateMode before any click can happen.
     */
    private CropModeModel lastCropMode;
    /**
     * Camera output URI kept here because onActivityResult reads it instead of the result intent.
     */
    private Uri cameraImage;
    /**
     * File pixels per preview pixel on each axis; null until the first image has been shown.
     */
    private Pair<Float, Float> scaleFactors;
    private Disposable imageShowDisposable;


    @Override
    protected int getActivityId() {
        return R.layout.activity_preview;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.root_view);
    }

    /**
     * Decodes only the file's bounds, so no pixel memory is allocated. For example, a 4000x3000
     * file shown as a 1000x750 bitmap gives factors (4.0, 4.0).
     */
    private void calculateScaleFactors(String path, int inputW, int inputH) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);

        float scaleFactorX = (float) o.outWidth / inputW;
        float scaleFactorY = (float) o.outHeight / inputH;

        // Scales byte counts to millions of bytes; both derived values only feed the log lines.
        final float maxMemFactor = 1e-6f;

        int availableHeapSize = (int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().freeMemory()) * maxMemFactor);
        int originalImageMemCapacity = (int) (Util.getBitmapByteSize(o.outWidth, o.outHeight, Bitmap.Config.ARGB_8888) * maxMemFactor);

        Log.d(TAG, "Available heap size: " + availableHeapSize);
        Log.d(TAG, "Bitmap heap size for original size: " + originalImageMemCapacity);
        Log.d(TAG, "Scale before calc, x: " + scaleFactorX + ", y: " + scaleFactorY);

        scaleFactors = new Pair<>(scaleFactorX, scaleFactorY);
    }

    private void init() {
        imagePreview.setCropMode(CropImageView.CropMode.RATIO_FREE);
        // In SLOW mode the title reports the crop size in file pixels: a 250x100 rect with factors
        // (4, 4) shows "1000x400". Otherwise it shows the rect's own size.
        imagePreview.setSizeCallback(rect -> {
            if (scaleFactors != null && processingMode == Constants.ProcessingMode.SLOW) {
                title.setText(Math.round(scaleFactors.first * rect.width()) + "x" + Math.round(scaleFactors.second * rect.height()));
            } else {
                title.setText((int) rect.width() + "x" + (int) rect.height());
            }
        });

        CropModeAdapter adapter = new CropModeAdapter(populateMode(), R.layout.item_crop_mode, this);
        list.setAdapter(adapter);

        adapter.setOnItemClickListener(new BaseAbstractAdapter.OnItemClickListener<CropModeModel>() {
            @Override
            public void onItemClicked(CropModeModel model, int position, View v) {
                // Scroll the list so the clicked item ends up centered
                try {
                    Rect itemRect = new Rect();
                    v.getGlobalVisibleRect(itemRect);
                    float listCenter = list.getMeasuredWidth() * 0.5f;
                    // An item whose left edge is past the list centre scrolls right by the
                    // distance from its centre to the list centre: centre 500, left 700, width 200
                    // gives 700+100-500 = 300. Otherwise it scrolls left: right 300, width 200
                    // gives 500-200 = 300, then -300.
                    if (itemRect.left > listCenter) {
                        int diff = (int) (itemRect.left + (itemRect.width() * 0.5f) - listCenter);
                        list.smoothScrollBy(diff, 0);
                    } else {
                        int diff = (int) ((listCenter) - (itemRect.right - (itemRect.width() * 0.5f)));
                        list.smoothScrollBy(-diff, 0);
                    }
                } catch (Throwable ignored) {
                }
                // Only one model keeps the selected flag, and the whole list is redrawn to show
                // the change.
                lastCropMode.setIsSelected(false);
                model.setIsSelected(true);
                lastCropMode = model;
                adapter.notifyDataSetChanged();
                if (model.getCropMode() == CropModeModel.CropMode.ORIGINAL) {
                    imagePreview.setCropMode(CropImageView.CropMode.RATIO_FREE);
                } else {
                    // Non-ORIGINAL modes must print as "W:H". A string without a colon or with
                    // non-numeric parts makes the split or Integer.valueOf throw.
                    String mode = model.getCropMode().toString();
                    String[] ratio = mode.split(":");
                    imagePreview.setCustomRatio(Integer.valueOf(ratio[0]), Integer.valueOf(ratio[1]));
                }
            }

            @Override
            public void onItemLongClicked(CropModeModel model, int position, View v) {

            }
        });
    }

    @OnClick(R.id.preview_back)
    @Override
    public void onBackPressed() {
        // Also bound to the on-screen back button; either path ends the screen with
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @OnClick(R.id.preview_apply)
    public void apply() {
        Flowable<String> crop = null;
        switch (processingMode) {
            case SLOW:
                crop = Flowable.create(new FlowableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Bitmap> e) throws Exception {
                        RectF cropRect = imagePreview.getActualCropRect();
                        try {
                            // Map the crop rect from preview coordinates to the original image
                            Matrix toInternalCoords = new Matrix();
                            toInternalCoords.postScale(scaleFactors.first, scaleFactors.second);

                            // Scaling turns preview pixels into file pixels: (10,20,260,120) with
                            // factors (4,4) becomes (40,80,1040,480).
                            toInternalCoords.mapRect(cropRect);
                            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);

                            Rect finalRect = new Rect();
                            cropRect.round(finalRect);
                            // Float scaling and rounding can push edges just past the image, so
                            // each edge is clamped to the decoder's width, height or zero before
                            // decoding.
                            if (finalRect.right > decoder.getWidth()) {
                                finalRect.right = decoder.getWidth();
                            }
                            if (finalRect.bottom > decoder.getHeight()) {
                                finalRect.bottom = decoder.getHeight();
                            }
                            if (finalRect.left < 0) {
                                finalRect.left = 0;
                            }
                            if (finalRect.top < 0) {
                                finalRect.top = 0;
                            }
                            Bitmap bitmap;
                            try {
                                bitmap = decoder.decodeRegion(finalRect, null);
                            } finally {
                                // The decoder serves a single region and is released right after
                                // it, also when decoding throws.
                                decoder.recycle();
                            }
                            // The emitter yields exactly one bitmap and then completes, so the
                            // flatMap produces a single saved path.
                            if (bitmap != null) {
                                e.onNext(bitmap);
                                e.onComplete();
                            } else {
                                e.onError(new Exception("Decode region failed,decoded bitmap is null"));
                            }
                        } catch (Throwable ex) {
                            e.onError(ex);
                        }
                    }
                }, BackpressureStrategy.MISSING)
                        .flatMap(o -> Utils.saveToCacheRx(o, true).toFlowable(BackpressureStrategy.MISSING));
                break;
            case FAST:
                crop = Flowable.fromCallable(() -> imagePreview.getCroppedBitmap())
                        .flatMap(o -> Utils.saveToCacheRx(o, o != image).toFlowable(BackpressureStrategy.MISSING));
                break;
        }

        // Decoding and saving run on the io scheduler and results are handled on the main thread;
        // the progress dialog opens at subscription.
        crop.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> getProgressDialog().show())
                .subscribe(path -> {
                    getProgressDialog().dismiss();
                    // The caller reads the saved path under "bundle.image.path". The source file
                    // at imagePath is deleted only after the result is set, and failures to delete
                    // are ignored.
                    setResult(RESULT_OK, new Intent().putExtra("bundle.image.path", path));
                    finish();
                    try {
                        new File(imagePath).delete();
                    } catch (Exception ignored) {
                    }
                }, throwable -> {
                    getProgressDialog().dismiss();
                    showMessage("Crop failed");
                    throwable.printStackTrace();
                    StringBuilder builder = new StringBuilder().append("Cropping failed fro image: ");
                    if (image != null && scaleFactors != null) {
                        // The logged size is the preview bitmap's size times the scale factors,
                        // which approximates the file's size.
                        builder.append(image.getWidth() * scaleFactors.first).append("x").append(image.getHeight() * scaleFactors.second);
                    } else {
                        builder.append("null");
                    }
                    Crashlytics.log(builder
                            .toString());
                    Crashlytics.logException(throwable);
                });
    }

    /**
     * Builds one model per CropMode value in declaration order and preselects the first. init
     * relies on this to set lastCropMode before the click listener can run.
     */
    private List<CropModeModel> populateMode() {
        List<CropModeModel> temp = new ArrayList<>();

        for (CropModeModel.CropMode cropMode : CropModeModel.CropMode.values()) {
            temp.add(new CropModeModel(false, cropMode.toString(), cropMode));
        }

        lastCropMode = temp.get(0);
        lastCropMode.setIsSelected(true);
        return temp;
    }

    private void pickImage() {
        try {
            Intent intent;
            // From KitKat the document picker is used and asks for a persistable grant; older
            // devices fall back to GET_CONTENT. Request code 1 is matched in onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no activity can handle the intent, the user sees a message instead of a picker.
            startActivityForResult(intent, 1);
        } catch (Throwable e) {
            Log.d(TAG, "pickImage: " + e);
            e.printStackTrace();
            showMessage("No gallery found on device");
        }
    }

    private void pickPhoto() {
        try {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            // The millisecond timestamp keeps each capture in its own file inside the public
            // Pictures folder.
            File file = new File(folder, "Filterloop - " + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes through a FileProvider URI under this authority; any failure
            // is swallowed and leaves the screen without an image.
            cameraImage = FileProvider.getUriForFile(this, getPackageName() + ".activity.MainActivity$GenericFileProvider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImage);
            startActivityForResult(intent, 2);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 come from pickImage and pickPhoto. Cancelling either picker closes
        // this screen, and other combinations are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            showImage(data.getData());
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            showImage(cameraImage);
        } else if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            onBackPressed();
        } else if (requestCode == 2 && resultCode == RESULT_CANCELED) {
            onBackPressed();
        }
    }

    private void showImage(Uri data) {
        // Cancelling the progress dialog disposes the pending load and closes the screen.
        getProgressDialog().setCancelable(true);
        getProgressDialog().setOnCancelListener(dialog -> {
            if (imageShowDisposable != null) {
                imageShowDisposable.dispose();
            }
            finish();
        });
        // imagePath is stored before the bitmap loads so later steps can use it. The requested
        // size depends on processingMode: 70 percent of the screen width for SLOW, a fixed value
        // otherwise.
        imageShowDisposable = Utils.handleMediaUri(data, this).doOnNext(s -> imagePath = s)
                .flatMap(s -> Utils.getImage(this, s, (int)
                        (processingMode == Constants.ProcessingMode.SLOW ? (getResources().getDisplayMetrics().widthPixels * 0.7f) : 3072)))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> getProgressDialog().show())
                .subscribe(bitmap -> {
                    // Scale factors are computed before the bitmap reaches the crop view, so the
                    // size callback already sees them.
                    calculateScaleFactors(imagePath, bitmap.getWidth(), bitmap.getHeight());
                    image = bitmap;
                    getProgressDialog().dismiss();
                    imagePreview.setImageBitmap(image);
                }, throwable -> {
                    Crashlytics.log("Can't show image with exception: " + throwable);
                    Crashlytics.logException(throwable);
                    getProgressDialog().dismiss();
                    // Any failure while resolving or loading ends the screen as cancelled after
                    // the message.
                    showMessage(throwable.getMessage());
                    throwable.printStackTrace();
                    onBackPressed();
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // The extra is an ordinal into ContentSources and defaults to the first value; an index
        // outside the enum throws.
        Constants.ContentSources source = Constants.ContentSources.values()[getIntent().getIntExtra(BUNDLE_SOURCE_CONTENT, 0)];

        switch (source) {
            case GALLERY:
                pickImage();
                break;
            case CAMERA:
                pickPhoto();
                break;
            case PATH:
                // PATH accepts a data URI or an EXTRA_STREAM URI; with neither, or a failed read,
                // the screen closes.
                if (getIntent().getData() != null) {
                    showImage(getIntent().getData());
                } else if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                    try {
                        showImage((Uri) getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM));
                    } catch (Exception e) {
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // An image still loading is not shown on the closed screen.
        if (imageShowDisposable != null) {
            imageShowDisposable.dispose();
        }
        super.onDestroy();
        // The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
        imagePreview.setImageDrawable(null);
        if (image != null) {
            image.recycle();
            image = null;
            forceCallGc();
        }
    }
}
