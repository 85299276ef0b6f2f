/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): base class of the stored
 * models. save() inserts the object's row (and caches the object) or, once it has an Id, updates
 * it; delete() removes the row. Equal means same table and Id; unsaved objects are equal only to
 * themselves. The Id field is transient and carries no @Expose, so Gson neither writes nor reads
 * it, and an object Gson makes without a constructor works as an unsaved one.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteStatement;

public abstract class Model {

    /** Set once, on insert or load, so getId() keeps returning the same Long object. */
    transient Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Returns nothing and notifies no content observers, while ActiveAndroid's save() returns the
     * Id and calls notifyChange; a failed insert throws here instead of storing -1 as the Id.
     */
    public void save() {
        TableInfo info = TableInfo.of(getClass());
        if (id == null) {
            SQLiteStatement insert = Cache.getDatabase().compileStatement(info.insertSql());
            try {
                info.bind(insert, this);
                long rowId = insert.executeInsert();
                if (rowId == -1) {
                    throw new IllegalStateException("Insert into " + info.name + " failed");
                }
                id = rowId;
            } finally {
                insert.close();
            }
            Cache.put(info.key, this);
        } else if (info.updateSql() != null) {
            SQLiteStatement update = Cache.getDatabase().compileStatement(info.updateSql());
            try {
                info.bind(update, this);
                update.bindLong(info.columnCount() + 1, id);
                update.executeUpdateDelete();
            } finally {
                update.close();
            }
        }
    }

    public void delete() {
        if (id == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        Cache.getDatabase().delete("\"" + info.name + "\"", "Id = ?", new String[]{id.toString()});
        Cache.remove(info.key, id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (id == null || !(o instanceof Model)) {
            return false;
        }
        Model other = (Model) o;
        return id.equals(other.id)
                && TableInfo.of(getClass()).key.equals(TableInfo.of(other.getClass()).key);
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return System.identityHashCode(this);
        }
        return 31 * TableInfo.of(getClass()).key.hashCode() + id.hashCode();
    }
}
