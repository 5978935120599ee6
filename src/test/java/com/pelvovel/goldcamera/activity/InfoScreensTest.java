/*
 * Robolectric tests that build the privacy-policy and feedback activities and check what each does
 * once set up: the page its web view loads, the email the send button hands to a chooser, and the
 * application's count of started activities across a rotation and a stop.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void privacyPolicyAndFeedbackScreensOpen() {
        ActivityPrivacyPolicy privacy = Robolectric.buildActivity(ActivityPrivacyPolicy.class).setup().get();
        assertEquals("https://legal.example/privacypolicy.html", shadowOf(privacy.webView).getLastLoadedUrl());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.feedbackEditText.setText("Love the frames");
        feedback.sendButton.performClick();

        // The send click starts a chooser, and the email intent is wrapped inside it as
        // EXTRA_INTENT, so the assertions read that inner intent.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Love the frames", email.getStringExtra(Intent.EXTRA_TEXT));
        // Sending also finishes the feedback screen.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsTheAppStartedAndLeavingTheScreenStopsIt() {
        ActivityController<ActivityPrivacyPolicy> controller = Robolectric.buildActivity(ActivityPrivacyPolicy.class).setup();
        AbstractAppPauseApplication application = (AbstractAppPauseApplication) controller.get().getApplication();
        // Setup starts the one activity, so it is counted once.
        assertEquals(1, application.startedCount);

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, and the count must still be 1: rotation
        // is not counted as the app being left.
        controller.configurationChange(landscape);
        assertEquals(1, application.startedCount);

        // Pausing and stopping the only activity takes the count from 1 to 0.
        controller.pause().stop();
        assertEquals(0, application.startedCount);
    }
}
