// Stand-in for ActiveAndroid (com.activeandroid): a small replacement over Android's SQLite,
// with only the members this app calls.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.serializer.TypeSerializer;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the database described by a Configuration. Tables are created on the first use of each
 * Model class (see TableInfo), so nothing is created in onCreate.
 */
public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    static final Map<Class<?>, TypeSerializer> serializers = new HashMap<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        if (helper != null) {
            helper.close();
        }
        serializers.clear();
        for (TypeSerializer serializer : configuration.typeSerializers) {
            serializers.put(serializer.getDeserializedType(), serializer);
        }
        TableInfo.reset();
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null, configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        database().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public static void endTransaction() {
        database().endTransaction();
    }

    static synchronized SQLiteDatabase database() {
        return helper.getWritableDatabase();
    }
}
