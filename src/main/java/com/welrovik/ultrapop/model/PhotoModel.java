/*
 * Represents one image from the device MediaStore by its row id and file path. getAllPhotos
 * queries external images with FILLED_PROJECTION and builds one model per row. reset removes both
 * the MediaStore row and the file on disk.
 */
package com.welrovik.ultrapop.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoModel {
	   /**
	    * The cursor constructor reads by position, so _ID must stay at index 0 and DATA at index
	    * 1.
	    */
	   public static final String[] FILLED_PROJECTION = {
		      MediaStore.Images.Media._ID,
		      MediaStore.Images.Media.DATA
		   };
    private long id;
    private String path;
    private List<OnCompleteListener<Bitmap>> listeners = new ArrayList<>();

    /**
     * The int id is widened into the long field.
     */
    public PhotoModel(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public PhotoModel(Cursor cursor) {
        id = cursor.getLong(0);
        path = cursor.getString(1);
    }

    public static List<PhotoModel> getAllPhotos(Context context) {
        List<PhotoModel> models = new ArrayList<>();
        Cursor cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FILLED_PROJECTION,
                null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED);
        // A null or empty cursor leaves the list empty, so callers get an empty list rather than
        // null.
        if (cur != null) {
            if (cur.getCount() == 0) {
                cur.close();
            } else {
                // moveToFirst reads the first row, and the loop reads each following row until
                // moveToNext returns false.
                if (cur.moveToFirst()) {
                    models.add(new PhotoModel(cur));
                    while (cur.moveToNext()) {
                        models.add(new PhotoModel(cur));
                    }
                    cur.close();
                    Log.d("logd", "getAllPhotos : " + models);
                } else {
                    cur.close();
                }
            }
        }
        return models;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void reset(Context context) {
        ContentResolver cr = context.getContentResolver();
        // The id is embedded directly in the clause, for example "_id=42", with no selection
        // arguments.
        String where = MediaStore.Images.ImageColumns._ID + "=" + id;
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);

        File file = new File(path);
        // The file is deleted after the MediaStore row is removed. A file that is already gone is
        // skipped.
        if (file.exists()) {
            file.delete();
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "id= " + id + " : path= " + path;
    }
}
