package com.pelvovel.goldcamera.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.pelvovel.cameraplus.sdk.location.google.GoogleLocationProvider;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;

/**
 * The device location as LiveData. Updates from the fused provider run while someone observes and
 * the location permission is granted.
 */
public class LocationLiveData extends LiveData<Location> {

    public GoogleLocationProvider locationProvider;
    public PermissionChecker permissionChecker;
    public Observer<Location> providerObserver = this::setValue;

    public LocationLiveData(Context context, PermissionChecker permissionChecker) {
        this.permissionChecker = permissionChecker;
        this.locationProvider = new GoogleLocationProvider(context);
    }

    @Override
    protected void onActive() {
        startLocationUpdates();
    }

    @Override
    protected void onInactive() {
        locationProvider.stopLocationUpdates();
        locationProvider.getLocation().removeObserver(providerObserver);
    }

    /**
     * Starts listening if the permission is granted now. Called again after the permission may have
     * been granted; repeated calls keep a single registration.
     */
    public void startLocationUpdates() {
        if (permissionChecker.hasPermission(PermissionType.LOCATION)) {
            locationProvider.getLocation().observeForever(providerObserver);
            if (!locationProvider.isListening()) {
                locationProvider.requestLastLocation();
            }
            locationProvider.requestLocationUpdates();
        }
    }

    public boolean isLocationServiceOn() {
        return locationProvider.isLocationServiceOn();
    }

    public void enableLocationSettings(Activity activity) {
        locationProvider.enableLocationSettings(activity);
    }
}
