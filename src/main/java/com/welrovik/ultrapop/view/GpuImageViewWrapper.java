/*
 * Shows a bitmap in a plain ImageView with a GPUImage-driven GL surface layered above it, plus an
 * inflated toolbar for colorize, crop and swap. Filters chosen through setFilter render live on
 * the surface: setAlpha drives their intensity and the seek bar drives their hue. The nested
 * surface view lets the user place a circle, square or triangle crop with pinch, twist and drag
 * gestures. It keeps each applied crop in both screen and bitmap coordinates and clips its drawing
 * to them. applyFilter renders the filtered bitmap, paints it over the held bitmap through the
 * bitmap-space crops, writes a JPEG to the cache and posts the result back as the new image.
 * setImageBitmap has to run before a setFilter call that uses an overlay mode, because that call
 * reads the held bitmap's size.
 */
package com.welrovik.ultrapop.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.support.annotation.FloatRange;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultralabtools.utils.gestures.MoveGestureDetector;
import com.welrovik.ultralabtools.utils.gestures.RotateGestureDetector;
import com.welrovik.ultrapop.R;
import com.welrovik.ultrapop.app.UltrapopApp;
import com.welrovik.ultrapop.model.PresetCurveModel;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class GpuImageViewWrapper extends FrameLayout {

    private static final String TAG = "logd";
    /**
     * Last value given to setAlpha, in the range 0 to 1. It is reused as the intensity of every
     * new filter and as the paint alpha in overlay, and it stays 0 until setAlpha is first called.
     */
    private float alpha;
    /**
     * Filter currently set on gpuImage; the FilterModel setFilter and deleteFilter recycle it
     * before anything replaces it.
     */
    private GPUImageFilter gpuImageFilter;
    /**
     * Model from the last setFilter(FilterModel, boolean) call; getOverlayMode reads its mode, and
     * the model also keeps the mode that setFilter advances.
     */
    private FilterModel filter;
    private GPUImage gpuImage;
    private ImageView original;
    /**
     * Image being edited: setImageBitmap and applyFilter replace it, deleteImage clears it, and
     * overlay draws into its pixels in place.
     */
    private Bitmap bitmap;
    private CustomGLSurfaceView surfaceView;
    private View filterControls;
    private ColoredSeekBar coloredSeekBar;
    private AppCompatImageView colorize;
    private AppCompatImageView crop;
    private View colorizeProgressHost;
    private View cropModesHost;
    private AppCompatImageView filterCropCircle;
    private AppCompatImageView filterCropSquare;
    private AppCompatImageView filterCropTriangle;
    private AppCompatImageView filterCropReset;
    private AppCompatImageView swap;
    private View filterControlsHost;
    private boolean isSwapped = false;

    /**
     * Each of the three constructors hands its attrs, or null here, to initialize, which builds
     * all child views.
     */
    public GpuImageViewWrapper(Context context) {
        super(context);
        initialize(context, null);
    }

    public GpuImageViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public GpuImageViewWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Slides a panel up by 73dp from its resting place over 200ms while the main toolbar host
     * fades back in; it undoes what openControls does.
     */
    private void closeControls(View controls) {

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(controls,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -Utils.dpToPx(73, getContext())));
        objectAnimator.setDuration(200);
        objectAnimator.setInterpolator(new FastOutSlowInInterpolator());
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The panel is set GONE only once the slide ends, so it stays on screen while it
                // moves.
                controls.setVisibility(GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                filterControlsHost.animate().alpha(1).setDuration(200).setInterpolator(new LinearInterpolator()).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // openControls left the host GONE, so it is made visible when the
                                // fade starts; otherwise the fade to alpha 1 would show nothing.
                                filterControlsHost.setVisibility(VISIBLE);
                            }
                        }).start();
            }
        });
        objectAnimator.start();
    }

    /**
     * Renders the held bitmap through the model's filter on a throwaway GPUImage, so the on-screen
     * gpuImage and its filter stay untouched.
     */
    private Bitmap getBitmapForFilter(FilterModel modeModel) {
        GPUImage tempImage = new GPUImage(getContext());
        tempImage.setImage(bitmap);
        tempImage.setFilter(modeModel.getFilter(getContext()));
        return tempImage.getBitmapWithFilterApplied();
    }

    /**
     * Same throwaway render as above, but it returns the raw pixel buffer; setFilter hands this
     * buffer to a two-input filter together with the held bitmap's width and height.
     */
    private IntBuffer getBufferForFilter(FilterModel modeModel) {
        GPUImage tempImage = new GPUImage(getContext());
        tempImage.setImage(bitmap);
        tempImage.setFilter(modeModel.getFilter(getContext()));
        return tempImage.getIntBufferWithFilterApplied();
    }

    /**
     * Reads the mode of the last FilterModel passed to setFilter; before any such call filter is
     * null and this throws a NullPointerException.
     */
    private FilterModel.OverlayMode getOverlayMode() {
        return filter.getOverlayMode();
    }

    /**
     * Builds the child stack from the bottom up: the plain ImageView, then the GL surface, then
     * the toolbar. A FrameLayout draws later children on top, so the toolbar sits above both image
     * layers.
     */
    private void initialize(Context context, AttributeSet attrs) {

        int padding = (int) Utils.dpToPx(16, context);

        original = new ImageView(context, attrs);
        original.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams originalLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The image and the surface get the same margins (16dp at the sides, 80dp on top, 32dp at
        // the bottom), so the filtered render lines up with the plain image beneath it.
        originalLayoutParams.setMargins(padding, padding * 5, padding, padding * 2);
        original.setLayoutParams(originalLayoutParams);
        addView(original);

        // isInEditMode is true only in layout editor previews, and the two-argument GPUImage
        // constructor is used there.
        if (isInEditMode()) {
            gpuImage = new GPUImage(context, true);
        } else {
            gpuImage = new GPUImage(context);
        }

        surfaceView = new CustomGLSurfaceView(context, attrs);

        LayoutParams glsurfaceParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        glsurfaceParams.setMargins(padding, padding * 5, padding, padding * 2);
        surfaceView.setLayoutParams(glsurfaceParams);

        // CENTER_INSIDE matches the ImageView's FIT_CENTER, so both layers place the image the
        // same way.
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        gpuImage.setGLSurfaceView(surfaceView);

        // White; each channel is 255 / 255f = 1.0, which is the 0 to 1 range that the GL
        // background color takes.
        int backgroundColor = Color.parseColor("#ffffff");

        gpuImage.setBackgroundColor((Color.red(backgroundColor)) / 255f,
                (Color.green(backgroundColor)) / 255f,
                (Color.blue(backgroundColor)) / 255f);
        addView(surfaceView);

        // Inflated without a parent, so the layout root's own params are ignored; it is added
        // further down with match-parent width and wrap-content height.
        filterControls = LayoutInflater.from(context).inflate(R.layout.filter_controls, null);
        filterControlsHost = filterControls.findViewById(R.id.filter_controls_host);
        colorize = filterControls.findViewById(R.id.filter_colorize);
        crop = filterControls.findViewById(R.id.filter_crop);
        cropModesHost = filterControls.findViewById(R.id.filter_crop_host);
        swap = filterControls.findViewById(R.id.filter_swap);
        filterCropCircle = filterControls.findViewById(R.id.filter_crop_circle);
        filterCropSquare = filterControls.findViewById(R.id.filter_crop_square);
        filterCropTriangle = filterControls.findViewById(R.id.filter_crop_triangle);
        filterCropReset = filterControls.findViewById(R.id.filter_crop_reset);
        colorizeProgressHost = filterControls.findViewById(R.id.filter_colorize_host);
        coloredSeekBar = filterControls.findViewById(R.id.filter_colorize_progress);

        // Colorize slides in the hue seek bar and fades the toolbar out through openControls.
        colorize.setOnClickListener((v) -> {
            openControls(colorizeProgressHost);
        });

        // Swap toggles whether clipping keeps the inside or the outside of the crops; it affects
        // both the preview and overlay.
        swap.setOnClickListener((v) -> {
            surfaceView.inverse();
        });

        crop.setOnClickListener((v) -> {
            openControls(cropModesHost);
        });

        // Choosing a shape resets the gesture state and starts a new pending shape at the canvas
        // centre. The chosen icon loses its tint and gets its own drawable, and the other two turn
        // black. The circle and triangle handlers below follow the same pattern.
        filterCropSquare.setOnClickListener((v) -> {
            surfaceView.setCropModes(CustomGLSurfaceView.CropModes.SQUARE);

            filterCropSquare.setColorFilter(Color.TRANSPARENT);
            filterCropSquare.setImageResource(R.drawable.ic_crop_square);

            filterCropTriangle.setColorFilter(Color.BLACK);
            filterCropCircle.setColorFilter(Color.BLACK);
        });

        filterCropCircle.setOnClickListener((v) -> {
            surfaceView.setCropModes(CustomGLSurfaceView.CropModes.CIRCLE);

            filterCropCircle.setColorFilter(Color.TRANSPARENT);
            filterCropCircle.setImageResource(R.drawable.ic_crop_circle);

            filterCropTriangle.setColorFilter(Color.BLACK);
            filterCropSquare.setColorFilter(Color.BLACK);
        });

        filterCropTriangle.setOnClickListener((v) -> {
            surfaceView.setCropModes(CustomGLSurfaceView.CropModes.TRIANGLE);

            filterCropTriangle.setColorFilter(Color.TRANSPARENT);
            filterCropTriangle.setImageResource(R.drawable.ic_crop_triangle);

            filterCropCircle.setColorFilter(Color.BLACK);
            filterCropSquare.setColorFilter(Color.BLACK);
        });

        // Hue follows the seek bar live. Only two-input filters and filters whose class is exactly
        // GPUImageToneCurveFilter take it; any other filter is re-rendered unchanged.
        coloredSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (gpuImageFilter != null) {
                    if (gpuImageFilter instanceof GPUImageTwoInputFilter) {
                        ((GPUImageTwoInputFilter) gpuImageFilter).setHue(coloredSeekBar.getProgress());
                    } else if (gpuImageFilter.getClass() == GPUImageToneCurveFilter.class) {
                        ((GPUImageToneCurveFilter) gpuImageFilter).setHue(coloredSeekBar.getProgress());
                    }
                    // Redraws the surface so the new hue shows without waiting for another change.
                    gpuImage.requestRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

        });

        // Reset drops every applied crop, the pending shape and the inverse flag but keeps the
        // crop panel open, and returns all three shape icons to black.
        filterCropReset.setOnClickListener((v) -> {
            surfaceView.reset();
            filterCropCircle.setColorFilter(Color.BLACK);
            filterCropSquare.setColorFilter(Color.BLACK);
            filterCropTriangle.setColorFilter(Color.BLACK);
        });

        // Closing the colorize panel only animates it away; the hue already set on the filter
        // stays.
        filterControls.findViewById(R.id.filter_colorize_hide).setOnClickListener((v) -> {
            closeControls(colorizeProgressHost);
        });

        // Closing the crop panel also commits any pending shape through apply, so a shape placed
        // but not confirmed is kept, not lost.
        filterControls.findViewById(R.id.filter_crop_hide).setOnClickListener((v) -> {
            closeControls(cropModesHost);
            surfaceView.apply();
            filterCropCircle.setColorFilter(Color.BLACK);
            filterCropSquare.setColorFilter(Color.BLACK);
            filterCropTriangle.setColorFilter(Color.BLACK);
        });

        addView(filterControls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The surface starts hidden, so only the plain image shows until showFiltersControls.
        surfaceView.setVisibility(GLSurfaceView.INVISIBLE);
    }

    /**
     * Slides a panel down from 73dp above its resting place over 200ms, making it visible at the
     * start. Meanwhile the toolbar host fades to 0 and is set GONE once its fade ends.
     */
    private void openControls(View controls) {

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(controls,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -Utils.dpToPx(73, getContext()), 0));
        objectAnimator.setDuration(200);
        objectAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                controls.setVisibility(VISIBLE);
                filterControlsHost.animate().alpha(0).setDuration(200)
                        .setInterpolator(new LinearInterpolator()).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                filterControlsHost.setVisibility(GONE);
                            }
                        }).start();
            }
        });
        objectAnimator.start();
    }

    /**
     * If any crop has been applied and signal is present, this paints signal over the held bitmap,
     * clipped to the union of the bitmap-space crops, or to everything outside them when inverse
     * is on. It emits the held bitmap itself, changed in place. Otherwise it emits signal
     * unchanged. The paint alpha comes from alpha: 0.5 gives (int) 127.5 = 127.
     */
    final Flowable<Bitmap> overlay(Bitmap signal) {
        if (!surfaceView.getAppliedOriginal().isEmpty() && signal != null) {
            return Flowable.<Bitmap>create(subscriber -> {
                // A Canvas built on a bitmap writes into that bitmap's pixels; Android requires
                // the bitmap to be mutable for this.
                Canvas canvas = new Canvas(bitmap);
                int restoreIndex = canvas.save();

                Path p = new Path();
                RectF rectF = new RectF();
                // computeBounds only feeds the log line; the union p is what does the clipping.
                for (Path path : surfaceView.getAppliedOriginal()) {
                    path.computeBounds(rectF, true);
                    p.addPath(path);
                    Log.d(TAG, "overlay: bound clip :" + rectF);
                }

                // DIFFERENCE keeps the area outside the union, so in inverse mode the filtered
                // render covers everything except the crops.
                if (surfaceView.isInverse()) {
                    canvas.clipPath(p, Region.Op.DIFFERENCE);
                } else {
                    canvas.clipPath(p);
                }

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setAlpha((int) (alpha * 255));
                // Drawn at 0,0 with no scaling: signal has to match the held bitmap's size,
                // because the crops are in that bitmap's pixel space, as apply builds them.
                canvas.drawBitmap(signal, 0, 0, paint);
                subscriber.onNext(bitmap);
                subscriber.onComplete();
                canvas.restoreToCount(restoreIndex);
            }, BackpressureStrategy.BUFFER)

                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io());
        } else {
            return Flowable.fromCallable(() -> signal);
        }

    }

    /**
     * Puts the editor back in its idle state: drops the crops and the inverse flag, closes both
     * panels, blacks all icons, restores the toolbar host, then fades the whole controls layer out
     * over 300ms and hides it.
     */
    private void resetFilterControls() {
        surfaceView.reset();
        surfaceView.setCropModes(CustomGLSurfaceView.CropModes.NONE);
        colorizeProgressHost.setVisibility(GONE);
        cropModesHost.setVisibility(GONE);
        filterCropCircle.setColorFilter(Color.BLACK);
        filterCropSquare.setColorFilter(Color.BLACK);
        filterCropTriangle.setColorFilter(Color.BLACK);
        crop.setColorFilter(Color.BLACK);
        colorize.setColorFilter(Color.BLACK);

        // The host is made visible and opaque again; otherwise, after openControls had hidden it,
        // the next showFiltersControls would show an empty strip.
        filterControlsHost.setVisibility(VISIBLE);
        filterControlsHost.setAlpha(1);

        filterControls.animate().alpha(0).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                filterControls.setVisibility(GONE);

            }
        }).start();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to one fixed file name in the photo cache directory,
     * overwriting it on every call, then emits that same bitmap. A failed write is swallowed, so
     * the bitmap is emitted regardless. The work runs on io and is delivered on the main thread.
     */
    final Flowable<Bitmap> saveToCache(Bitmap bitmap) {
        return Flowable.create(new FlowableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Bitmap> e) throws Exception {
                if (bitmap != null) {
                    // Save result to cache
                    try {
                        File cacheRoot = new File(UltrapopApp.getPhotoCacheDirectory().getAbsolutePath());
                        OutputStream outputStream = new FileOutputStream(new File(cacheRoot.getAbsolutePath(), "operative_photo.jpg"));
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        // The stream is flushed and closed before onNext, so the file is complete
                        // by the time a subscriber sees the bitmap.
                        outputStream.flush();
                        outputStream.close();
                    } catch (Throwable ignored) {}

                    e.onNext(bitmap);
                    e.onComplete();
                }
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Commits any pending crop, renders gpuImage's current output, passes it through overlay and
     * saveToCache, then posts the result back as the new image. Apart from the apply call, nothing
     * runs until the Flowable is subscribed.
     */
    public Flowable<Bitmap> applyFilter() {

        // apply runs right away on the caller's thread, before any subscription, so the pending
        // shape is already in the bitmap-space list when overlay reads it.
        surfaceView.apply();
        return Flowable.create((FlowableOnSubscribe<Bitmap>) e -> {
            Bitmap result = null;
            try {
                result = gpuImage.getBitmapWithFilterApplied();
            } catch (Throwable throwable) {
                Log.d(TAG, "call: " + throwable);
                // The stream takes no null, so a failed render passes the held bitmap on unchanged.
                result = bitmap;
            }
            e.onNext(result);
            e.onComplete();
        }, BackpressureStrategy.BUFFER)
                .flatMap(bitmap -> overlay(bitmap))
                .flatMap(bitmap -> saveToCache(bitmap))
                .doOnNext(bitmap -> {
                    // doOnNext runs on a background thread, so the swap is posted to the view's UI
                    // thread, where the ImageView, gpuImage and surface are touched.
                    post(() -> {
                        if (bitmap != null) {
                            GpuImageViewWrapper.this.bitmap = bitmap;
                        }
                        // A recycled bitmap cannot be drawn, so the swap is skipped for one.
                        // surfaceView.setImage zeroes its crop frame, so the frame is fitted again
                        // on the next draw.
                        if (GpuImageViewWrapper.this.bitmap == null || !GpuImageViewWrapper.this.bitmap.isRecycled()) {
                            original.setImageBitmap(GpuImageViewWrapper.this.bitmap);
                            gpuImage.setImage(GpuImageViewWrapper.this.bitmap);
                            surfaceView.setImage(GpuImageViewWrapper.this.bitmap);
                            filterControls.bringToFront();
                        }
                    });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Recycles the current filter and puts a plain GPUImageFilter on gpuImage so it renders the
     * image as is; the gpuImageFilter field is not cleared.
     */
    public void deleteFilter() {
        if (gpuImageFilter != null)
            gpuImageFilter.recycle();
        gpuImage.setFilter(new GPUImageFilter());
    }

    /**
     * Clears the image from gpuImage, the plain view and the held field, removes the filter, then
     * asks the runtime for a garbage collection to release the bitmap memory.
     */
    public void deleteImage() {
        gpuImage.deleteImage();
        original.setImageDrawable(null);
        bitmap = null;
        deleteFilter();
        Runtime.getRuntime().gc();
    }

    public GPUImageFilter getGpuImageFilter() {
        return gpuImageFilter;
    }

    /**
     * Hides the surface so only the plain image shows. It also moves the seek bar to 360, which
     * fires the hue listener when a filter is set. The pending crop is committed, and then
     * resetFilterControls clears every crop, including that one.
     */
    public void hideFilterControls() {
        surfaceView.setVisibility(View.INVISIBLE);
        coloredSeekBar.setProgress(360);
        surfaceView.apply();
        resetFilterControls();
    }

    /**
     * Overrides View.setAlpha without calling super, so the wrapper's own opacity never changes.
     * The value is only stored and pushed to the filter as intensity.
     */
    @Override
    public void setAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha) {
        this.alpha = alpha;
        if (gpuImageFilter != null) {
            gpuImageFilter.setIntensity(alpha);
            gpuImage.requestRender();
        }
    }

    /**
     * Recycles the previous filter; with next true, the model's overlay mode first steps to the
     * one after it, and the model keeps that. In NORMAL mode the model's own filter goes on the
     * image. Any other mode uses that mode's two-input filter, whose second input is the held
     * bitmap rendered through the model's filter, so the blend is between the image and its
     * filtered copy.
     */
    public void setFilter(FilterModel filter, boolean next) {

        if (gpuImageFilter != null)
            gpuImageFilter.recycle();

        this.filter = filter;

        if (next)
            filter.setOverlayMode(filter.getOverlayMode().getNext());

        if (filter.getOverlayMode() != FilterModel.OverlayMode.NORMAL) {
            // This branch reads the held bitmap's width and height, so setImageBitmap has to have
            // run first.
            gpuImageFilter = filter.getOverlayMode().getFilter();
            ((GPUImageTwoInputFilter) gpuImageFilter).setBitmap(getBufferForFilter(filter), this.bitmap.getWidth(), this.bitmap.getHeight());
        } else {
            gpuImageFilter = filter.getFilter(getContext());
        }

        // Only a filter whose class is exactly GPUImageToneCurveFilter takes the first branch;
        // every other filter is cast to GPUImageTwoInputFilter for its hue.
        if (gpuImageFilter.getClass() == GPUImageToneCurveFilter.class) {
            ((GPUImageToneCurveFilter) gpuImageFilter).setHue(coloredSeekBar.getProgress());
        } else {
            ((GPUImageTwoInputFilter) gpuImageFilter).setHue(coloredSeekBar.getProgress());
        }
        gpuImageFilter.setIntensity(alpha);
        gpuImage.setFilter(gpuImageFilter);

        gpuImage.requestRender();
    }

    /**
     * Sets a preset curve filter without recycling the previous filter or changing the stored
     * model, so getOverlayMode still reports the last FilterModel's mode. Hue is applied only on
     * an exact class match.
     */
    public void setFilter(PresetCurveModel curveModel) {

        gpuImageFilter = curveModel.getFilter();

        gpuImageFilter.setIntensity(alpha);

        if (gpuImageFilter.getClass() == GPUImageTwoInputFilter.class) {
            ((GPUImageTwoInputFilter) gpuImageFilter).setHue(coloredSeekBar.getProgress());
        } else if (gpuImageFilter.getClass() == GPUImageToneCurveFilter.class) {
            ((GPUImageToneCurveFilter) gpuImageFilter).setHue(coloredSeekBar.getProgress());
        }

        gpuImage.setFilter(gpuImageFilter);
        gpuImage.requestRender();
    }

    /**
     * A null or recycled bitmap is ignored and the previous image stays. Otherwise the image goes
     * to the plain view, gpuImage and the surface, whose crop frame is then refitted to the new
     * size. bringToFront keeps the toolbar above both image layers.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;

        this.bitmap = bitmap;
        original.setImageBitmap(bitmap);
        gpuImage.setImage(bitmap);
        surfaceView.setImage(bitmap);
        filterControls.bringToFront();
    }

    /**
     * Shows the surface and fades the controls layer in over 300ms; the layer is made visible and
     * a render is requested as the fade starts, so the surface shows the current filter.
     */
    public void showFiltersControls() {
        surfaceView.setVisibility(VISIBLE);
        filterControls.animate().alpha(1).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                filterControls.setVisibility(VISIBLE);
                gpuImage.requestRender();
            }
        }).start();
    }

    /**
     * A GL surface that clips its own drawing to crop shapes. A pending shape is built in
     * mainRect, moved by appliedMatrix from the gestures and stroked with framePaint. apply
     * commits it twice: in screen space to applied, and in bitmap space to appliedOriginal. revert
     * and forward move the last pair between these lists and their history lists.
     */
    public static class CustomGLSurfaceView extends GLSurfaceView implements View.OnTouchListener {

        /**
         * Measured size from onMeasure; apply uses it to line screen coordinates up with the
         * bitmap.
         */
        private int width;
        private int height;
        private Paint framePaint;
        private ScaleGestureDetector mScaleDetector;
        private RotateGestureDetector mRotateDetector;
        private MoveGestureDetector mMoveDetector;
        private Matrix appliedMatrix;
        private Matrix origMatrix;

        /**
         * The pending mode and the gesture state below it; setCropModes resets the gesture state
         * whenever a mode is chosen.
         */
        private CropModes cropModes = CropModes.NONE;
        private float scaleFactor = 1.f;
        private float rotationDegrees = 0.f;
        private float focusX = 0.f;
        private float focusY = 0.f;

        /**
         * Square with side length / 2, centred on the canvas; dispatchDraw sets it once per image,
         * and it is all zero until then. Every crop shape is built inside it.
         */
        private RectF mainRect;
        /**
         * Shorter bitmap side in screen pixels once the bitmap is fitted to the canvas; 144dp
         * until the first image is drawn.
         */
        private float length;
        private float centerX = 0.f;
        private float centerY = 0.f;
        /**
         * Both stay -1 until setImage, and dispatchDraw skips all crop work while they do.
         */
        private int bitmapHeight = -1;
        private int bitmapWidth = -1;
        /**
         * The pending shape before any transform; null when no shape is being placed.
         */
        private Path currentAppliedPath;

        private boolean inverse = false;
        /**
         * Screen-space crops, in order. Index i here and index i in appliedOriginal are the same
         * crop, and the history lists pair up the same way. The lists are synchronized wrappers
         * because overlay reads appliedOriginal on an io thread.
         */
        private List<Path> applied = Collections.synchronizedList(new ArrayList<>());
        private List<Path> appliedHistory = Collections.synchronizedList(new ArrayList<>());

        private List<Path> appliedOriginal = Collections.synchronizedList(new ArrayList<>());
        private List<Path> appliedOriginalHistory = Collections.synchronizedList(new ArrayList<>());

        /**
         * Screen pixels per bitmap pixel, worked out in dispatchDraw when the image is fitted.
         */
        private float canvasScaleFactor;

        public CustomGLSurfaceView(Context context) {
            super(context);
            initialize();
        }

        public CustomGLSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize();
        }

        /**
         * appliedMatrix scales and rotates the pending shape about the centre of its own bounds,
         * then moves that centre to the focus. A shape centred at (500,800) with focus (600,800)
         * gets a translation of (100,0). origMatrix is built the same way, with the scale divided
         * by canvasScaleFactor.
         */
        private void computeMatrix() {
            if (currentAppliedPath != null) {
                RectF imageRect = new RectF();
                currentAppliedPath.computeBounds(imageRect, true);
                appliedMatrix = new Matrix();
                appliedMatrix.postScale(scaleFactor, scaleFactor, imageRect.centerX(), imageRect.centerY());
                appliedMatrix.postRotate(rotationDegrees, imageRect.centerX(), imageRect.centerY());
                appliedMatrix.postTranslate(focusX - imageRect.centerX(), focusY - imageRect.centerY());


                origMatrix = new Matrix();
                origMatrix.postScale(scaleFactor / canvasScaleFactor, scaleFactor / canvasScaleFactor,
                        imageRect.centerX(), imageRect.centerY());
                origMatrix.postRotate(rotationDegrees, imageRect.centerX(), imageRect.centerY());
                origMatrix.postTranslate((focusX - bitmapWidth * .5f) * canvasScaleFactor, (focusY - bitmapHeight * .5f) * canvasScaleFactor);
            }
        }

        /**
         * Logs the nine matrix values for debugging.
         */
        private void dumpMatrix(Matrix matrix) {
            float[] v = new float[9];

            matrix.getValues(v);

            dumpMatrix(v);
        }

        private void dumpMatrix(float[] v) {

            StringBuilder builder = new StringBuilder();

            builder.append("\n")

                    .append("MSCALE_X").append(" - ").append(v[Matrix.MSCALE_X]).append("\n")
                    .append("MSKEW_X").append(" - ").append(v[Matrix.MSKEW_X]).append("\n")
                    .append("MTRANS_X").append(" - ").append(v[Matrix.MTRANS_X]).append("\n")

                    .append("MSKEW_Y").append(" - ").append(v[Matrix.MSKEW_Y]).append("\n")
                    .append("MSCALE_Y").append(" - ").append(v[Matrix.MSCALE_Y]).append("\n")
                    .append("MTRANS_Y").append(" - ").append(v[Matrix.MTRANS_Y]).append("\n")

                    .append("MPERSP_0").append(" - ").append(v[Matrix.MPERSP_0]).append("\n")
                    .append("MPERSP_1").append(" - ").append(v[Matrix.MPERSP_1]).append("\n")
                    .append("MPERSP_2").append(" - ").append(v[Matrix.MPERSP_2]);
            Log.d(TAG, "dumpMatrix: " + builder.toString());
        }

        /**
         * Builds a new shape inside mainRect for the current mode. NONE gives null, so callers
         * need a mode set first.
         */
        private Path getPathForMode() {
            Path path = new Path();
            Path p;
            switch (cropModes) {
                case TRIANGLE:
                    p = new Path();
                    // Vertical slack left over once an equilateral triangle of the rect's width is fitted in
                    float h3 = (float) (mainRect.height() - Math.sqrt(
                            Math.pow(mainRect.width(), 2) - Math.pow(mainRect.width() * .5, 2)));

                    // For a 400x400 mainRect, the equilateral height is sqrt(400² - 200²) ≈ 346.4
                    // and h3 ≈ 53.6. The apex lands about 26.8 below the top and the base about
                    // 26.8 above the bottom, so the triangle is centred vertically.
                    p.setFillType(Path.FillType.EVEN_ODD);
                    p.moveTo(mainRect.left, mainRect.bottom - .5f * h3);
                    p.lineTo(mainRect.centerX(), mainRect.top + .5f * h3);
                    p.lineTo(mainRect.right, mainRect.bottom - .5f * h3);

                    p.close();

                    path.addPath(p);
                    break;

                case CIRCLE:
                    // The arc covers 0 to 359 degrees, and close joins its ends with a short
                    // straight line.
                    path.arcTo(mainRect, 0, 359);
                    path.close();
                    break;

                case SQUARE:
                    path.moveTo(mainRect.left, mainRect.top);
                    path.lineTo(mainRect.right, mainRect.top);
                    path.lineTo(mainRect.right, mainRect.bottom);
                    path.lineTo(mainRect.left, mainRect.bottom);
                    path.close();
                    break;

                case NONE:
                    path = null;
                    break;
            }
            return path;
        }

        /**
         * The view is its own touch listener; each detector feeds one of the gesture listener
         * classes below, and those update the shared gesture fields.
         */
        private void initialize() {
            mainRect = new RectF(0, 0, 0, 0);
            length = Utils.dpToPx(144, getContext());
            setOnTouchListener(this);
            appliedMatrix = new Matrix();
            origMatrix = new Matrix();
            mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
            mRotateDetector = new RotateGestureDetector(getContext(), new RotateListener());
            mMoveDetector = new MoveGestureDetector(getContext(), new MoveListener());
            framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            framePaint.setColor(getResources().getColor(R.color.white_transparent_80));
            framePaint.setStyle(Paint.Style.STROKE);

            framePaint.setStrokeWidth(Utils.dpToPx(4f, getContext()));
        }

        /**
         * Appends one crop to both lists at once, which keeps their indices paired.
         */
        public void addCrop(Path crop, Path originalCrop) {
            appliedOriginal.add(originalCrop);
            applied.add(crop);
            ViewCompat.postInvalidateOnAnimation(this);
        }

        /**
         * Does nothing unless a mode is pending. The screen copy is the shape moved by
         * appliedMatrix. The bitmap copy adds a scale of 1 / canvasScaleFactor about the bitmap
         * centre, then a shift of half the size difference. With factor 0.5, a 2000x2000 bitmap
         * and a 1000x1000 view, screen centre 500 scales about 1000 to 0, then shifts by 1000 to
         * 1000, the bitmap centre.
         */
        public void apply() {
            if (cropModes != CropModes.NONE) {
                Path sumPath = getPathForMode();
                // transform writes a moved copy into the destination path and leaves
                // currentAppliedPath unchanged, so the same source is reused for the bitmap copy.
                currentAppliedPath.transform(
                        appliedMatrix,
                        sumPath);

                if (inverse) {
                    sumPath.isInverseFillType();
                }
                applied.add(sumPath);

                // Map the on-screen crop back into bitmap coordinates
                Matrix matrix = new Matrix(appliedMatrix);
                float invertedScale = 1f / canvasScaleFactor;
                matrix.postScale(invertedScale, invertedScale, bitmapWidth * .5f, bitmapHeight * .5f);
                matrix.postTranslate((bitmapWidth - width) * .5f * invertedScale, (bitmapHeight - height) * .5f * invertedScale);
                Path sumPathOrig = getPathForMode();
                currentAppliedPath.transform(
                        matrix,
                        sumPathOrig);
                if (inverse) {
                    sumPathOrig.isInverseFillType();
                }
                appliedOriginal.add(sumPathOrig);
                // With the mode back at NONE, further apply calls do nothing until a new shape is
                // chosen; the gesture values stay until setCropModes resets them.
                currentAppliedPath = null;
                cropModes = CropModes.NONE;
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        /**
         * True when forward has an undone crop to restore.
         */
        public boolean canForwardChanges() {
            return !appliedHistory.isEmpty();
        }

        /**
         * True when revert has an applied crop to undo.
         */
        public boolean canRevertChanges() {
            return !applied.isEmpty();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The canvas centre is recorded on every draw; setCropModes uses it as the starting
            // focus of a new shape.
            centerX = canvas.getWidth() * .5f;
            centerY = canvas.getHeight() * .5f;
            if (bitmapHeight != -1 || bitmapWidth != -1) {
                // setImage zeroes mainRect, so this block runs once per image. The bitmap is
                // fitted inside the canvas as the preview shows it, by the side that limits the
                // fit. A 1000x2000 bitmap on a canvas 1000 wide and 1600 high gives
                // canvasScaleFactor 0.8 and length 800, which is the shorter side in screen
                // pixels.
                if (mainRect.width() == 0 && mainRect.height() == 0) {
                    // The taller aspect ratio decides which side limits the fit. Each side of
                    // mainRect sits .5 * .5 * length from the centre, so length 800 gives a 400
                    // square.
                    if ((float) bitmapHeight / bitmapWidth > (float) canvas.getHeight() / canvas.getWidth()) {

                        canvasScaleFactor = (float) canvas.getHeight() / bitmapHeight;
                        length = canvasScaleFactor * Math.min(bitmapWidth, bitmapHeight);

                    } else {

                        canvasScaleFactor = (float) canvas.getWidth() / bitmapWidth;
                        length = canvasScaleFactor * Math.min(bitmapWidth, bitmapHeight);
                    }
                    mainRect.set(canvas.getWidth() * .5f - .5f * .5f * length,
                            canvas.getHeight() * .5f - .5f * .5f * length,
                            canvas.getWidth() * .5f + .5f * .5f * length,
                            canvas.getHeight() * .5f + .5f * .5f * length);

                }
                // Saves the canvas so the clip only affects what super.dispatchDraw draws, and
                // restores it afterwards.
                int restoreIndex = canvas.save();

                // The frame of the pending shape is stroked before clipping so it isn't clipped
                // away. The clip is then the union of the pending shape and every applied crop, so
                // the preview shows the render only inside them, or only outside when inverse is
                // on.
                if (currentAppliedPath != null) {
                    RectF rectF = new RectF();
                    Path sumPath = getPathForMode();
                    currentAppliedPath.computeBounds(rectF, true);
                    currentAppliedPath.transform(
                            appliedMatrix,
                            sumPath);
                    canvas.drawPath(sumPath, framePaint);

                    for (Path path : applied) {
                        sumPath.addPath(path);
                    }

                    if (inverse) {
                        canvas.clipPath(sumPath, Region.Op.DIFFERENCE);
                    } else {
                        canvas.clipPath(sumPath);
                    }

                } else if (!applied.isEmpty()) {

                    Path p = new Path();
                    for (Path path : applied) {
                        p.addPath(path);
                    }

                    if (inverse) {
                        canvas.clipPath(p, Region.Op.DIFFERENCE);
                    } else {
                        canvas.clipPath(p);
                    }
                }

                super.dispatchDraw(canvas);

                canvas.restoreToCount(restoreIndex);
            } else {
                super.dispatchDraw(canvas);

            }
        }

        /**
         * Redo: moves the last undone pair back onto the applied lists and returns how many undone
         * entries remain, or 0 when there were none.
         */
        public int forward() {
            if (!appliedHistory.isEmpty()) {
                Path lastPath = appliedHistory.get(appliedHistory.size() - 1);
                Path originLastPath = appliedOriginalHistory.get(appliedOriginalHistory.size() - 1);

                applied.add(lastPath);
                appliedHistory.remove(lastPath);
                appliedOriginal.add(originLastPath);
                appliedOriginalHistory.remove(originLastPath);
                ViewCompat.postInvalidateOnAnimation(this);
                return appliedHistory.size();
            }
            return 0;
        }

        public List<Path> getApplied() {
            return applied;
        }

        public List<Path> getAppliedHistory() {
            return appliedHistory;
        }

        public List<Path> getAppliedOriginal() {
            return appliedOriginal;
        }

        public List<Path> getAppliedOriginalHistory() {
            return appliedOriginalHistory;
        }

        public CropModes getCropModes() {
            return cropModes;
        }

        /**
         * Flips whether the clip keeps the inside or the outside of the crops, then redraws.
         */
        public void inverse() {
            inverse = !inverse;
            ViewCompat.postInvalidateOnAnimation(this);
        }

        public boolean isInverse() {
            return inverse;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The measured sizes are kept for apply's screen-to-bitmap shift.
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Every event goes to all three detectors, so pinch, twist and drag can act together.
            // The gesture state changes even with no pending shape, but computeMatrix then leaves
            // the matrices as they are.
            mScaleDetector.onTouchEvent(event);
            mRotateDetector.onTouchEvent(event);
            mMoveDetector.onTouchEvent(event);

            computeMatrix();
            ViewCompat.postInvalidateOnAnimation(this);
            // Returning true keeps the rest of each gesture coming to this view.
            return true;
        }

        /**
         * Clears applied, appliedHistory and appliedOriginal, ends any pending shape through
         * setCropModes(NONE) and turns inverse off.
         */
        public void reset() {
            applied.clear();
            appliedHistory.clear();

            appliedOriginal.clear();

            setCropModes(CropModes.NONE);

            inverse = false;
            ViewCompat.postInvalidateOnAnimation(this);
        }

        /**
         * Undo: moves the last applied pair onto the history lists and returns how many crops are
         * still applied, or 0 when there were none.
         */
        public int revert() {
            if (!applied.isEmpty()) {
                Path lastPath = applied.get(applied.size() - 1);
                Path lastOriginalPath = appliedOriginal.get(appliedOriginal.size() - 1);

                appliedHistory.add(lastPath);
                applied.remove(lastPath);
                appliedOriginalHistory.add(lastOriginalPath);
                appliedOriginal.remove(lastOriginalPath);
                ViewCompat.postInvalidateOnAnimation(this);
                return applied.size();
            }
            return 0;
        }

        /**
         * Starts a fresh placement: rotation 0, scale 1, and focus at the canvas centre from the
         * last draw. The pending shape is built from mainRect, which is empty until the first draw
         * after setImage; NONE leaves no pending shape.
         */
        public void setCropModes(CropModes cropModes) {
            this.cropModes = cropModes;
            rotationDegrees = 0;
            scaleFactor = 1.f;
            focusX = centerX;
            focusY = centerY;
            currentAppliedPath = getPathForMode();
            computeMatrix();
            invalidate();
        }

        /**
         * Zeroes mainRect so the next dispatchDraw fits the frame to the new size, and resets
         * appliedMatrix; the applied crops are kept.
         */
        public void setImage(Bitmap bitmap) {
            mainRect.set(0, 0, 0, 0);
            bitmapHeight = bitmap.getHeight();
            bitmapWidth = bitmap.getWidth();
            appliedMatrix.reset();
        }

        public enum CropModes {NONE, CIRCLE, SQUARE, TRIANGLE}

        private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
            @Override
            public boolean onMove(MoveGestureDetector detector) {
                PointF focusDelta = detector.getFocusDelta();
                // Drag deltas add up in the focus, which computeMatrix uses as the shape's centre.
                focusX += focusDelta.x;
                focusY += focusDelta.y;
                return true;
            }
        }

        private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {

                // Twist deltas add up in the rotation that computeMatrix applies about the shape's
                // centre.
                rotationDegrees -= detector.getRotationDegreesDelta();
                return true;
            }
        }

        private class ScaleListener
                extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinch factors multiply together, so they compound: 3.5 * 1.2 = 4.2, which the
                // clamp brings down to 4.0.
                scaleFactor *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 4.0f));

                return true;
            }
        }
    }

    /**
     * setFilter on the io thread, since the overlay modes render a second copy of the image; emits
     * the model once it is set.
     */
    public Flowable<FilterModel> setFilterAsync(FilterModel filter, boolean next) {
        // Emits the same model once setFilter returns; with next true, the emitted model already
        // carries its advanced overlay mode.
        return Flowable.fromCallable(() -> {
            setFilter(filter, next);
            return filter;
        }).subscribeOn(Schedulers.io());
    }
}
