/*
 * Performs the action behind a tapped alert: requesting location permission or opening its
 * settings, enabling location settings, opening location or general settings, or turning off time
 * travel. Only five alert types have an action; taps on the rest fall through the switch and do
 * nothing.
 */
package com.pelvovel.goldcamera.alertbox;

import android.app.Activity;

import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.goldcamera.location.LocationLiveData;

public class AlertTapHandler {

    public Activity activity;
    public PermissionRequester permissionRequester;
    public PermissionChecker permissionChecker;
    public LocationLiveData locationData;
    /**
     * Optional; the four-argument constructor leaves it null, so tapping the missing-EXIF alert
     * then has no effect.
     */
    public TimeTravelToggler timeTravelToggler;

    public interface TimeTravelToggler {
        void turnOffTimeTravel();
    }

    public AlertTapHandler(Activity activity, PermissionRequester permissionRequester, PermissionChecker permissionChecker, LocationLiveData locationData) {
        this(activity, permissionRequester, permissionChecker, locationData, null);
    }

    public AlertTapHandler(Activity activity, PermissionRequester permissionRequester, PermissionChecker permissionChecker, LocationLiveData locationData, TimeTravelToggler toggler) {
        this.activity = activity;
        this.permissionRequester = permissionRequester;
        this.permissionChecker = permissionChecker;
        this.locationData = locationData;
        this.timeTravelToggler = toggler;
    }

    public void handleAlert(AlertType alertType) {
        switch (alertType) {
            case LocationPermissionDenied: {
                // If the permission prompt has already been shown and no rationale is due, the
                // prompt is not requested again and the app's permission settings are opened
                // instead; otherwise the system prompt is requested.
                if (permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION) && !permissionRequester.shouldShowPermissionRationale(PermissionType.LOCATION)) {
                    permissionRequester.openPermissionSettings();
                } else {
                    permissionRequester.requestPermission(PermissionType.LOCATION);
                }
                break;
            }
            case LocationServiceOff: {
                locationData.enableLocationSettings(activity);
                break;
            }
            case LocationNotDetermined: {
                permissionRequester.openLocationSettings();
                break;
            }
            case NoInternetConnection: {
                permissionRequester.openSettings();
                break;
            }
            case NoExifLocation: {
                if (timeTravelToggler != null) {
                    timeTravelToggler.turnOffTimeTravel();
                }

            }
        }
    }
}
