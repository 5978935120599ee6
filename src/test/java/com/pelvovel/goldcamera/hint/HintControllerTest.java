package com.pelvovel.goldcamera.hint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.GoldCameraApplication;
import com.pelvovel.goldcamera.root.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera screen's hints against the session count the app keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class HintControllerTest {

    @Test
    public void introHintShowsOnTheFirstSessionAndNeverAgain() {
        GoldCameraApplication app = (GoldCameraApplication) RuntimeEnvironment.getApplication();
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        ImageView image = new ImageView(app);
        HintController hints = new HintController(new FrameLayout(app), image, app,
                platform.getUserRepository(), platform.getUserEventReporter());
        hints.hideHints();

        // Before the first session starts no hint shows.
        hints.onFirstFilterLoad();
        assertFalse(hints.isVisible());

        // The first activity start begins session 1.
        app.onStart();
        hints.onFirstFilterLoad();
        assertTrue(hints.isVisible());
        assertEquals(R.drawable.intro_hint, shadowOf(image.getDrawable()).getCreatedFromResId());

        // A later camera screen of the same session reads the stored flag.
        HintController next = new HintController(new FrameLayout(app), new ImageView(app), app,
                platform.getUserRepository(), platform.getUserEventReporter());
        next.hideHints();
        next.onFirstFilterLoad();
        assertFalse(next.isVisible());
    }
}
