// Stand-in for ActiveAndroid (com.activeandroid): a small replacement over Android's SQLite,
// with only the members this app calls.
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the table named by the subclass's @Table. The @Column fields of the subclass and of
 * its superclasses are the columns; the row id is kept in the "Id" column.
 */
public abstract class Model {
    Long id;

    public Model() {
    }

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row on the first call, updates it afterwards.
     */
    public Long save() {
        return TableInfo.of(getClass()).save(this);
    }

    /**
     * The rows of type whose foreignKey column holds this model's id; none while this model is
     * unsaved.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (id == null) {
            return new ArrayList<>();
        }
        return new Select().from(type).where(foreignKey + " = ?", id).execute();
    }
}
