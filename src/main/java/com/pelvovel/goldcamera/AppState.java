/*
 * Holds app-wide UI flags for one process, some stored in the default SharedPreferences and some
 * kept only in memory. The constructor reads the watermark flag (default true) and the two
 * feature-dot flags (default false), and their setters write back with apply(). The filter badge,
 * launched and gallery-selector flags are never stored, so each new AppState starts them at false.
 * onAppStarted bumps the user's session count through the repository and reports a start-session
 * event.
 */
package com.pelvovel.goldcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.StartSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

public class AppState {

    /**
     * Key shared by the constructor and setShowWatermark; the feature-dot keys are repeated as
     * literals in the constructor and their setters, so each pair of strings has to stay
     * identical.
     */
    private static final String SHOW_WATERMARK = "ShowWatermark";
    public boolean geoFeatureDot;
    public boolean timeTravelDot;
    public boolean filterBadgeHidden;
    public boolean launched;
    public boolean showGallerySelector;
    public boolean showWatermark;
    public SharedPreferences preferences;
    public UserRepository userRepository;
    public UserEventReporter userEventReporter;

    public AppState(Context context, UserRepository userRepository, UserEventReporter userEventReporter) {
        this.userRepository = userRepository;
        this.userEventReporter = userEventReporter;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Watermark
        showWatermark = preferences.getBoolean(SHOW_WATERMARK, true);

        // Feature dots
        geoFeatureDot = preferences.getBoolean("geoFeatureDot", false);
        timeTravelDot = preferences.getBoolean("timeTravelDot", false);
    }

    public boolean isFilterBadgeHidden() {
        return filterBadgeHidden;
    }

    public boolean isGeoFeatureDotVisible() {
        return geoFeatureDot;
    }

    public boolean isLaunched() {
        return launched;
    }

    public boolean isShowGallerySelector() {
        return showGallerySelector;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }

    public boolean isTimeTravelDotVisible() {
        return timeTravelDot;
    }

    /**
     * Clears only the filter badge flag; the other in-memory flags keep their values.
     */
    public void onAppDestroyed() {
        filterBadgeHidden = false;
    }

    public void onAppStarted() {
        // Reads the stored count and writes it back one higher, e.g. 4 becomes 5, before reporting
        // the session start.
        int sessionCount = userRepository.getUser().getSessionCount() + 1;
        userRepository.updateSessionCount(sessionCount);
        userEventReporter.reportEvent(new StartSessionEvent());
    }

    public void setFilterBadgeHidden(boolean filterBadgeHidden) {
        this.filterBadgeHidden = filterBadgeHidden;
    }

    public void setGeoFeatureDotVisible(boolean visible) {
        // Writes to preferences only on a real change; setting true when already true touches
        // nothing.
        if (geoFeatureDot != visible) {
            geoFeatureDot = visible;
            preferences.edit().putBoolean("geoFeatureDot", visible).apply();
        }
    }

    public void setLaunched(boolean launched) {
        this.launched = launched;
    }

    public void setShowGallerySelector(boolean showGallerySelector) {
        this.showGallerySelector = showGallerySelector;
    }

    public void setShowWatermark(boolean showWatermark) {
        // Unlike the dot setters, this writes to preferences even when the value is unchanged.
        this.showWatermark = showWatermark;
        preferences.edit().putBoolean(SHOW_WATERMARK, showWatermark).apply();
    }

    public void setTimeTravelDotVisible(boolean visible) {
        if (timeTravelDot != visible) {
            timeTravelDot = visible;
            preferences.edit().putBoolean("timeTravelDot", visible).apply();
        }
    }
}
