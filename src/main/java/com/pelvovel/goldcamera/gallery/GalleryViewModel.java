/*
 * Holds gallery UI state as LiveData: whether the bars, the badge and the time travel feature dot
 * are visible, plus the badge count. Getters expose read-only LiveData and setters call setValue,
 * which must run on the main thread.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GalleryViewModel extends ViewModel {
    public MutableLiveData<Boolean> barsVisible = new MutableLiveData<>();
    public MutableLiveData<Boolean> badgeVisible = new MutableLiveData<>();
    public MutableLiveData<Integer> badgeCount = new MutableLiveData<>();
    public MutableLiveData<Boolean> timeTravelFeatureDotVisible = new MutableLiveData<>();

    public LiveData<Boolean> areBarsVisible() {
        return barsVisible;
    }
    public LiveData<Integer> getBadgeCount() { return badgeCount;}
    public LiveData<Boolean> isBadgeVisible() {
        return badgeVisible;
    }
    public LiveData<Boolean> isTimeTravelFeatureDotVisible() {return timeTravelFeatureDotVisible; }

    /**
     * Values start unset, so observers get nothing and getValue returns null until the first
     * setter call.
     */
    public void setBadgeCount(int badgeCount) { this.badgeCount.setValue(badgeCount);}
    public void setBadgeVisible(boolean badgeVisible) {
        this.badgeVisible.setValue(badgeVisible);
    }
    public void setBarsVisible(boolean barsVisible) {
        this.barsVisible.setValue(barsVisible);
    }
    public void setTimeTravelFeatureDotVisible(boolean timeTravelFeatureDotVisible) {this.timeTravelFeatureDotVisible.setValue(timeTravelFeatureDotVisible);}
}
