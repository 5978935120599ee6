/*
 * Holds one time-travel query, its place and date, and exposes the location and the result as
 * LiveData for observers. The controller updates the location after reverse geocoding and posts
 * the result; complete and successful mirror that result, and the running flag keeps the same
 * request from being started twice.
 */
package com.pelvovel.cameraplus.sdk.timetravel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeTravelRequest {
    public long id;
    public boolean complete;
    public boolean successful;
    public SpaceTimeLocation spaceTimeLocation;
    public MutableLiveData<GeoLocation> geoLocationLiveData;
    public MutableLiveData<TimeTravelResult> resultLiveData;
    public AtomicBoolean running;

    public TimeTravelRequest(long id, @NonNull SpaceTimeLocation spaceTimeLocation) {
        this.id = id;
        this.spaceTimeLocation = spaceTimeLocation;
        this.geoLocationLiveData = new MutableLiveData<>();
        this.resultLiveData = new MutableLiveData<>();
        this.running = new AtomicBoolean();
    }

    /**
     * Writes into the SpaceTimeLocation given to the constructor, then notifies observers.
     */
    public void updateGeoLocation(@NonNull GeoLocation geoLocation) {
        this.spaceTimeLocation.setGeoLocation(geoLocation);
        this.geoLocationLiveData.postValue(geoLocation);
    }

    /**
     * A null result still marks the request complete but leaves successful as it was. postValue
     * may be called from any thread and delivers on the main thread.
     */
    public void setResult(TimeTravelResult timeTravelResult) {
        this.complete = true;
        if (timeTravelResult != null) {
            this.successful = timeTravelResult.isSuccess();
        }
        this.resultLiveData.postValue(timeTravelResult);
    }

    /**
     * Returns the previous value: false means this caller has just claimed the run.
     */
    public boolean markRunning() {
        return this.running.getAndSet(true);
    }
    public void clearRunning() {
        this.running.set(false);
    }

    public Date getDate() {
        return this.spaceTimeLocation.getDate();
    }

    public GeoLocation getGeoLocation() {
        return this.spaceTimeLocation.getGeoLocation();
    }

    public LiveData<GeoLocation> getGeoLocationLiveData() {
        return this.geoLocationLiveData;
    }

    public long getId() {
        return this.id;
    }

    public LiveData<TimeTravelResult> getResult() {
        return this.resultLiveData;
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return this.spaceTimeLocation;
    }

    public boolean isComplete() {
        return this.complete;
    }

    /**
     * Two requests match within 100 metres and two hours. A missing location matches only another
     * missing one, since the default of 101 exceeds the limit; a single missing date counts as
     * just over two hours. Example: 80 m and 90 minutes apart match; 120 m apart do not.
     */
    public boolean isSameRequest(SpaceTimeLocation spaceTimeLocation) {
        final float maxDistanceMeters = 100;
        float distance = 101;
        if (spaceTimeLocation.getGeoLocation() != null && this.spaceTimeLocation.getGeoLocation() != null) {
            distance = spaceTimeLocation.getGeoLocation().getLocation().distanceTo(this.spaceTimeLocation.getGeoLocation().getLocation());
        } else if (spaceTimeLocation.getGeoLocation() == this.spaceTimeLocation.getGeoLocation()) {
            distance = 0;
        }

        final long maxTimeDistanceMillis = 2 * 60 * 60  * 1000;
        long timeDistance = 0;
        if (spaceTimeLocation.getDate() != null && this.spaceTimeLocation.getDate() != null) {
            timeDistance = Math.abs(spaceTimeLocation.getDate().getTime() - this.spaceTimeLocation.getDate().getTime());
        } else if (spaceTimeLocation.getDate() != this.spaceTimeLocation.getDate()) {
            timeDistance = maxTimeDistanceMillis + 1;
        }
        return distance <= maxDistanceMeters && timeDistance <= maxTimeDistanceMillis;
    }

    public boolean isSuccess() {
        return this.successful;
    }

    public void setDate(Date date) {
        this.spaceTimeLocation.setDate(date);
    }
}
