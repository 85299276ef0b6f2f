/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): empties a model's table
 * and forgets its cached objects. from() returns a new Delete, so one Delete can be reused.
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Delete {

    private final Class<? extends Model> type;

    public Delete() {
        this(null);
    }

    private Delete(Class<? extends Model> type) {
        this.type = type;
    }

    /**
     * No where() here: execute() always empties the table, unlike ActiveAndroid's filterable From.
     */
    public Delete from(Class<? extends Model> type) {
        return new Delete(type);
    }

    public void execute() {
        if (type == null) {
            throw new IllegalStateException("Delete.from() was not called");
        }
        String table = Cache.getTableName(type);
        Cache.getDatabase().delete("\"" + table + "\"", null, null);
        Cache.forget(table);
    }
}
