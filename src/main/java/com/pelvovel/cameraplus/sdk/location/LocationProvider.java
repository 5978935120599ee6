/*
 * Interface for reading the device location, for watching it as LiveData, for starting and
 * stopping updates, and for asking an Activity to turn on location settings.
 */
package com.pelvovel.cameraplus.sdk.location;

import android.app.Activity;
import android.location.Location;

import androidx.lifecycle.LiveData;

/**
 * Source of the device location.
 */
public interface LocationProvider {

    Location getLastLocation();

    LiveData<Location> getLocation();

    boolean isListening();

    boolean isLocationServiceOn();

    void requestLastLocation();

    void requestLocationUpdates();

    void stopLocationUpdates();

    void enableLocationSettings(Activity activity);
}
