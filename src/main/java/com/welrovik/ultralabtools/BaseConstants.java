package com.welrovik.ultralabtools;

import android.Manifest;

/**
 * Constants shared by the library's activities and fragments and by the app's Constants.
 */
public interface BaseConstants {
    String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};

    /**
     * Write first, read second: the read permission is at index 1.
     */
    String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * How a picked photo is prepared for cropping. It is stored by ordinal in
     * "prefs.processing.mode", whose default 1 is FAST.
     */
    enum ProcessingMode {
        /**
         * Preview decoded small, crop region-decoded from the original file.
         */
        SLOW,
        /**
         * Large preview decoded once, crop taken from the displayed bitmap.
         */
        FAST
    }
}
