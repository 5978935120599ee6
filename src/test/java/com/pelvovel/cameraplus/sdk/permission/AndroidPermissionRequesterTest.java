/*
 * Checks that the permission requester maps the AUDIO permission type to the microphone permission
 * when asked whether a rationale should be shown. A real activity is built through Robolectric,
 * and the shadow package manager answers true only for RECORD_AUDIO, so a true result shows both
 * the mapping and that the system's answer is passed through.
 */
package com.pelvovel.cameraplus.sdk.permission;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidPermissionRequesterTest {

    @Test
    public void microphoneDeniedOnceAsksForItsRationale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the system answers once the user has denied the permission a first time.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(new AndroidPermissionRequester(activity).shouldShowPermissionRationale(PermissionType.AUDIO));
    }
}
