// Stand-in for Firebase Analytics (an analytics service, which no registry serves): events and user
// properties go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
