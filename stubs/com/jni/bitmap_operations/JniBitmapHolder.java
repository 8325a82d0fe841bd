// Stand-in for JniBitmapHolder (com.jni.bitmap_operations, AndroidJniBitmapOperations): the same
// holder in plain Java, with only the members this app calls.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

/**
 * Keeps its own ARGB_8888 copy of a bitmap, so the caller may recycle the original.
 */
public class JniBitmapHolder {
    private Bitmap stored;

    public JniBitmapHolder(Bitmap bitmap) {
        stored = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * A new mutable bitmap with the stored pixels, or null once freeBitmap has run.
     */
    public Bitmap getBitmap() {
        return stored == null ? null : stored.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void freeBitmap() {
        if (stored != null) {
            stored.recycle();
            stored = null;
        }
    }
}
