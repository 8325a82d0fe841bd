// Stand-in for ActiveAndroid (com.activeandroid): a small replacement over Android's SQLite,
// with only the members this app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of one Model class: its name, its columns (the @Column fields of the class and its
 * superclasses) and the SQL that reads and writes its rows. The table is created, if missing,
 * the first time the class is used after ActiveAndroid.initialize.
 *
 * Column types: boolean, int, long and Model references (the referenced row's id) are INTEGER,
 * float and double are REAL, String and enums (by name) are TEXT; any other field type goes
 * through the TypeSerializer registered for it.
 */
public final class TableInfo {
    // No lock is held while the CREATE TABLE runs (another thread may hold the database in a
    // transaction); two threads racing on a first use both run the harmless IF NOT EXISTS.
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final List<Field> fields = new ArrayList<>();
    private final List<TypeSerializer> fieldSerializers = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        // A Model class without @Table throws a NullPointerException here; ActiveAndroid falls
        // back to the class's simple name as the table name.
        this.name = type.getAnnotation(Table.class).name();
        final List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                final Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                field.setAccessible(true);
                final TypeSerializer serializer = ActiveAndroid.serializers.get(field.getType());
                fields.add(field);
                fieldSerializers.add(serializer);
                sql.append(", ").append(column.name()).append(' ')
                        .append(sqlType(serializer == null ? field.getType() : serializer.getSerializedType(), field));
            }
        }
        ActiveAndroid.database().execSQL(sql.append(')').toString());
    }

    static void reset() {
        tables.clear();
    }

    public static TableInfo of(Class<? extends Model> type) {
        TableInfo table = tables.get(type);
        if (table == null) {
            table = new TableInfo(type);
            tables.put(type, table);
        }
        return table;
    }

    /**
     * The rows matching where (null for all), with each ? bound to the matching argument.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> query(String where, Object[] args) {
        final List<T> models = new ArrayList<>();
        final Cursor cursor = ActiveAndroid.database().rawQuery("SELECT * FROM " + name + whereSql(where), toArgs(args));
        try {
            while (cursor.moveToNext()) {
                models.add((T) fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    public int count(String where, Object[] args) {
        final Cursor cursor = ActiveAndroid.database().rawQuery("SELECT COUNT(*) FROM " + name + whereSql(where), toArgs(args));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    Long save(Model model) {
        final ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                final String column = fields.get(i).getAnnotation(Column.class).name();
                Object value = fields.get(i).get(model);
                if (fieldSerializers.get(i) != null) {
                    value = fieldSerializers.get(i).serialize(value);
                }
                value = toSql(value);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else {
                    values.put(column, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        final SQLiteDatabase db = ActiveAndroid.database();
        if (model.id == null) {
            model.id = db.insertOrThrow(name, null, values);
        } else {
            db.update(name, values, "Id = ?", new String[]{String.valueOf(model.id)});
        }
        return model.id;
    }

    private Model fromCursor(Cursor cursor) {
        try {
            final Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            final Model model = constructor.newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (int i = 0; i < fields.size(); i++) {
                final Field field = fields.get(i);
                final TypeSerializer serializer = fieldSerializers.get(i);
                final int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Object value = read(cursor, index, serializer == null ? field.getType() : serializer.getSerializedType());
                if (serializer != null) {
                    value = serializer.deserialize(value);
                }
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(model, value);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a " + type.getName() + " row", e);
        }
    }

    /**
     * Each call builds a new instance, so a referenced model read twice gives two separate
     * objects; ActiveAndroid returns the instance it already holds in its entity cache.
     */
    private Model loadById(long id) {
        final List<Model> models = query("Id = ?", new Object[]{id});
        return models.isEmpty() ? null : models.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            return of((Class<? extends Model>) type).loadById(cursor.getLong(index));
        }
        return cursor.getString(index);
    }

    private static String sqlType(Class<?> type, Field field) {
        if (type == boolean.class || type == Boolean.class || type == int.class || type == Integer.class
                || type == long.class || type == Long.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        // Fields of types such as byte, short, char, byte[], Date or Calendar fail here unless a
        // serializer is listed; ActiveAndroid maps the first four itself and registers serializers
        // for the date types.
        throw new IllegalStateException("No TypeSerializer for " + field + " (list it in the AA_SERIALIZERS meta-data)");
    }

    /**
     * The stored form of a value: Long, Double, String or null.
     */
    private static Object toSql(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Model) {
            return ((Model) value).id;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value.toString();
    }

    private static String[] toArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        final String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(toSql(args[i]));
        }
        return strings;
    }

    private static String whereSql(String where) {
        return where == null ? "" : " WHERE " + where;
    }
}
