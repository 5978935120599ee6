/*
 * Wraps the Google Play fused location client behind the LocationProvider interface, keeping the
 * newest fix both in lastLocation and in a LiveData that observers watch. Fixes arrive two ways: a
 * one-off requestLastLocation query, and continuous updates that requestLocationUpdates starts and
 * stopLocationUpdates ends. Both write through to the same field and LiveData. The listening flag
 * makes start and stop idempotent, so the callback is registered at most once at a time.
 * enableLocationSettings builds the same request parameters to ask the system whether current
 * settings allow them and, if not, sends the user to change them.
 */
package com.pelvovel.cameraplus.sdk.location.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.pelvovel.cameraplus.sdk.location.LocationProvider;

import timber.log.Timber;

public class GoogleLocationProvider implements LocationProvider {

    /**
     * Ten minutes in milliseconds (1000 * 60 * 10 = 600000); createLocationRequest divides it down
     * rather than using it as is.
     */
    public static final int LOCATION_INTERVAL = 1000 * 60 * 10;

    public Context context;
    public FusedLocationProviderClient locationClient;
    public MutableLiveData<Location> location;
    public LocationCallback locationCallback;
    /**
     * Most recent fix from either the update callback or requestLastLocation; null until one
     * arrives.
     */
    public Location lastLocation;
    /**
     * True between a requestLocationUpdates call and the next stopLocationUpdates; it guards
     * against registering or removing the callback twice.
     */
    public boolean listening;

    public GoogleLocationProvider(Context context) {
        // Keeps the application context, so the provider does not hold on to a passed Activity.
        this.context = context.getApplicationContext();
        locationClient = LocationServices.getFusedLocationProviderClient(this.context);
        location = new MutableLiveData<>();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                lastLocation = locationResult.getLastLocation();
                // postValue may be called from any thread; observers receive the value on the main
                // thread, and if several posts land before it is dispatched only the last is
                // delivered.
                location.postValue(lastLocation);
            }
        };
    }

    @Override
    public Location getLastLocation() {
        return this.lastLocation;
    }

    @Override
    public LiveData<Location> getLocation() {
        return location;
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    @Override
    public boolean isLocationServiceOn() {
        // Starts at OFF, so a missing LOCATION_MODE setting is reported as location being off.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Timber.w("Location mode setting not found");
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void requestLastLocation() {
        locationClient.getLastLocation().addOnCompleteListener(task -> {
            // A successful task can still yield null when the device has no cached fix;
            // lastLocation and the LiveData then keep their previous values.
            if (task.isSuccessful() && task.getResult() != null) {
                this.lastLocation = task.getResult();
                this.location.postValue(lastLocation);
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates() {
        if (!listening) {
            listening = true;
            LocationRequest request = createLocationRequest();
            // Updates are delivered on the looper of the thread that calls this method.
            locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
        }
    }

    @Override
    public void stopLocationUpdates() {
        if (listening) {
            listening = false;
            // Removes the same callback instance that requestLocationUpdates registered.
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    public final LocationRequest createLocationRequest() {
        // With LOCATION_INTERVAL = 600000 ms this asks for updates every 10000 ms (10 s), accepts
        // them as often as every 5000 ms (5 s), only after the device has moved at least 50
        // metres, at high accuracy.
        return LocationRequest.create()
                .setInterval(LOCATION_INTERVAL / 60)
                .setFastestInterval(LOCATION_INTERVAL / 120)
                .setSmallestDisplacement(50)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void enableLocationSettings(Activity activity) {
        LocationRequest request = createLocationRequest();
        LocationSettingsRequest settingsRequest =
                new LocationSettingsRequest.Builder().addLocationRequest(request).build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        // Only failures are handled; when settings already satisfy the request nothing happens.
        // Passing the activity ties the listener to its lifecycle.
        settingsClient.checkLocationSettings(settingsRequest).addOnFailureListener(activity, e -> {
                    switch (((ApiException) e).getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                // Request code 0 is what the activity's onActivityResult receives
                                // with the user's answer.
                                resolvable.startResolutionForResult(activity, 0);
                            } catch (IntentSender.SendIntentException sendEx) {
                                Timber.e(sendEx);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // No in-app dialog can resolve this status, so the system location
                            // settings screen is opened instead.
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            break;
                    }
                }
        );
    }
}
