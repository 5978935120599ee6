// Stand-in for Crashlytics (crash reporting, which no registry serves): keys and exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
