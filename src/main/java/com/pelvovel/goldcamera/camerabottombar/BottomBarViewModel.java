/*
 * Holds the bottom bar's display state as LiveData, shared by the activity and BottomBarFragment.
 * The setters write values, and the getters expose them as read-only LiveData for observers. Photo
 * mode starts true and the record state starts IDLE. The other values start unset, so their
 * observers stay silent until a setter runs.
 */
package com.pelvovel.goldcamera.camerabottombar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.common.RecordState;

public class BottomBarViewModel extends ViewModel {
    public MutableLiveData<Boolean> barVisible = new MutableLiveData<>();
    public MutableLiveData<Boolean> badgeVisible = new MutableLiveData<>();
    public MutableLiveData<Integer> badgeCount = new MutableLiveData<>();
    public MutableLiveData<ScreenOrientation> orientation = new MutableLiveData<>();
    public MutableLiveData<Boolean> geoFeatureDotVisible = new MutableLiveData<>();
    public MutableLiveData<Boolean> galleryFeatureDotVisible = new MutableLiveData<>();
    public MutableLiveData<Boolean> photoMode = new MutableLiveData<>();
    /**
     * Written through postValue, unlike every other field here.
     */
    public MutableLiveData<RecordState> recordStateLive = new MutableLiveData<>();

    public BottomBarViewModel() {
        photoMode.setValue(true);
        recordStateLive.setValue(RecordState.IDLE);
    }

    public LiveData<Integer> getBadgeCount() {
        return badgeCount;
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    public LiveData<RecordState> getRecordState() {
        return recordStateLive;
    }

    public LiveData<Boolean> isBadgeVisible() {
        return badgeVisible;
    }

    public LiveData<Boolean> isBarVisible() {
        return barVisible;
    }

    public LiveData<Boolean> isGalleryFeatureDotVisible() {
        return galleryFeatureDotVisible;
    }

    public LiveData<Boolean> isGeoFeatureDotVisible() {
        return geoFeatureDotVisible;
    }

    public LiveData<Boolean> isPhotoMode() {
        return photoMode;
    }

    /**
     * setValue, here and in the other setters except setRecordState, must run on the main thread
     * and notifies active observers at once.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount.setValue(badgeCount);
    }

    public void setBadgeVisible(boolean visible) {
        this.badgeVisible.setValue(visible);
    }

    public void setBarVisible(boolean visible) {
        this.barVisible.setValue(visible);
    }

    public void setGalleryFeatureDotVisible(boolean visible) {
        this.galleryFeatureDotVisible.setValue(visible);
    }

    public void setGeoFeatureDotVisible(boolean visible) {
        this.geoFeatureDotVisible.setValue(visible);
    }

    public void setOrientation(ScreenOrientation orientation) {
        this.orientation.setValue(orientation);
    }

    public void setPhotoMode(boolean photoMode) {
        this.photoMode.setValue(photoMode);
    }

    /**
     * postValue lets callers use this off the main thread. Delivery happens later on the main
     * thread, and if several values are posted before then, only the last one reaches observers.
     */
    public void setRecordState(RecordState recordState) {
        this.recordStateLive.postValue(recordState);
    }
}
