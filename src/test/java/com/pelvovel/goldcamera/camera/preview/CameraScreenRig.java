package com.pelvovel.goldcamera.camera.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.FlashState;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import app.camera.capture.CameraSessionHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The camera screen's set-up of PreviewController over Robolectric's CameraManager with a back
 * (sensor at 90) and a front (sensor at 270) camera, plus the device's side: the surface takes the
 * size the app fixes, and the test answers for the session (onReady, capture results) and the
 * readers (images).
 */
public class CameraScreenRig {

    public final Activity activity;
    public final AutoFitSurfaceView surfaceView;
    public final DeepAR deepAR;
    public final PreviewController controller;
    public final PreviewConfig config;
    public Bitmap screenshot;

    public CameraScreenRig() {
        DeviceCaptureSession.reset();
        DeviceCamera.sessionsFail = false;
        DeviceImage.edgeLuma = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));

        surfaceView = new DeviceSurfaceView(activity);
        activity.setContentView(surfaceView);
        deepAR = new DeepAR(activity);
        config = new PreviewConfig.Builder(false, new Size(1080, 1440), new Size(480, 640),
                Surface.ROTATION_0, 30, FlashState.OFF, 1_000_000).build();
        controller = new PreviewController(activity, config, surfaceView, deepAR, new ScreenListener());
    }

    public CameraSessionHolder holder() {
        return controller.previewContext;
    }

    private static CameraCharacteristics camera(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(640, 480), new Size(1280, 720), new Size(1440, 1080)}) {
            map.addOutputSize(android.graphics.ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1440, 1080));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        return characteristics;
    }

    /** The app's camera and processing threads so far (the off state quits them and starts new ones). */
    public final Set<HandlerThread> threads = new LinkedHashSet<>();

    /** Runs what is due on the main, camera and processing threads until all are quiet. */
    public void idle() {
        for (int i = 0; i < 5; i++) {
            if (holder().cameraThread != null) threads.add(holder().cameraThread);
            if (holder().processingThread != null) threads.add(holder().processingThread);
            for (HandlerThread thread : new ArrayList<>(threads)) {
                Looper looper = thread.isAlive() ? thread.getLooper() : null;
                try {
                    if (looper != null) shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // Quit while we waited: let its last task finish.
                    try {
                        thread.join(10_000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The session has no requests in flight: the device calls its onReady. */
    public void sessionReady() {
        idle();
        CameraCaptureSession session = holder().sessionController.getSession();
        for (int i = 0; session == null && i < 100; i++) {
            Thread.yield();
            idle();
            session = holder().sessionController.getSession();
        }
        CameraCaptureSession ready = session;
        holder().cameraHandler.post(() -> holder().sessionController.onReady(ready));
        idle();
    }

    /** Starts the preview in a mode as the camera screen does, up to the first ready session. */
    public Boolean[] start(PreviewMode mode) {
        Boolean[] started = new Boolean[1];
        controller.start(mode, config, ok -> started[0] = ok);
        sessionReady();
        return started;
    }

    /** The device delivers a result of the repeating request. */
    public void result(TotalCaptureResult result) {
        holder().cameraHandler.post(() -> DeviceCaptureSession.repeatingCallback.onCaptureCompleted(
                holder().sessionController.getSession(), DeviceCaptureSession.repeatingRequest, result));
        idle();
    }

    /** The device starts exposing the last single capture the app sent. */
    public void captureStarted() {
        int last = DeviceCaptureSession.captures.size() - 1;
        holder().cameraHandler.post(() -> DeviceCaptureSession.captureCallbacks.get(last).onCaptureStarted(
                holder().sessionController.getSession(), DeviceCaptureSession.captures.get(last), 0L, last));
        idle();
    }

    /** The device writes one image into the reader (its content comes from DeviceImage). */
    public void frame(ImageReader reader) {
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        idle();
    }

    /** The preview view: its surface takes the size the app fixes, as the window system does. */
    static class DeviceSurfaceView extends AutoFitSurfaceView {
        final DeviceHolder deviceHolder = new DeviceHolder();

        DeviceSurfaceView(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {
            return deviceHolder;
        }
    }

    static class DeviceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        @Override
        public void setFixedSize(int width, int height) {
            new Handler(Looper.getMainLooper()).post(() -> emitSurfaceChanged(PixelFormat.RGBA_8888, width, height));
        }
    }

    /** What the camera screen's AR controller is told. */
    class ScreenListener implements AREventListener {
        @Override public void screenshotTaken(Bitmap bitmap) { screenshot = bitmap; }
        @Override public void videoRecordingStarted() { }
        @Override public void videoRecordingFinished() { }
        @Override public void videoRecordingFailed() { }
        @Override public void videoRecordingPrepared() { }
        @Override public void shutdownFinished() { }
        @Override public void initialized() { }
        @Override public void faceVisibilityChanged(boolean visible) { }
        @Override public void imageVisibilityChanged(String gameObjectName, boolean visible) { }
        @Override public void error(String message) { }
        @Override public void effectSwitched(String slot) { }
    }
}
