package com.pelvovel.goldcamera.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCaptureSession.class, DeviceImage.class})
public class PreviewControllerTest {

    @Test
    public void photoPreviewStarts() {
        CameraScreenRig rig = new CameraScreenRig();
        Boolean[] started = rig.start(PreviewMode.PHOTO);
        assertEquals(Boolean.TRUE, started[0]);
        assertTrue(rig.controller.currentState instanceof PhotoPreviewState);
        assertTrue(DeviceCaptureSession.repeatingRequest != null);
    }
}
