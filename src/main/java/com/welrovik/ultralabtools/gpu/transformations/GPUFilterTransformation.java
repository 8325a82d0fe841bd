/*
 * Runs one or more FilterModel filters over a Glide bitmap on the GPU, as a single
 * GPUImageFilterGroup. transform asks each model for its filter and drops null results. It also
 * drops lookup filters that have no table bitmap. If nothing remains, or if rendering throws, it
 * returns the input resource unchanged; otherwise it wraps the filtered bitmap in a resource tied
 * to the bitmap pool. The disk cache key is built from the models' toString output, so models that
 * print the same text share cached results.
 */
package com.welrovik.ultralabtools.gpu.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.ultralabtools.models.FilterModel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class GPUFilterTransformation implements Transformation<Bitmap> {
    /**
     * The application context from the constructors; it, rather than the context passed to
     * transform, builds the filters and the GPUImage.
     */
    private Context mContext;
    private BitmapPool mBitmapPool;
    private List<FilterModel> items;

    /**
     * The single-model constructors wrap the model in a new one-element list and take Glide's
     * shared bitmap pool.
     */
    public GPUFilterTransformation(Context context, FilterModel item) {
        this(context, Glide.get(context).getBitmapPool(), item);
    }

    public GPUFilterTransformation(Context context, List<FilterModel> items) {
        this(context, Glide.get(context).getBitmapPool(), items);
    }

    public GPUFilterTransformation(Context context, BitmapPool pool, FilterModel item) {
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        items = new ArrayList<>();
        items.add(item);
    }

    /**
     * Keeps the caller's list as given, so later changes to that list change both what is applied
     * and the cache key.
     */
    public GPUFilterTransformation(Context context, BitmapPool pool, List<FilterModel> items) {
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        this.items = items;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        for (FilterModel item : items) {
            GPUImageFilter f = item.getFilter(mContext);
            // Exact class comparison: a subclass of GPUImageLookupFilter skips the bitmap check
            // below and is added as any other filter.
            if (f != null && f.getClass() == GPUImageLookupFilter.class) {
                GPUImageLookupFilter lookupFilter = (GPUImageLookupFilter) f;
                // A lookup filter whose table bitmap failed to load, for example because decoding
                // gave null, is left out of the group.
                if (lookupFilter.getBitmap() != null)
                    group.addFilter(lookupFilter);
            } else if (f != null) {
                group.addFilter(f);
            }
        }

        // With nothing to apply, the input resource is handed back as it is.
        if (group.getFilters().isEmpty()) {
            return resource;
        } else {
            Bitmap bitmap;
            try {
                Bitmap rawBitmap = resource.get();
                GPUImage gpuImage = new GPUImage(mContext);
                gpuImage.setImage(rawBitmap);
                gpuImage.setFilter(group);
                // Refreshes the group's merged filter list once the group is set on the GPUImage.
                group.updateMergedFilters();
                bitmap = gpuImage.getBitmapWithFilterApplied();
            } catch (Throwable t) {
                return resource;
            }
            return BitmapResource.obtain(bitmap, mBitmapPool);
        }
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((getId()).getBytes());
    }

    /**
     * Joins each model's toString inside braces, with a comma after each one; two models give
     * "{A,B,}" and an empty list gives "{}".
     */
    public String getId() {
        StringBuilder sb = new StringBuilder("{");
        for (FilterModel item : items) {
            sb.append(item.toString());
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }
}
