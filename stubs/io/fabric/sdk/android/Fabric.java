package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric SDK entry point, which no registry here serves. It starts no service:
 * it only logs that crash reporting was asked for.
 */
public class Fabric {

    /**
     * Fabric's with() takes Kit varargs and returns the Fabric instance; this takes one
     * Crashlytics and returns nothing.
     */
    public static void with(Context context, Crashlytics crashlytics) {
        Log.i("Fabric", "crash reporting set up for " + context.getPackageName());
    }
}
