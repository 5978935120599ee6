/*
 * One pending or finished check-in fetch, keeping the location and time it was made for.
 * deliverCheckin marks it complete and posts the result, possibly null, to its LiveData.
 * isSimilarRequest lets CheckinController reuse it for nearby, recent calls.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

public class CheckinRequest {

    public GeoLocation geoLocation;
    public MutableLiveData<Checkin> checkinLiveData;
    public boolean complete;
    public long requestTime;

    public CheckinRequest(GeoLocation geoLocation, long requestTime) {
        this.geoLocation = geoLocation;
        this.requestTime = requestTime;
        checkinLiveData = new MutableLiveData<>();
    }

    public void deliverCheckin(Checkin checkin) {
        // complete is set immediately, but the posted value reaches getValue() only later, on the
        // main thread.
        complete = true;
        checkinLiveData.postValue(checkin);
    }

    public LiveData<Checkin> getCheckin() {
        return checkinLiveData;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSimilarRequest(@NonNull GeoLocation geoLocation, long requestTime) {
        double geoDistanceMeters = geoLocation.getLocation().distanceTo(this.geoLocation.getLocation());
        // 1.8E06 ms is 30 minutes, measured in either direction. A call 40 m away and 20 minutes
        // later matches; one 60 m away does not, nor does one 31 minutes later.
        double requestTimeDifference = Math.abs(requestTime - this.requestTime);
        // Within 50 meters and 30 minutes
        return geoDistanceMeters <= 50.0 &&
                requestTimeDifference <= 1.8E06;
    }


}
