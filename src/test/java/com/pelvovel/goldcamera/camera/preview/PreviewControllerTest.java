/*
 * Robolectric tests drive a PreviewController through a CameraScreenRig whose camera session,
 * image and device classes are replaced by this package's shadows. The tests cover start and stop,
 * swapping cameras, what flash, HDR, zoom and a focus tap put into the repeating request, JPEG
 * capture, recording to MP4, AR mode, and how disconnects and failures are handled. The tests
 * steer the shadows through static fields such as DeviceCaptureSession.stopFailure,
 * DeviceImage.jpeg and DeviceCamera.sessionsFail, and read back
 * DeviceCaptureSession.repeatingRequest. Each test moves the asynchronous flow forward by calling
 * the rig's sessionReady, idle, frame and result in the order that the controller waits for those
 * events.
 */
package com.pelvovel.goldcamera.camera.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.AudioRecord;
import android.media.ImageReader;
import android.util.Size;
import android.view.MotionEvent;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.camera2.cameraview.FocusController;
import com.pelvovel.goldcamera.camera2.cameraview.ZoomController;
import com.pelvovel.goldcamera.components.DrawingView;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Runs on Robolectric with three shadow classes installed, so sessions, images and devices behave
 * as the tests set them through static fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCaptureSession.class, DeviceImage.class, DeviceCamera.class})
public class PreviewControllerTest {

    @Test
    public void photoPreviewStarts() {
        CameraScreenRig rig = new CameraScreenRig();
        // rig.start returns an array whose first slot holds the start callback's answer, and TRUE
        // means the photo preview came up.
        assertEquals(Boolean.TRUE, rig.start(PreviewMode.PHOTO)[0]);
        assertTrue(rig.controller.currentState instanceof PhotoPreviewState);
        // Id "0" is the camera used by default, and the swap tests expect "1" once front facing is
        // chosen.
        assertEquals("0", rig.holder().cameraController.getDevice().getId());
        // The session shadow keeps the last repeating request, so a non-null value shows that the
        // preview request was sent.
        assertNotNull(DeviceCaptureSession.repeatingRequest);

        Boolean[] stopped = new Boolean[1];
        // stop answers through its callback, so the answer lands in the one-slot array only after
        // the rig delivers the session event below.
        rig.controller.stop(ok -> stopped[0] = ok);
        rig.sessionReady();
        assertEquals(Boolean.TRUE, stopped[0]);
        assertTrue(rig.controller.currentState instanceof OffPreviewState);
        // Once stopped, the controller holds no device.
        assertEquals(null, rig.holder().cameraController.getDevice());
    }

    @Test
    public void switchingToFrontCameraRestartsPreview() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        Boolean[] switched = new Boolean[1];
        // The new config is a Builder copy of the current one with only front facing changed, so
        // every other setting carries over to the restarted preview.
        rig.controller.updatePreview(new PreviewConfig.Builder(rig.controller.getPreviewConfig())
                .setFrontFacing(true).build(), ok -> switched[0] = ok);
        // The switch is answered only once the new camera's session is reported ready.
        rig.sessionReady();
        assertEquals(Boolean.TRUE, switched[0]);
        assertEquals("1", rig.holder().cameraController.getDevice().getId());
        assertTrue(rig.controller.getPreviewConfig().isFrontFacing());
    }

    @Test
    public void flashHdrZoomAndFocusTapReachTheRequest() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        PreviewController pc = rig.controller;
        // Flash ON and HDR are set first, and the zoom crop comes later in an update built from
        // the config as it is then, so both changes survive.
        pc.updatePreview(new PreviewConfig.Builder(pc.getPreviewConfig())
                .setFlashState(FlashState.ON).setEnableHdr(true).build(), ok -> { });

        DrawingView drawingView = new DrawingView(rig.activity);
        // The view is laid out at 1080x1440, so the tap at 540,720 is its exact centre.
        drawingView.layout(0, 0, 1080, 1440);
        FocusController focus = new FocusController(pc, drawingView);
        focus.handleTouch(touch(MotionEvent.ACTION_DOWN, 540, 720));
        focus.handleTouch(touch(MotionEvent.ACTION_UP, 540, 720));

        ZoomController zoom = new ZoomController(pc);
        // The first pinch sets the starting span, and the second, with a span of 400 against 200,
        // spreads the fingers and returns the crop rect to zoom to.
        zoom.handleTouch(pinch(200));
        android.graphics.Rect crop = zoom.handleTouch(pinch(400));
        pc.updatePreview(new PreviewConfig.Builder(pc.getPreviewConfig()).setZoomRect(crop).build(), ok -> { });
        // Runs the posted updates so that the shadow's repeating request reflects all three
        // changes before it is read.
        rig.idle();

        CaptureRequest request = DeviceCaptureSession.repeatingRequest;
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_HDR, (int) request.get(CaptureRequest.CONTROL_SCENE_MODE));
        assertEquals(crop, request.get(CaptureRequest.SCALER_CROP_REGION));
        // Zooming in must give a crop narrower than 1440.
        assertTrue(crop.width() < 1440);
        MeteringRectangle[] regions = request.get(CaptureRequest.CONTROL_AF_REGIONS);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        // The tap yields exactly one AF region with AF mode AUTO, and it marks the drawing view as
        // holding a focus touch.
        assertEquals(1, regions.length);
        assertTrue(drawingView.haveFocusTouch);
    }

    @Test
    public void photoCaptureReturnsJpegBytes() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        // The shadow image hands back these bytes, and the capture callback must receive them
        // unchanged.
        DeviceImage.jpeg = new byte[]{(byte) 0xff, (byte) 0xd8, 7, 7, (byte) 0xff, (byte) 0xd9};
        byte[][] photo = new byte[1][];
        rig.controller.capturePhoto(bytes -> photo[0] = bytes);

        // One result with exposure converged and focus locked is reused for every step of the
        // capture sequence.
        TotalCaptureResult settled = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .build();
        rig.captureStarted();   // the precapture trigger frame
        rig.result(settled);
        rig.result(settled);    // exposure settled: the app triggers autofocus
        rig.captureStarted();
        rig.result(settled);    // focus locked: the app stops the preview
        rig.sessionReady();     // and sends the still capture
        // The still image arrives on the holder's main image reader, and its bytes are what reach
        // the capture callback.
        rig.frame(rig.holder().imageReader);

        assertArrayEquals(DeviceImage.jpeg, photo[0]);
    }

    @Test
    public void videoModeRecordsFramesAndAudioToMp4() throws Exception {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        Boolean[] video = new Boolean[1];
        // The switch to video is answered once the new session reports ready.
        rig.controller.changePreviewMode(PreviewMode.VIDEO, ok -> video[0] = ok);
        rig.sessionReady();
        assertEquals(Boolean.TRUE, video[0]);

        // From here, audio reads block in real time, so audio and the 30 ms video frames advance
        // at a similar pace.
        realTimeMicrophone();
        File out = new File(rig.activity.getCacheDir(), "clip.mp4");
        Boolean[] recording = new Boolean[1];
        rig.controller.startRecording(out, null, ScreenOrientation.PORTRAIT, ok -> recording[0] = ok);
        rig.idle();
        // Twenty frames about 30 ms apart cover roughly 0.6 s. The start answer is read only
        // afterwards, because the early-stop test shows that frames are what start the clock.
        videoFrames(rig, 20);
        assertEquals(Boolean.TRUE, recording[0]);
        // The camera is swapped while recording, and recording goes on with the front camera.
        Boolean[] swapped = new Boolean[1];
        rig.controller.updatePreview(new PreviewConfig.Builder(rig.controller.getPreviewConfig())
                .setFrontFacing(true).build(), ok -> swapped[0] = ok);
        rig.sessionReady();
        assertEquals(Boolean.TRUE, swapped[0]);
        assertEquals("1", rig.holder().cameraController.getDevice().getId());
        // More frames after the swap show that the same file keeps recording from the front
        // camera.
        videoFrames(rig, 10);
        Long[] duration = new Long[1];
        rig.controller.stopRecording(ms -> duration[0] = ms);
        rig.idle();
        // stopRecording answers with a duration, which must be positive here.
        assertTrue(duration[0] > 0);

        // The finished file is reopened with FFmpeg to check the real container: 480 wide by 640
        // tall to match PORTRAIT, with one audio channel.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out);
        grabber.start();
        try {
            assertTrue(grabber.getLengthInTime() > 0);
            assertEquals(480, grabber.getImageWidth());
            assertEquals(640, grabber.getImageHeight());
            assertEquals(1, grabber.getAudioChannels());
        } finally {
            grabber.stop();
        }
    }

    @Test
    public void arModeFeedsDeepArAndScreenshotBecomesPhoto() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        Boolean[] ar = new Boolean[1];
        rig.controller.changePreviewMode(PreviewMode.AR, ok -> ar[0] = ok);
        rig.sessionReady();   // the photo session stops; AR sets the surface and opens its own session
        rig.sessionReady();
        assertEquals(Boolean.TRUE, ar[0]);

        // The frame's luma is set to 0xC0 so that the value can be traced through to the
        // screenshot.
        DeviceImage.luma = (byte) 0xc0;
        // The frame goes to the AR state's own image reader rather than the holder's readers.
        rig.frame(((ARPreviewState) rig.controller.currentState).imageReader);
        byte[][] photo = new byte[1][];
        // In AR mode the photo comes from the AR renderer's screenshot, and idle lets that posted
        // work finish.
        rig.controller.capturePhoto(bytes -> photo[0] = bytes);
        rig.idle();

        assertTrue(photo[0].length > 0);
        // DeepAR's screenshot shows the camera frame it was fed (640x480 from the back camera).
        assertEquals(640, rig.screenshot.getWidth());
        assertEquals(480, rig.screenshot.getHeight());
        // At the centre pixel (320,240), the red channel equals the fed luma, so the frame reached
        // the screenshot with its brightness intact.
        assertEquals(0xc0, Color.red(rig.screenshot.getPixel(320, 240)));
    }

    @Test
    public void cameraTakenByAnotherAppIsClosedAndStopStillCompletes() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        CameraDevice device = rig.holder().cameraController.getDevice();
        CameraCaptureSession session = rig.holder().sessionController.getSession();
        // The device reports the disconnect, and its session closes with it.
        rig.holder().cameraHandler.post(() -> {
            rig.holder().cameraController.onDisconnected(device);
            session.close();
        });
        rig.idle();
        // The controller closes the disconnected device on its own.
        assertTrue(closed(device));

        Boolean[] stopped = new Boolean[1];
        // A stop after the disconnect still answers TRUE and ends in the off state, even though
        // the session was already closed.
        rig.controller.stop(ok -> stopped[0] = ok);
        rig.idle();
        assertEquals(Boolean.TRUE, stopped[0]);
        assertTrue(rig.controller.currentState instanceof OffPreviewState);
    }

    @Test
    public void stopThatCannotStopTheSessionStillShutsTheCameraDown() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        CameraDevice device = rig.holder().cameraController.getDevice();
        // Makes the shadow session's stop throw CAMERA_DISCONNECTED.
        DeviceCaptureSession.stopFailure = new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
        Boolean[] stopped = new Boolean[1];
        rig.controller.stop(ok -> stopped[0] = ok);
        rig.idle();
        // stop answers FALSE for the failed session stop, yet it still reaches the off state and
        // closes the device.
        assertEquals(Boolean.FALSE, stopped[0]);
        assertTrue(rig.controller.currentState instanceof OffPreviewState);
        assertTrue(closed(device));

        // The next resume starts the preview again, and video mode fails the same way.
        DeviceCaptureSession.stopFailure = null;
        assertEquals(Boolean.TRUE, rig.start(PreviewMode.VIDEO)[0]);
        device = rig.holder().cameraController.getDevice();
        DeviceCaptureSession.stopFailure = new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
        rig.controller.stop(ok -> stopped[0] = ok);
        rig.idle();
        assertEquals(Boolean.FALSE, stopped[0]);
        assertTrue(rig.controller.currentState instanceof OffPreviewState);
        assertTrue(closed(device));
    }

    @Test
    public void arCameraSwitchAndNewVideoSizeCloseTheReplacedReaders() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        // Keeps the current video reader so that its closing can be checked after it is replaced.
        ImageReader video = rig.holder().secondImageReader;
        // Recomputing the properties with a 720x1280 video size replaces the second reader. A
        // closed ImageReader throws IllegalStateException from acquireLatestImage, which shows the
        // old one was closed.
        PreviewUtil.populateProperties(rig.holder(), rig.holder().cameraConfig.getCameraInfo(),
                new PreviewConfig.Builder(rig.config).setVideoSize(new Size(720, 1280)).build());
        assertNotSame(video, rig.holder().secondImageReader);
        assertThrows(IllegalStateException.class, video::acquireLatestImage);

        rig.controller.changePreviewMode(PreviewMode.AR, rig.config, ok -> { });
        rig.sessionReady();
        rig.sessionReady();
        // Keeps the back camera's AR reader to show that the camera switch closes it.
        ImageReader back = ((ARPreviewState) rig.controller.currentState).imageReader;
        Boolean[] switched = new Boolean[1];
        rig.controller.updatePreview(new PreviewConfig.Builder(rig.controller.getPreviewConfig())
                .setFrontFacing(true).build(), ok -> switched[0] = ok);
        rig.sessionReady();
        assertEquals(Boolean.TRUE, switched[0]);
        // The switch made a new AR reader and closed the back camera's one.
        assertNotSame(back, ((ARPreviewState) rig.controller.currentState).imageReader);
        assertThrows(IllegalStateException.class, back::acquireLatestImage);
    }

    @Test
    public void earlyStopAnswersTheStartWithNoDurationAndAMicrophoneErrorKeepsTheAudio() throws Exception {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        rig.controller.changePreviewMode(PreviewMode.VIDEO, ok -> { });
        rig.sessionReady();

        // Stopped before the warm-up frames have started the clock.
        File early = new File(rig.activity.getCacheDir(), "early.mp4");
        Boolean[] recording = new Boolean[1];
        rig.controller.startRecording(early, null, ScreenOrientation.PORTRAIT, ok -> recording[0] = ok);
        rig.idle();
        // One frame does not start the clock, so the stop below answers 0 ms and the pending start
        // is answered FALSE.
        rig.frame(rig.holder().secondImageReader);
        Long[] duration = new Long[1];
        rig.controller.stopRecording(ms -> duration[0] = ms);
        rig.idle();
        assertEquals(Long.valueOf(0), duration[0]);
        assertEquals(Boolean.FALSE, recording[0]);

        // The microphone's first read fails, later ones hand over samples in real time.
        int[] reads = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // reads[0]++ == 0 holds only on the first call, which reports
                // ERROR_INVALID_OPERATION. Every later call sleeps for the samples' length at
                // 44100 Hz, so 4410 samples take 100 ms.
                if (reads[0]++ == 0) return AudioRecord.ERROR_INVALID_OPERATION;
                sleep(size * 1000L / 44100);
                return size;
            }
        });
        File out = new File(rig.activity.getCacheDir(), "clip.mp4");
        rig.controller.startRecording(out, null, ScreenOrientation.PORTRAIT, ok -> { });
        rig.idle();
        videoFrames(rig, 30);
        rig.controller.stopRecording(ms -> duration[0] = ms);
        rig.idle();
        assertTrue(duration[0] > 0);

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out);
        grabber.start();
        try {
            // grabSamples returning a frame shows that the audio track holds samples despite the
            // failed first read.
            assertNotNull(grabber.grabSamples());
        } finally {
            grabber.stop();
        }
    }

    @Test
    public void recordingThatCannotStartOrGoOnAnswersFalseAndEnds() {
        CameraScreenRig rig = new CameraScreenRig();
        rig.start(PreviewMode.PHOTO);
        rig.controller.changePreviewMode(PreviewMode.VIDEO, ok -> { });
        rig.sessionReady();

        // A folder can't be written as the video file.
        Boolean[] recording = new Boolean[1];
        // The cache directory itself is passed as the output file, so it cannot be opened for
        // writing as a video.
        rig.controller.startRecording(rig.activity.getCacheDir(), null, ScreenOrientation.PORTRAIT, ok -> recording[0] = ok);
        rig.idle();
        assertEquals(Boolean.FALSE, recording[0]);
        // A failed start leaves no record task behind.
        assertNull(((VideoPreviewState) rig.controller.currentState).recordTask);

        // The new camera's session fails while recording: the swap answers false and the recording ends.
        rig.controller.startRecording(new File(rig.activity.getCacheDir(), "clip.mp4"), null, ScreenOrientation.PORTRAIT, ok -> { });
        rig.idle();
        // A writable file does start a record task.
        assertNotNull(((VideoPreviewState) rig.controller.currentState).recordTask);
        // From here, every new session that the shadow device creates fails.
        DeviceCamera.sessionsFail = true;
        Boolean[] swapped = new Boolean[1];
        rig.controller.updatePreview(new PreviewConfig.Builder(rig.controller.getPreviewConfig())
                .setFrontFacing(true).build(), ok -> swapped[0] = ok);
        // idle is used rather than sessionReady, because the new session fails instead of becoming
        // ready.
        rig.idle();
        assertEquals(Boolean.FALSE, swapped[0]);
        // The failed swap also ends the recording, so the task is cleared.
        assertNull(((VideoPreviewState) rig.controller.currentState).recordTask);
    }

    @Test
    public void wideVideoIsRecordedFromTheCentreOfTheFrame() throws Exception {
        CameraScreenRig rig = new CameraScreenRig();
        Boolean[] started = new Boolean[1];
        // Starts straight in video mode with a 720x1280 video size, without a photo preview first.
        rig.controller.start(PreviewMode.VIDEO, new PreviewConfig.Builder(rig.config)
                .setVideoSize(new Size(720, 1280)).build(), ok -> started[0] = ok);
        rig.sessionReady();
        assertEquals(Boolean.TRUE, started[0]);

        realTimeMicrophone();
        // 1280x720 frames whose sides, outside the 4:3 centre, are dark.
        DeviceImage.edgeLuma = (byte) 0x10;
        File out = new File(rig.activity.getCacheDir(), "wide.mp4");
        // LANDSCAPE keeps the clip wide, 1280 by 720, before the centre crop.
        rig.controller.startRecording(out, null, ScreenOrientation.LANDSCAPE, ok -> { });
        rig.idle();
        videoFrames(rig, 20);
        // Cleared because the field is static and would otherwise darken frames fed later.
        DeviceImage.edgeLuma = null;
        rig.controller.stopRecording(ms -> { });
        rig.idle();

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out);
        grabber.start();
        try {
            // The 4:3 centre of a frame 720 high is 720*4/3 = 960 wide, so 160 columns are cut
            // from each side of 1280.
            assertEquals(960, grabber.getImageWidth());
            assertEquals(720, grabber.getImageHeight());
            Frame image = grabber.grabImage();
            ByteBuffer pixels = (ByteBuffer) image.image[0];
            // Row 360 is the middle of 720 rows, and with 3 bytes per pixel x=480 is the centre
            // and x=40 lies near the left edge. Output x=40 comes from source x=200, inside the
            // bright centre, so it should match the centre within 16 rather than be dark.
            int centre = pixels.get(360 * image.imageStride + 480 * 3) & 0xff;
            int left = pixels.get(360 * image.imageStride + 40 * 3) & 0xff;
            assertEquals(centre, left, 16);
        } finally {
            grabber.stop();
        }
    }

    private static boolean closed(CameraDevice device) {
        // Reads the shadow device's private closed flag by reflection.
        return ReflectionHelpers.getField(Shadow.extract(device), "closed");
    }

    /** The microphone hands over samples in real time. */
    private static void realTimeMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // size counts samples at 44100 Hz, so the read takes as long as they last: 2048
                // samples give 2048000/44100 = 46 ms.
                sleep(size * 1000L / 44100);
                return size;
            }
        });
    }

    /** Posts count preview frames to the recording reader, about 30 ms apart. */
    private static void videoFrames(CameraScreenRig rig, int count) {
        for (int i = 0; i < count; i++) {
            rig.frame(rig.holder().secondImageReader);
            // A gap of 30 ms gives about 33 frames per second.
            sleep(30);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of letting it continue with the wrong
            // timing.
            throw new AssertionError(e);
        }
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0, and only the action and position vary.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static MotionEvent pinch(float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The pointers sit span/2 on either side of x=540 on y=720, so a span of 200 puts them
            // at 440 and 640, exactly span apart.
            coords[i].x = 540 + (i == 0 ? -span : span) / 2;
            coords[i].y = 720;
        }
        // A two-pointer ACTION_MOVE with no edge flags or button state, as in a pinch already
        // under way.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
