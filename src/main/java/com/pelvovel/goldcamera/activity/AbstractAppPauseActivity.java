package com.pelvovel.goldcamera.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that forwards create, start, stop and destroy to the application's counters, so
 * the app can tell when it as a whole goes to the background.
 */
public abstract class AbstractAppPauseActivity extends AppCompatActivity {

    // Static, so the flag that an instance sets when it stops for an orientation change reaches
    // the instance created in its place.
    public static boolean stoppedForConfigChange;
    public boolean treatRotationAsAppPause = false;
    public AbstractAppPauseApplication appPauseApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPauseApplication = (AbstractAppPauseApplication) getApplication();
        appPauseApplication.onActivityCreated();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appPauseApplication.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // a start following an orientation change is not counted as an app resume
        if (!stoppedForConfigChange) appPauseApplication.onStart();
        // Cleared once used, so later starts, of this or another activity, are counted.
        stoppedForConfigChange = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared first so a value left over from an earlier stop cannot suppress counting.
        stoppedForConfigChange = false;
        // With this flag on, every stop is counted, rotations included.
        if (treatRotationAsAppPause) {
            appPauseApplication.onStop();
            return;
        }
        // a stop caused by an orientation change is not counted as an app pause
        stoppedForConfigChange = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 &&
                isChangingConfigurations() && (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;
        // Only the orientation bit is tested. A configuration change that does not include
        // orientation still counts as a pause.
        if (!stoppedForConfigChange) appPauseApplication.onStop();
    }

    /**
     * By default, rotation from landscape to portrait or vice versa will not cause background state change.
     * That is, an app will still be considered to be "foreground" if the only activity that is resumed is
     * destroyed and created again on rotation. If you wish to count these scenarios as background state changes
     * as well, call this method to disable this behavior
     *
     * @param isTreatedAsAppSwitch if true, then rotation from landscape to portrait (and vice versa) will
     *                             be considered a background state switch. If false, (which is the default
     *                             behavior), the user will still be considered to be in the "foreground" if the only
     *                             activity that has been paused and will be destroyed on rotation
     */
    public void setTreatRotationAsAppPause(boolean isTreatedAsAppSwitch) {
        this.treatRotationAsAppPause = isTreatedAsAppSwitch;
    }

}
