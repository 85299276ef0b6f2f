/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): runs a raw SELECT over a
 * model's table, args bound as parameters, and returns the rows as (cached) model objects.
 */
package com.activeandroid.util;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.List;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, String[] args) {
        return Cache.load(type, sql, args);
    }
}
