// Stand-in for ActiveAndroid (com.activeandroid): a small replacement over Android's SQLite,
// with only the members this app calls.
package com.activeandroid.serializer;

/**
 * Converts a field type that SQLite cannot hold (getDeserializedType) to one it can
 * (getSerializedType) and back. Registered through the manifest meta-data AA_SERIALIZERS.
 */
public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
