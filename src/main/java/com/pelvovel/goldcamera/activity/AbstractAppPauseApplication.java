package com.pelvovel.goldcamera.activity;

import android.app.Application;

/**
 * Counts created and started activities across the app. The transitions 0→1 and 1→0 drive the
 * resume, pause and destroy callbacks.
 */
public abstract class AbstractAppPauseApplication extends Application {

    public int startedCount = 0;
    public int createdCount = 0;

    /**
     * Code to run after the first activity after the app came out
     * of background is started.
     */
    public abstract void onAppResume();

    /**
     * Code to run after the last activity in the app is stopped, and
     * thus causing the app to go into the background
     */
    public abstract void onAppPause();

    /**
     * Code to start after the very last activity has been destroyed
     */
    public abstract void onAppDestroy();

    public void onActivityCreated() {
        createdCount++;
    }

    public void onDestroy() {
        createdCount--;
        if (createdCount == 0) {
            onAppDestroy();
        }
    }

    public void onStart() {
        // Checked before incrementing, so resume fires only on the first start (0→1).
        if (startedCount == 0) {
            onAppResume();
        }
        startedCount++;
    }

    public void onStop() {
        // With two started activities, the first stop goes 2→1 with no callback; the second goes
        // 1→0 and pauses.
        startedCount--;
        if (startedCount == 0) {
            onAppPause();
        }
    }

}
