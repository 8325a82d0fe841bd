/*
 * Converts a List of PointF to and from a JSON array string, so ActiveAndroid can store the points
 * in a text column. For example, one point (0.5, 0.25) becomes [{"x":0.5,"y":0.25}].
 */
package com.welrovik.ultrapop.model;

import android.graphics.PointF;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListPointFSerializer extends TypeSerializer {
    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getDeserializedType() {
        // A List<PointF> field erases to the raw List class, which is why that type is returned
        // here.
        return List.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PointF> deserialize(Object data) {
        List<PointF> pointFs;
        // A null value stays null in both directions, never an empty list or string.
        if (data == null) {
            pointFs = null;
        } else {
            pointFs = new ArrayList<>();
            // Any parse error is swallowed. Malformed input therefore returns the points read
            // before the failure, which may be an empty list.
            try {
                JSONArray objects = new JSONArray((String) data);
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject object = objects.getJSONObject(i);
                    pointFs.add(new PointF((float) object.getDouble("x"), (float) object.getDouble("y")));
                }
            } catch (Throwable e) {

            }
        }
        return pointFs;
    }

    @Override
    public String serialize(Object data) {
        String string;
        if (data == null) {
            string = null;
        } else {
            JSONArray objects = new JSONArray();
            // A failure here also stops the loop silently, and the partially filled array is still
            // returned as a string.
            try {
                for (PointF point :
                        (List<PointF>) data) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("x", point.x);
                    jsonObject.put("y", point.y);
                    objects.put(jsonObject);
                }
            } catch (Throwable e) {

            }
            string = objects.toString();
        }
        return string;
    }
}
