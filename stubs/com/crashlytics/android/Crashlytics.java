package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting client, which no registry here serves. It sends
 * nothing anywhere: what it is given goes to android.util.Log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserName(String name) {
        Log.i(TAG, "user: " + name);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
