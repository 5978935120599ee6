/*
 * Keeps one process-wide object, created by init from the application context and fetched through
 * the static getInstance. Construction builds a CameraPlusPlatform, passes the reporting flag to
 * its event reporter, builds an AppState on the platform's repository and reporter, and
 * initialises ImageAlbumsUtils. Both setCredentials overloads rebuild the platform and AppState
 * from scratch before setting API credentials, so AppState's in-memory flags go back to false and
 * anyone holding the old objects keeps them. A NameNotFoundException is only logged, leaving any
 * fields assigned before the throw.
 */
package com.pelvovel.goldcamera;

import android.content.Context;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.platform.SdkEnvironment;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.location.LocationLiveData;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import timber.log.Timber;

public class GoldCamera {
    /**
     * Null until init runs, so getInstance returns null before that.
     */
    public static GoldCamera instance;

    public AppState appState;
    public boolean shouldReport;
    public CameraPlusPlatform platform;
    public Context context;

    public LocationLiveData location;

    public static GoldCamera getInstance() {
        return instance;
    }

    public static void init(Context context, boolean shouldReport){
        // Stores the application context, so the singleton does not keep any single activity
        // alive.
        instance = new GoldCamera(context.getApplicationContext(), shouldReport);
    }

    public GoldCamera(Context context, boolean shouldReport){
        this.context = context;

        try {
            platform = new CameraPlusPlatform(this.context);
            platform.getUserEventReporter().setShouldReport(shouldReport);

            appState = new AppState(this.context, platform.getUserRepository(), platform.getUserEventReporter());

            // Assigned only after the platform and AppState are built; if the platform constructor
            // throws, this stays false and appState stays null, and both setCredentials overloads
            // read this value.
            this.shouldReport = shouldReport;

            ImageAlbumsUtils.init(this.context);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

    public AppState getAppState() {
        return appState;
    }

    public LocationLiveData getLocation() {
        // Built on first request and reused afterwards.
        if (location == null) {
            location = new LocationLiveData(context, new AndroidPermissionChecker(context));
        }
        return location;
    }

    public CameraPlusPlatform getPlatform() {
        return platform;
    }

    public UserRepository getUserRepository() {
        return platform.getUserRepository();
    }

    public void setCredentials() {
        try {
            platform = new CameraPlusPlatform(context);
            platform.getUserEventReporter().setShouldReport(shouldReport);

            // Tags crash reports with the device id only when reporting is on.
            if (shouldReport) {
                Crashlytics.setInt("device_id", platform.getUserRepository().getUser().getDeviceId());
            }

            // A fresh AppState rereads the stored flags, while launched, gallery selector and
            // filter badge start false again.
            appState = new AppState(context, platform.getUserRepository(), platform.getUserEventReporter());

            platform.setApiCredentials(context);

            // Rebuilt only if already created; otherwise getLocation creates it lazily on first
            // use.
            if (location != null) {
                location = new LocationLiveData(context, new AndroidPermissionChecker(context));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Follows the same rebuild order as the no-argument overload but hands the platform explicit
     * keys and an environment.
     */
    public void setCredentials(
            String apiKey,
            String secret,
            String googleDeveloperKey,
            SdkEnvironment environment) {
        try {
            platform = new CameraPlusPlatform(context);
            platform.getUserEventReporter().setShouldReport(shouldReport);

            if (shouldReport) {
                Crashlytics.setInt("device_id", platform.getUserRepository().getUser().getDeviceId());
            }

            appState = new AppState(context, platform.getUserRepository(), platform.getUserEventReporter());

            platform.setApiCredentials(
                    apiKey,
                    secret,
                    googleDeveloperKey,
                    environment);

            if (location != null) {
                location = new LocationLiveData(context, new AndroidPermissionChecker(context));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }
}
