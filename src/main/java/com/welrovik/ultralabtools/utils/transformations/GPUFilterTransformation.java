/*
 * Glide bitmap transformation that runs a GPUImage filter, taken from a FilterModel, over each
 * loaded bitmap. The filtered result goes back to Glide wrapped in a resource tied to the bitmap
 * pool. Models whose path is null pass the bitmap through unchanged, and the model's toString
 * serves as the transformation id.
 */
package com.welrovik.ultralabtools.utils.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.ultralabtools.models.FilterModel;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class GPUFilterTransformation implements Transformation<Bitmap> {

    private Context mContext;
    private BitmapPool mBitmapPool;
    private FilterModel item;

    public GPUFilterTransformation(Context context, FilterModel item) {
        this(context, Glide.get(context).getBitmapPool(), item);
    }

    public GPUFilterTransformation(Context context , BitmapPool bitmapPool, FilterModel item) {
        this.item = item;
        // Keeps the application context so a long-lived transformation does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        this.mBitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        // A model without a path counts as no filter: the incoming resource is returned as is and
        // no new bitmap is made.
        if (item.getPath() == null) return resource;

        Bitmap source = resource.get();

        GPUImage gpuImage = new GPUImage(mContext);
        gpuImage.setImage(source);
        gpuImage.setFilter(item.loadFilter(mContext));
        // image with filter applied
        Bitmap bitmap = gpuImage.getBitmapWithFilterApplied();

        return BitmapResource.obtain(bitmap, mBitmapPool);
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key, so two models with equal toString output share
        // cached results.
        return item.toString();
    }

    /**
     * Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException where
     * the value is used.
     */
    public <T> T getFilter(){
        return (T)item;
    }

}
