/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): opens the app's database
 * and maps ActiveAndroid's transaction calls onto SQLiteDatabase's (which are per thread).
 */
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /** Safe to call more than once; a new application context gets its own database. */
    public static void initialize(Configuration configuration) {
        Cache.initialize(configuration);
    }

    /** Uses the model classes registered by earlier calls. */
    public static void initialize(Context context) {
        initialize(new Configuration.Builder(context).create());
    }

    public static void beginTransaction() {
        Cache.getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.getDatabase().endTransaction();
    }
}
