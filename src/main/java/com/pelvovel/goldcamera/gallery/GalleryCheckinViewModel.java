/*
 * Holds the gallery check-in menu's display state as LiveData: location and time text for the
 * current photo, the time-travel toggle and whether it is hidden, the feature dot, and the photo's
 * place and time. setPhotoInfo turns a SpaceTimeLocation into the two text lines and decides
 * whether the toggle is hidden. It uses postValue, so it may be called off the main thread, while
 * the setters use setValue and must run on the main thread.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryCheckinViewModel extends CheckinMenuViewModel {
    public MutableLiveData<String> locationText = new MutableLiveData<>();
    public MutableLiveData<String> timeText = new MutableLiveData<>();
    public MutableLiveData<Boolean> useTimeTravel = new MutableLiveData<>();
    public MutableLiveData<Boolean> hideToggle = new MutableLiveData<>();
    public MutableLiveData<Boolean> timeTravelFeatureDotVisible = new MutableLiveData<>();
    /**
     * Formatters shared across calls in the default locale; setPhotoInfo changes their time zone,
     * and that zone stays until the next call.
     */
    public DateFormat timeFormat;
    public DateFormat dateFormat;
    public MutableLiveData<SpaceTimeLocation> photoInfo = new MutableLiveData<>();

    public GalleryCheckinViewModel() {
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // Defaults are time travel on and the toggle shown, so readers that unbox getValue start
        // with non-null values.
        useTimeTravel.setValue(true);
        hideToggle.setValue(false);
    }

    public LiveData<String> getLocationText() {
        return locationText;
    }

    public LiveData<String> getTimeText() {
        return timeText;
    }

    public LiveData<Boolean> shouldUseTimeTravel() {
        return useTimeTravel;
    }

    public LiveData<Boolean> shouldHideToggle() {
        return hideToggle;
    }

    public void setUseTimeTravel(boolean useTimeTravel) {
        this.useTimeTravel.setValue(useTimeTravel);
    }

    public void toggleTimeTravel() {
        // Unboxes the current value, which starts as true from the constructor.
        this.useTimeTravel.setValue(!this.useTimeTravel.getValue());
    }

    public void setToggleVisibility(boolean shouldHide) {
        hideToggle.setValue(shouldHide);
    }

    /**
     * Example: with city and state present, the text is "city, state" and the country is dropped;
     * with no state it is "city, country"; with only a country, the country alone is shown.
     */
    public void setPhotoInfo(SpaceTimeLocation photoInfo) {
        String[] filledLocation = new String[2];

        final GeoLocation geoLocation = photoInfo.getGeoLocation();
        int fillIndex = 0;
        // At most two place names are shown, preferring city and state over country
        if (!StringUtils.isNullOrEmpty(geoLocation.getCity())) {
            filledLocation[fillIndex++] = geoLocation.getCity();
        }
        if (!StringUtils.isNullOrEmpty(geoLocation.getState())) {
            filledLocation[fillIndex++] = geoLocation.getState();
        }
        if (fillIndex < 2 && !StringUtils.isNullOrEmpty(geoLocation.getCountry())) {
            filledLocation[fillIndex++] = geoLocation.getCountry();
        }

        if (fillIndex == 0) {
            // With no names, the coordinates print with six decimals each, e.g. 1.5 and -2.25 give
            // "1.500000, -2.250000" (decimal marks follow the default locale). Without
            // coordinates, the fixed text is shown.
            locationText.postValue(geoLocation.isLocationSet() ? String.format(Locale.getDefault(), "%f, %f", geoLocation.getLatitude(),
                    geoLocation.getLongitude()) : "Unknown Location");
        } else {
            locationText.postValue(fillIndex < 2 ? filledLocation[0] : String.format("%s, %s", filledLocation[0], filledLocation[1]));
        }

        Date date = photoInfo.getDate();
        String formattedTime = "";

        if (date != null) {
            // Both formatters take the photo's zone, so time and date read as local time at that
            // place.
            timeFormat.setTimeZone(photoInfo.getTimeZone());
            dateFormat.setTimeZone(photoInfo.getTimeZone());

            formattedTime = String.format("%s, %s", timeFormat.format(date), dateFormat.format(date));
        }

        timeText.postValue(formattedTime);
        // The toggle is hidden only when there is no time and no place name; coordinates without a
        // time still hide it.
        hideToggle.postValue(StringUtils.isNullOrEmpty(formattedTime) && fillIndex == 0);
        // Posted values are delivered later on the main thread, so a getValue call made right
        // after may still return the old values.
        this.photoInfo.postValue(photoInfo);
    }

    public void setTimeTravelFeatureDotVisible(boolean visible) {
        timeTravelFeatureDotVisible.setValue(visible);
    }

    public LiveData<SpaceTimeLocation> getSpaceTimeLocation() {
        return photoInfo;
    }

    public LiveData<Boolean> isTimeTravelFeatureDotVisible() {
        return timeTravelFeatureDotVisible;
    }
}
