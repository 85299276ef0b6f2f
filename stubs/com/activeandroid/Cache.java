/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): holds the application
 * context, its one database ("Application.db") and an identity cache with one Model object per
 * table and Id, so a row loaded again (by a query or as a reference) is the same instance.
 * The public methods other than getContext() are for the stand-in's own query, util and
 * content packages.
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Cache {

    static final String DATABASE_NAME = "Application.db";

    private static final Set<Class<? extends Model>> MODEL_CLASSES = new LinkedHashSet<>();
    /** table key (lower-case name) -> Id -> object; guarded by itself, never held across SQL. */
    private static final Map<String, Map<Long, Model>> OBJECTS = new HashMap<>();

    private static volatile Context context;
    private static volatile SQLiteDatabase database;

    private Cache() {
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Registers the configuration's model classes, opens the database of its application
     * context (again, with an empty object cache, when that context changed) and creates the
     * missing tables of every registered class that has a @Table.
     */
    static synchronized void initialize(Configuration configuration) {
        // This runs again on every call, whereas ActiveAndroid's Cache.initialize returns at once
        // when it has already been initialized.
        MODEL_CLASSES.addAll(configuration.getModelClasses());
        Context newContext = configuration.getContext();
        SQLiteDatabase db = database;
        if (newContext != context || db == null || !db.isOpen()) {
            if (db != null) {
                db.close();
            }
            synchronized (OBJECTS) {
                OBJECTS.clear();
            }
            context = newContext;
            db = newContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            database = db;
        }
        for (Class<? extends Model> type : MODEL_CLASSES) {
            TableInfo info = TableInfo.of(type);
            if (info.hasTable) {
                db.execSQL(info.createSql());
            }
        }
    }

    public static SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        if (db == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return db;
    }

    public static String getTableName(Class<? extends Model> type) {
        return TableInfo.of(type).name;
    }

    /** Forgets the cached objects of a table (after its rows were deleted). */
    public static void forget(String tableName) {
        synchronized (OBJECTS) {
            OBJECTS.remove(tableName.toLowerCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Runs a query over the model's table and returns one object per row: the cached object,
     * its stored fields refreshed from the row, or a new one, which is cached. Args are bound
     * as text parameters (null binds NULL).
     */
    public static <T extends Model> List<T> load(Class<T> type, String sql, String[] args) {
        TableInfo info = TableInfo.of(type);
        List<Long> ids = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        int[] indexes;
        try (Cursor cursor = query(sql, args)) {
            int idIndex = TableInfo.columnIndex(cursor, "Id");
            indexes = info.indexes(cursor);
            while (cursor.moveToNext()) {
                ids.add(idIndex < 0 || cursor.isNull(idIndex) ? null : cursor.getLong(idIndex));
                rows.add(info.read(cursor, indexes));
            }
        }
        // References are resolved after the cursor is closed, so nested queries do not pile up.
        List<T> result = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Long id = ids.get(i);
            Model model;
            if (id == null) {
                model = info.newInstance();
            } else {
                synchronized (OBJECTS) {
                    Map<Long, Model> table = table(info.key);
                    model = table.get(id);
                    if (!type.isInstance(model)) {
                        model = info.newInstance();
                        model.id = id;
                        // Cached before its fields are filled, so reference cycles end here.
                        table.put(id, model);
                    }
                }
            }
            info.fill(model, rows.get(i), indexes);
            result.add(type.cast(model));
        }
        return result;
    }

    /** The object of a referenced row: from the cache, else loaded; null if there is none. */
    static Model resolve(Class<? extends Model> type, Long id) {
        if (id == null) {
            return null;
        }
        TableInfo info = TableInfo.of(type);
        synchronized (OBJECTS) {
            Model cached = table(info.key).get(id);
            if (type.isInstance(cached)) {
                return cached;
            }
        }
        List<? extends Model> found = load(type,
                "SELECT * FROM \"" + info.name + "\" WHERE Id = ?", new String[]{id.toString()});
        return found.isEmpty() ? null : found.get(0);
    }

    static void put(String key, Model model) {
        synchronized (OBJECTS) {
            table(key).put(model.id, model);
        }
    }

    static void remove(String key, Long id) {
        synchronized (OBJECTS) {
            table(key).remove(id);
        }
    }

    private static Map<Long, Model> table(String key) {
        Map<Long, Model> table = OBJECTS.get(key);
        if (table == null) {
            table = new HashMap<>();
            OBJECTS.put(key, table);
        }
        return table;
    }

    /** rawQuery, but binding each arg itself so that a null arg binds NULL. */
    private static Cursor query(String sql, final String[] args) {
        return getDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] == null) {
                    query.bindNull(i + 1);
                } else {
                    query.bindString(i + 1, args[i]);
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }
}
