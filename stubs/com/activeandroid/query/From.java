// Stand-in for ActiveAndroid (com.activeandroid): a small replacement over Android's SQLite,
// with only the members this app calls.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * A query over one Model table. The SQL runs at execute() or count(), each time they are called.
 */
public final class From {
    private final Class<? extends Model> type;
    private String where;
    private Object[] args;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /**
     * clause is an SQL condition with ? placeholders, bound in order to args (enums by name,
     * booleans as 1/0, models by id).
     */
    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return TableInfo.of(type).query(where, args);
    }

    public int count() {
        return TableInfo.of(type).count(where, args);
    }
}
