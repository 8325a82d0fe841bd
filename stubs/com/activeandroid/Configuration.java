// Stand-in for ActiveAndroid (com.activeandroid): a small replacement over Android's SQLite,
// with only the members this app calls.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Database settings for ActiveAndroid.initialize. The type serializers are the classes named,
 * comma-separated, in the manifest's application meta-data "AA_SERIALIZERS".
 */
public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;
    final List<TypeSerializer> typeSerializers;

    private Configuration(Context context, String databaseName, int databaseVersion, List<TypeSerializer> typeSerializers) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        this.typeSerializers = typeSerializers;
    }

    public static class Builder {
        private final Context context;
        /**
         * Without setDatabaseName this name stays null, which SQLiteOpenHelper opens as an
         * in-memory database; ActiveAndroid instead reads the AA_DB_NAME meta-data and falls back
         * to "Application.db".
         */
        private String databaseName;
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            final List<TypeSerializer> serializers = new ArrayList<>();
            try {
                final Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                final String names = metaData == null ? null : metaData.getString("AA_SERIALIZERS");
                if (names != null) {
                    for (String name : names.split(",")) {
                        serializers.add((TypeSerializer) Class.forName(name.trim(), true, context.getClassLoader()).newInstance());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load the AA_SERIALIZERS type serializers", e);
            }
            return new Configuration(context, databaseName, databaseVersion, serializers);
        }
    }
}
