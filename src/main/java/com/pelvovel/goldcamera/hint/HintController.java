/*
 * Picks which one-time hint image to show over the camera screen, based on the user's session
 * count and boolean flags stored in the PREF_USER_INFO preferences. Each flag defaults to true and
 * is set to false as soon as its hint is chosen, and a HintEvent is reported at that point, so
 * each hint appears at most once per preferences store. onFirstFilterLoad handles the two
 * session-based intro hints and onPoiSelected handles the point-of-interest hint. Both show their
 * hint in the shared container that hideHints and isVisible control.
 */
package com.pelvovel.goldcamera.hint;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.HintEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.root.R;

public class HintController {
    public SharedPreferences prefs;
    public ViewGroup hintContainer;
    public ImageView hintImage;
    public UserRepository userRepository;
    public UserEventReporter eventReporter;

    public HintController(ViewGroup container, ImageView hintImage, Context context, UserRepository userRepository, UserEventReporter eventReporter) {
        this.hintContainer = container;
        this.hintImage = hintImage;
        this.userRepository = userRepository;
        this.eventReporter = eventReporter;
        prefs = context.getSharedPreferences(
                "PREF_USER_INFO", Context.MODE_PRIVATE);
    }

    public void hideHints() {
        hintContainer.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return hintContainer.getVisibility() == View.VISIBLE;
    }

    public void onFirstFilterLoad() {

        boolean shouldShowIntroHint;
        boolean shouldShowIntroSecondHint = false;
        int hintId = 0;

        // Example: a count of 0 shows nothing and leaves every flag untouched. A count of 1 or 2
        // shows the intro once. A later call with a count of 3 or more, made after the intro was
        // shown, shows the second hint.
        int sessionCount = userRepository.getUser().getSessionCount();

        if (sessionCount < 1) {
            shouldShowIntroHint = false;
            shouldShowIntroSecondHint = false;
        } else {
            shouldShowIntroHint = prefs.getBoolean("shouldShowIntroFirstTime", true);
            if (shouldShowIntroHint) {
                hintId = R.drawable.intro_hint;
                // The flag is cleared before the image is shown, so the intro will not return even
                // if the container is later hidden. apply() writes to disk asynchronously, but
                // later reads see the new value at once.
                prefs.edit().putBoolean("shouldShowIntroFirstTime", false).apply();
                eventReporter.reportEvent(new HintEvent(HintEvent.HintType.INTRO));
            } else {
                // This branch runs only on a call after the intro was already shown. A first call
                // with a count of 3 therefore shows the intro, not both hints.
                if (sessionCount < 3) {
                    shouldShowIntroSecondHint = false;
                } else {
                    shouldShowIntroSecondHint = prefs.getBoolean("shouldShowIntroHintSecondTime", true);
                    if (shouldShowIntroSecondHint) {
                        hintId = R.drawable.ic_hint_two;
                        prefs.edit().putBoolean("shouldShowIntroHintSecondTime", false).apply();
                        eventReporter.reportEvent(new HintEvent(HintEvent.HintType.THIRD_SESSION));
                    }

                }
            }
        }

        // hintId stays 0 only when both flags are false, so setImageResource never receives 0.
        if (shouldShowIntroHint || shouldShowIntroSecondHint) {
            hintImage.setImageResource(hintId);
            hintContainer.setVisibility(View.VISIBLE);
        }
    }

    public void onPoiSelected() {
        // This uses its own key, separate from the intro key, so this hint does not depend on the
        // session count or the intro hints.
        boolean shouldShow = prefs.getBoolean("shouldShowIntroHintFirstTime", true);
        if (shouldShow) {
            prefs.edit().putBoolean("shouldShowIntroHintFirstTime", false).apply();
            hintImage.setImageResource(R.drawable.ic_hint_one);
            hintContainer.setVisibility(View.VISIBLE);
            eventReporter.reportEvent(new HintEvent(HintEvent.HintType.SELECT_POI));
        }
    }
}
