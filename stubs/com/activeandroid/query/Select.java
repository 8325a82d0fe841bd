// Stand-in for ActiveAndroid (com.activeandroid): a small replacement over Android's SQLite,
// with only the members this app calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query: new Select().from(Type.class).
 */
public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
