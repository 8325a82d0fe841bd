/*
 * Contract for a persisted, parcelable filter pack that reports its name, a preview as a file path
 * or resource id, whether it ships in assets, its install state, its price class and a product id.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcelable;

import com.activeandroid.Model;

public abstract class AbstractPackModel extends Model implements Parcelable {
    public enum PackState {
        INSTALLED,
        PRE_INSTALLED
    }

    public enum PackPrice {
        FREE,
        ACTION,
        PAID,
        LOCKED
    }

    public abstract String getPackName();

    public abstract String getPreviewPhotoPath();

    public abstract boolean isFromAssets();

    public abstract PackState getPackState();

    public abstract PackPrice getPackPrice();

    public abstract int getPreviewPhotoResource();

    public abstract String getProductId();

}
