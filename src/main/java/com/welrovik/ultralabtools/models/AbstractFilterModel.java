/*
 * Contract for a persisted, parcelable filter description that builds a GPUImage filter. It can do
 * this directly or as an RxJava Flowable, and each form has an overload that also takes two
 * rectangles, a width and two flags.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;
import android.graphics.RectF;
import android.os.Parcelable;

import com.activeandroid.Model;

import io.reactivex.Flowable;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class AbstractFilterModel extends Model implements Parcelable {

    public abstract GPUImageFilter getFilter(Context context);

    public abstract GPUImageFilter getFilter(Context context, RectF center, RectF rect, int width, boolean onlyFlip, boolean fullImage);

    public abstract Flowable<GPUImageFilter> getFilterRx(Context context);

    public abstract Flowable<GPUImageFilter> getFilterRx(Context context, RectF center, RectF rect, int width, boolean onlyFlip, boolean fullImage);

}
