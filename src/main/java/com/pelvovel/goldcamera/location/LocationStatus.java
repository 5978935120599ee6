package com.pelvovel.goldcamera.location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.MethodDelayer;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;

import java.util.concurrent.TimeUnit;

/**
 * Location permission, location service and whether a fix came, as LiveData for the alert box.
 */
public class LocationStatus {

    /**
     * Time without a fix, after permission and service are on, before the location counts as not
     * found.
     */
    public static final long LOCATION_TIMEOUT_MS = 15000;

    public PermissionChecker permissionChecker;
    public LocationLiveData locationLiveData;
    public MutableLiveData<Boolean> locationPermission = new MutableLiveData<>();
    public MutableLiveData<Boolean> locationServiceOn = new MutableLiveData<>();
    public MediatorLiveData<Boolean> locationFound = new MediatorLiveData<>();

    public LocationStatus(PermissionChecker permissionChecker, LocationLiveData locationLiveData) {
        this.permissionChecker = permissionChecker;
        this.locationLiveData = locationLiveData;
        locationFound.addSource(locationLiveData, location -> {
            if (location != null) {
                locationFound.setValue(true);
            }
        });
    }

    public LiveData<Boolean> getLocationPermission() {
        return locationPermission;
    }

    public LiveData<Boolean> isLocationServiceOn() {
        return locationServiceOn;
    }

    public LiveData<Boolean> hasLocationBeenFound() {
        return locationFound;
    }

    /**
     * Re-checks the permission and the service, which the user may have changed elsewhere, and
     * starts the updates once both are on.
     */
    public void onActivityResume() {
        boolean permission = permissionChecker.hasPermission(PermissionType.LOCATION);
        boolean serviceOn = locationLiveData.isLocationServiceOn();
        locationPermission.setValue(permission);
        locationServiceOn.setValue(serviceOn);
        if (permission && serviceOn && locationLiveData.getValue() == null) {
            if (locationLiveData.hasActiveObservers()) {
                locationLiveData.startLocationUpdates();
            }
            MethodDelayer.run(() -> {
                if (locationLiveData.getValue() == null) {
                    locationFound.postValue(false);
                }
            }, LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
    }
}
