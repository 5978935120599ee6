/*
 * Decides which single alert, if any, should be shown by watching location permission, location
 * service, location fix, network connection and loading state. A MediatorLiveData registers each
 * source so any change reruns updateAlertBoxIfNeeded, which walks a fixed priority list and posts
 * the first matching AlertType, or None. Loading-state changes trigger the evaluation after a 100
 * ms delay rather than at once. The time-travel and missing-EXIF flags are plain fields set by
 * callers and are only read on the next evaluation.
 */
package com.pelvovel.goldcamera.alertbox;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.pelvovel.cameraplus.sdk.api.NetworkStatus;
import com.pelvovel.cameraplus.sdk.common.MethodDelayer;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.location.LocationStatus;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AlertMonitor {

    public LocationStatus locationStatus;
    public NetworkStatus networkStatus;
    public LiveData<LoadingStatus.State> loadingState;
    public MediatorLiveData<AlertType> alertBox;
    /**
     * Last type posted; it starts null, so the first evaluation always posts, even when the result
     * is None.
     */
    public AlertType currentAlertType;

    public boolean timeTravelOn;
    public boolean noExifLocation;

    public AlertMonitor(LocationStatus locationStatus, NetworkStatus networkStatus, LiveData<LoadingStatus.State> loadingState) {
        this.locationStatus = locationStatus;
        this.networkStatus = networkStatus;
        this.loadingState = loadingState;
        alertBox = new MediatorLiveData<>();

        alertBox.addSource(locationStatus.getLocationPermission(), b -> updateAlertBoxIfNeeded());
        alertBox.addSource(locationStatus.isLocationServiceOn(), b -> updateAlertBoxIfNeeded());
        alertBox.addSource(locationStatus.hasLocationBeenFound(), b -> updateAlertBoxIfNeeded());
        alertBox.addSource(networkStatus.getConnectionState(), state -> updateAlertBoxIfNeeded());
        alertBox.addSource(loadingState, state -> MethodDelayer.run(this::updateAlertBoxIfNeeded, 100L, TimeUnit.MILLISECONDS));
    }

    public LiveData<AlertType> getAlertBox() {
        return alertBox;
    }

    public void setNoExifLocation(boolean noExifLocation) {
        this.noExifLocation = noExifLocation;
    }

    public void setTimeTravelOn(boolean timeTravelOn) {
        this.timeTravelOn = timeTravelOn;
    }

    public void updateAlertBoxIfNeeded() {
        AlertType currentAlertType = AlertType.None;
        // Checks run from highest to lowest priority and the first match wins; a source whose
        // value is still null never triggers its alert. With time travel on, a denied permission
        // is skipped, so for example a missing connection would be reported instead.
        if (!timeTravelOn && locationStatus.getLocationPermission().getValue() != null && !locationStatus.getLocationPermission().getValue()) {
            currentAlertType = AlertType.LocationPermissionDenied;
        }else if (networkStatus.getConnectionState().getValue() != null && networkStatus.getConnectionState().getValue() == NetworkStatus.ConnectionState.NoConnection) {
            currentAlertType = AlertType.NoInternetConnection;
        } else if (locationStatus.isLocationServiceOn().getValue() != null && !locationStatus.isLocationServiceOn().getValue()) {
            currentAlertType = AlertType.LocationServiceOff;
        } else if (locationStatus.hasLocationBeenFound().getValue() != null && !locationStatus.hasLocationBeenFound().getValue()) {
            currentAlertType = AlertType.LocationNotDetermined;
        } else if (networkStatus.getConnectionState().getValue() != null && networkStatus.getConnectionState().getValue() == NetworkStatus.ConnectionState.Error) {
            currentAlertType = AlertType.GeneralNetworkError;
        } else if (loadingState.getValue() != null && loadingState.getValue() == LoadingStatus.State.SlowConnection) {
            currentAlertType = AlertType.PoorInternetConnection;
        } else if (loadingState.getValue() != null && loadingState.getValue() == LoadingStatus.State.Loading) {
            currentAlertType = AlertType.FilterLoading;
        } else if (timeTravelOn && noExifLocation){
            currentAlertType = AlertType.NoExifLocation;
        }

        // Posting only on change avoids re-emitting the same type; postValue accepts calls from
        // any thread, unlike setValue.
        if (this.currentAlertType != currentAlertType) {
            this.currentAlertType = currentAlertType;
            Timber.d("Alert type changed to %s", this.currentAlertType.name());
            alertBox.postValue(this.currentAlertType);
        }
    }
}
