/*
 * Holds the state of one photo being worked on: its original path, an optional cached copy path
 * and the chosen filter. The pixels are held either as a Java Bitmap or inside a JniBitmapHolder.
 * setPhotoToHolder is the only method here that moves pixels from one form to the other, building
 * a new holder from a Bitmap. recycle frees the Bitmap form only.
 */
package com.welrovik.ultralabtools.models;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class DataModel {
    private FilterModel filter;
    private String originalPath;
    private String cachedPath;
    //сохраненное всремя обработки фото
    private Uri saved;
    private Bitmap photo;
    private JniBitmapHolder bitmapHolder;

    private List<OnCompleteListener<Uri>> onCompleteListeners = new ArrayList<>();

    public DataModel() {
    }

    public DataModel(String originalPath, String pathCache, JniBitmapHolder bitmapHolder) {
        this.originalPath = originalPath;
        this.cachedPath = pathCache;
        this.bitmapHolder = bitmapHolder;
    }

    public DataModel(Bitmap photo, String originalPath) {
        this.photo = photo;
        this.originalPath = originalPath;
    }

    public JniBitmapHolder getBitmapHolder() {
        return bitmapHolder;
    }

    /**
     * Falls back to the original path when no cached path was set; a model built from (bitmap,
     * path) returns that path.
     */
    public String getCachedPath() {
        return cachedPath == null ? originalPath : cachedPath;
    }

    public FilterModel getFilter() {
        return filter;
    }

    public void setFilter(FilterModel filter) {
        this.filter = filter;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    /**
     * After recycling, photo is set to null, so getPhoto returns null and a second call only
     * requests collection; the holder is not touched.
     */
    public void recycle() {
        if (photo != null) {
            photo.recycle();
            photo = null;
            Log.d("logd", "recycle: photo recycled!");
        }
        // Only a request to the runtime; collection is not guaranteed to run.
        Runtime.getRuntime().gc();

    }

    public void setBitmapHolder(JniBitmapHolder bitmapHolder) {
        this.bitmapHolder = bitmapHolder;
    }

    public void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    /**
     * Replaces the holder reference with one built from the given bitmap; the photo field stays as
     * it is.
     */
    public void setPhotoToHolder(Bitmap photo) {
        bitmapHolder = new JniBitmapHolder(photo);
    }

    @Override
    public String toString() {
        // Only the original path is printed.
        return "DataModel{" +
                "originalPath='" + originalPath + '\'' +
                '}';
    }
}
