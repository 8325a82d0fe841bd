/*
 * Represents one image in the device MediaStore by its row id, its file path and a content URI
 * made of the external images URI with the id appended as a path segment. getAllPhotos reads every
 * image row into a model, newest first. reset removes both the MediaStore row and the file behind
 * it.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoModel
{

    private Uri uri;
    private String path;
    private long id;
    private List<OnCompleteListener<WeakReference<Bitmap>>> listeners = new ArrayList<>();

    public PhotoModel(int id, String path)
    {
        this.id = id;
        this.path = path;
        this.uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + id);
    }

    /**
     * Reads column 0 as the id and column 1 as the path, so it relies on the column order of
     * FILLED_PROJECTION.
     */
    public PhotoModel(final Cursor cursor)
    {
        id = cursor.getLong(0);
        path = cursor.getString(1);
        uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + id);
    }

    public static final String[] FILLED_PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,};

    public static List<PhotoModel> getAllPhotos(final Context context)
    {
        final List<PhotoModel> list = new ArrayList<>();

        // Rows come sorted by modification date in SQL's default ascending order, and the list is
        // reversed afterwards so the most recently modified image is first. A null cursor yields
        // an empty list.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FILLED_PROJECTION, null, null, MediaStore.MediaColumns.DATE_MODIFIED);
        if (cursor != null)
        {
            // The first row is read before the loop because moveToFirst already sits on it; the
            // cursor is closed on both branches.
            if (cursor.getCount() != 0 && cursor.moveToFirst())
            {
                list.add(new PhotoModel(cursor));
                while (cursor.moveToNext())
                {
                    list.add(new PhotoModel(cursor));
                }
                cursor.close();
                Collections.reverse(list);
            }
            else
            {
                cursor.close();
            }
        }

        return list;
    }

    public Uri getUri()
    {
        return uri;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    public long getId()
    {
        return id;
    }

    /**
     * Deletes the MediaStore row matching this id, then the file at path if it still exists; path
     * must be non-null for the File constructor.
     */
    public void reset(final Context context)
    {
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + '=' + id, null);
        File file = new File(path);
        if (file.exists())
            file.delete();
    }

    @Override
    public String toString()
    {
        return "id= " + id + " : path= " + path;
    }
}
