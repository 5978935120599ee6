package com.pelvovel.goldcamera;

import com.google.firebase.FirebaseApp;
import com.pelvovel.cameraplus.sdk.tree.FileLoggingTree;
import com.pelvovel.cameraplus.sdk.tree.PrefixTree;
import com.pelvovel.goldcamera.activity.AbstractAppPauseApplication;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.timetravel.BuildConfig;
import com.talrazo.android.apm.Apm;

import java.net.MalformedURLException;
import java.util.Date;

import timber.log.Timber;

/**
 * The app's process start: sets up the platform and its credentials, logging and APM, and reports
 * the app coming to the foreground and being destroyed.
 */
public class GoldCameraApplication extends AbstractAppPauseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // The project settings come from values/start.xml; AppInfo reads the instance-id token.
        FirebaseApp.initializeApp(this);
        // Release builds report; setCredentials rebuilds the platform with the API settings, so it
        // runs before any screen reads it.
        GoldCamera.init(this, !BuildConfig.DEBUG);
        GoldCamera.getInstance().setCredentials();

        // Logging goes to logcat with the app's prefix and to the platform's log file. Trees left
        // by an earlier Application in the same process (as under Robolectric) are replaced.
        Timber.uprootAll();
        Timber.plant(new PrefixTree("GoldCamera-"));
        Timber.plant(new FileLoggingTree(GoldCamera.getInstance().getPlatform().getSdkLogger()));

        // Monitoring is process-wide; a second Application in the same process (as under
        // Robolectric, one per test) keeps the running one.
        if (!Apm.monitoring) {
            try {
                Apm.startMonitoring(this, getString(R.string.apm_app_key), 60L, getString(R.string.apm_collector_url));
            } catch (MalformedURLException e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public void onAppResume() {
        GoldCamera.getInstance().getAppState().onAppStarted();
    }

    @Override
    public void onAppPause() {
        // The session expires 30 minutes after this last use.
        GoldCamera.getInstance().getUserRepository().updateLastUsedAt(new Date());
    }

    @Override
    public void onAppDestroy() {
        GoldCamera.getInstance().getAppState().onAppDestroyed();
    }
}
