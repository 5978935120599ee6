package com.pelvovel.goldcamera.camera2.cameraview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.pelvovel.goldcamera.camera2.cameraview.api14.Camera1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraViewTest {

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** No camera2 device here, so start falls back to Camera1 on Robolectric's camera shadow. */
    @Test
    public void camera1StartsSwitchesFlashAndFacingAndTakesPicture() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        byte[][] picture = new byte[1][];
        view.addCallback(new CameraView.Callback() {
            @Override
            public void onPictureTaken(CameraView cameraView, byte[] data) {
                picture[0] = data;
            }
        });

        view.start();
        assertTrue(view.impl instanceof Camera1);
        assertTrue(view.isCameraOpened());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(view.getCamera()).isPreviewing());

        view.setFlash(CameraView.FLASH_ON);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, view.getCameraParameters().getFlashMode());

        view.setFacing(CameraView.FACING_FRONT);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraView.FACING_FRONT, view.getFacing());

        view.takePicture();
        // The device hands the JPEG to the callback takePicture registered.
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(view.getCamera(), "mJpegCallback");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2};
        jpeg.onPictureTaken(bytes, view.getCamera());
        assertArrayEquals(bytes, picture[0]);
    }
}
