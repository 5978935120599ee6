/*
 * Robolectric tests check which camera implementation CameraView picks and what it does. When only
 * Robolectric's android.hardware.Camera shadow has cameras, the view runs Camera1: it opens,
 * switches flash and facing, delivers a picture, and reports recording failures through
 * Callback.onCameraError, which the errors counter tallies. When a device is registered with the
 * CameraManager shadow, the view runs Camera2. Those tests use DeviceCaptureSession to read the
 * requests it sends for scene modes, HDR, red-eye flash and effects. openCamera2 builds the opened
 * device, and startCamera2 goes on to hand the preview a texture so that a session exists. The
 * DeviceOnCallersLooper shadow delivers session callbacks on the looper that main-looper idling
 * runs.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.pelvovel.goldcamera.camera.preview.DeviceCaptureSession;
import com.pelvovel.goldcamera.camera2.cameraview.api14.Camera1;
import com.pelvovel.goldcamera.camera2.cameraview.api14.TextureViewPreview;
import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraViewTest {
    /**
     * JUnit deletes this folder after each test, so the recording files do not accumulate.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Camera errors the view reported. */
    public int errors;

    /**
     * Registers a Camera1 camera with Robolectric's camera shadow, with orientation 270 for front
     * cameras and 90 for back ones.
     */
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
        // With only Camera1 cameras registered, start picks the Camera1 implementation.
        assertTrue(view.impl instanceof Camera1);
        assertTrue(view.isCameraOpened());
        // The back camera, id 0, opens first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(view.getCamera()).isPreviewing());

        view.setFlash(CameraView.FLASH_ON);
        // setFlash reaches the device parameters as FLASH_MODE_ON.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, view.getCameraParameters().getFlashMode());

        view.setFacing(CameraView.FACING_FRONT);
        // Changing the facing reopens the camera with id 1, the front camera registered above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraView.FACING_FRONT, view.getFacing());

        view.takePicture();
        // The device hands the JPEG to the callback takePicture registered.
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(view.getCamera(), "mJpegCallback");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2};
        // Invoking the registered callback by hand delivers the four test bytes the way the device
        // would.
        jpeg.onPictureTaken(bytes, view.getCamera());
        assertArrayEquals(bytes, picture[0]);
    }

    /** The recorder's setup fails (this camera has no camcorder profile): nothing records, and the view says so. */
    @Test
    public void camera1RecordingWhoseSetupFailsReportsAnErrorAndReleasesTheRecorder() throws Exception {
        CameraView view = startCamera1();
        Camera1 camera = (Camera1) view.impl;

        recordingFailsAndReportsIt(view, camera);
    }

    /** The recorder prepares but will not start: nothing records, and stopping stops no unstarted recorder. */
    @Test
    public void camera1RecordingWhoseRecorderWontStartReportsAnErrorAndStopsCleanly() throws Exception {
        CameraView view = startCamera1();
        Camera1 camera = (Camera1) view.impl;
        // Gives camera 0 a high-quality 640x480 MPEG-4/H.264 profile, so the recorder's setup gets
        // past the missing-profile failure of the other test.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 10000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
        // Lists 640x480 among the camera's video sizes, the same size the profile uses.
        camera.parameters.set("video-size-values", "640x480");
        // As a device's recorder does: start fails, and stop before a start throws.
        camera.mediaRecorder = new MediaRecorder() {
            @Override
            public void start() {
                throw new IllegalStateException("start failed");
            }

            @Override
            public void stop() {
                throw new IllegalStateException("not started");
            }
        };

        recordingFailsAndReportsIt(view, camera);
    }

    /** Starts a recording that can't begin: one error is reported, nothing records, and stop is safe. */
    private void recordingFailsAndReportsIt(CameraView view, Camera1 camera) throws Exception {
        // Records to a new file in the temporary folder.
        view.startRecordingVideo(folder.newFile("clip.mp4").getPath(), 0, 0, 90, true);
        // Moves the main looper's clock forward by 1100 ms, so work posted with a delay up to that
        // time runs before the checks.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        // errors starts at 0 in each test because JUnit makes a new instance for each test method,
        // so exactly one report is expected.
        assertEquals(1, errors);
        assertFalse(camera.recording);
        // The failed recording drops its recorder reference.
        assertNull(camera.mediaRecorder);
        // Stopping after the failure must not throw, even with the recorder whose stop throws.
        view.stopRecordingVideo();
    }

    /** A scene mode picked while the device is open but has no session yet is left for later. */
    @Test
    public void camera2SceneModePickedBeforeTheSessionIsIgnored() {
        CameraView view = openCamera2();
        Camera2 camera = (Camera2) view.impl;
        // No texture has been given yet, so no session exists.
        assertNull(camera.captureSession);

        view.applyModes();
        // applyModes shows a dialog, and choosing its first item picks a scene mode while there is
        // still no session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // -1 shows that no scene mode was stored.
        assertEquals(-1, camera.sceneMode);
    }

    @Test
    @Config(shadows = {DeviceCaptureSession.class, CameraViewTest.DeviceOnCallersLooper.class})
    public void camera2HdrTurnsTheControlModeToTheSceneMode() {
        CameraView view = startCamera2();

        // HDR switches the control mode to USE_SCENE_MODE and puts scene HDR into the repeating
        // request.
        view.enableHDR(true);

        assertEquals(CaptureRequest.CONTROL_MODE_USE_SCENE_MODE,
                (int) DeviceCaptureSession.repeatingRequest.get(CaptureRequest.CONTROL_MODE));
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_HDR,
                (int) DeviceCaptureSession.repeatingRequest.get(CaptureRequest.CONTROL_SCENE_MODE));
    }

    @Test
    @Config(shadows = {DeviceCaptureSession.class, CameraViewTest.DeviceOnCallersLooper.class})
    public void camera2RedEyeFlashReachesTheStillPicture() {
        CameraView view = startCamera2();

        view.setFlash(CameraView.FLASH_RED_EYE);
        view.takePicture();

        // The last capture that the session shadow recorded is the still request.
        CaptureRequest still = DeviceCaptureSession.captures.get(DeviceCaptureSession.captures.size() - 1);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE, (int) still.get(CaptureRequest.CONTROL_AE_MODE));
    }

    /** Both rebuild the session; the effect and mode set stay on the rebuilt one. */
    @Test
    @Config(shadows = {DeviceCaptureSession.class, CameraViewTest.DeviceOnCallersLooper.class})
    public void camera2EffectAndModeStayAfterTheSessionRebuild() {
        CameraView view = startCamera2();

        // Effect and scene mode are passed as the decimal strings of their CaptureRequest
        // constants.
        view.setEffect(String.valueOf(CaptureRequest.CONTROL_EFFECT_MODE_MONO));
        // Each change rebuilds the session through the main looper, so the looper is idled before
        // the next change.
        ShadowLooper.idleMainLooper();
        view.setMode(String.valueOf(CaptureRequest.CONTROL_SCENE_MODE_NIGHT));
        ShadowLooper.idleMainLooper();

        assertEquals(CaptureRequest.CONTROL_EFFECT_MODE_MONO,
                (int) DeviceCaptureSession.repeatingRequest.get(CaptureRequest.CONTROL_EFFECT_MODE));
        assertEquals(CaptureRequest.CONTROL_MODE_USE_SCENE_MODE,
                (int) DeviceCaptureSession.repeatingRequest.get(CaptureRequest.CONTROL_MODE));
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_NIGHT,
                (int) DeviceCaptureSession.repeatingRequest.get(CaptureRequest.CONTROL_SCENE_MODE));
        // The view also reports the effect string it last applied.
        assertEquals(String.valueOf(CaptureRequest.CONTROL_EFFECT_MODE_MONO), view.getLastAppliedEffect());
    }

    /** A view on the back camera, started on Camera1 (no camera2 device), counting the errors it reports. */
    public final CameraView startCamera1() {
        // Only a Camera1 back camera is registered, so start falls back to Camera1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        view.addCallback(new CameraView.Callback() {
            @Override
            public void onCameraError(CameraView cameraView) {
                // Each camera error the view reports adds one to this test's errors counter.
                errors++;
            }
        });
        view.start();
        return view;
    }

    /** A view whose Camera2 has opened a full-level back camera, with a night scene mode; the preview's texture is not there yet. */
    public final CameraView openCamera2() {
        // Each Camera2 setup starts from DeviceCaptureSession's reset state, since its fields are
        // static.
        DeviceCaptureSession.reset();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // The characteristics describe a full hardware level, a back-facing lens, a sensor at 90
        // degrees, and night as the only scene mode.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT});
        // Only 640x480 outputs are offered, both for the default format and for JPEG.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480))
                // The map takes the device's own format: JPEG comes as a blob (0x21).
                .addOutputSize(0x21, new Size(640, 480))
                .build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registering camera "0" with the CameraManager shadow gives start a camera2 device,
        // unlike the Camera1 tests.
        shadowOf(manager).addCamera("0", characteristics);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        // start answers true, and idling the main looper then delivers the device's open callback.
        assertTrue(view.start());
        ShadowLooper.idleMainLooper();
        assertTrue(view.isCameraOpened());
        return view;
    }

    /** openCamera2, then the texture comes: Camera2 configures its session and repeats its preview request. */
    public final CameraView startCamera2() {
        CameraView view = openCamera2();
        // The preview here is a TextureViewPreview, and its TextureView gets a surface set by
        // reflection so that it reports one as available.
        TextureView texture = ((TextureViewPreview) view.impl.mPreview).textureView;
        SurfaceTexture surface = new SurfaceTexture(0);
        ReflectionHelpers.setField(texture, "mSurface", surface);
        // Reporting a 480x640 surface prompts Camera2 to configure its session, and idling then
        // runs the session callbacks.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        ShadowLooper.idleMainLooper();
        assertTrue(DeviceCaptureSession.repeatingRequest != null);
        return view;
    }

    /** Robolectric's device, calling a new session back on the caller's looper when given no handler, as Android does. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class DeviceOnCallersLooper extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // Looper.myLooper() is the calling thread's looper, so when the call comes from the
            // test's main thread, idleMainLooper runs the new session's callbacks.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }
}
