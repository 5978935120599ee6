/*
 * Overrides session creation on Robolectric's camera device so a test can make it fail. When
 * sessionsFail is set, the app's state callback is wrapped so that either outcome reaches it as
 * onConfigureFailed. Otherwise the callback passes straight through. The flag is static, so it
 * holds for every device until it is cleared.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/** Robolectric's camera device, which can be told to fail the sessions asked of it. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class DeviceCamera extends ShadowCameraDeviceImpl {

    /** While set, the device can't configure a session: it answers onConfigureFailed. */
    public static boolean sessionsFail;

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        // The flag is read when the session is asked for, so setting it later does not affect a
        // session already requested.
        super.createCaptureSession(outputs, !sessionsFail ? callback : new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // A session Robolectric did configure is still reported as failed, so the app's
                // failure path gets the real session object.
                callback.onConfigureFailed(session);
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                callback.onConfigureFailed(session);
            }
        }, handler);
    }
}
