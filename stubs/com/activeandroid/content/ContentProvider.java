/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): a content provider over
 * the app's database. Each URI names a table by its last path segment
 * (content://authority/Table); names not in the database are refused.
 */
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

public abstract class ContentProvider extends android.content.ContentProvider {

    protected abstract Configuration getConfiguration();

    @Override
    public boolean onCreate() {
        ActiveAndroid.initialize(getConfiguration());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // No notification URI is set on the cursor, and the writes below notify no change, unlike
        // ActiveAndroid's provider.
        return Cache.getDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = Cache.getDatabase().insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return Cache.getDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = Cache.getDatabase().delete(table, selection, selectionArgs);
        Cache.forget(table.substring(1, table.length() - 1));
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "."
                + table.substring(1, table.length() - 1);
    }

    /** The quoted name of the existing table the URI names. */
    private static String table(Uri uri) {
        // Only the last segment is read, so an item URI such as Table/5 is refused here;
        // ActiveAndroid's provider also matches those.
        String segment = uri.getLastPathSegment();
        SQLiteDatabase db = Cache.getDatabase();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name = ? COLLATE NOCASE", new String[]{segment == null ? "" : segment})) {
            if (!cursor.moveToFirst()) {
                throw new IllegalArgumentException("Unknown table in " + uri);
            }
            return "\"" + cursor.getString(0) + "\"";
        }
    }
}
