package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Size;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraController;
import com.pelvovel.goldcamera.camera.session.SessionController;

import app.camera.capture.CameraSessionHolder;

import java.io.File;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

/**
 * Front end of the preview. Every public call and every surface and session event is forwarded to
 * currentState, so behaviour depends on which state is set.
 */
public class PreviewController implements SurfaceHolder.Callback, SessionController.SessionReadyListener {

    public CameraSessionHolder previewContext;
    public PreviewState currentState;

    /**
     * These camera info getters return neutral values (null, empty, 0, false) until cameraConfig
     * is set.
     */
    public Rect getActiveArraySize() {
        if (previewContext.cameraConfig != null) {
            return previewContext.cameraConfig.getCameraInfo().getActiveArraySize();
        }
        return null;
    }

    public SparseArray<String> getEffects() {
        if (previewContext.cameraConfig != null) {
            return previewContext.cameraConfig.getCameraInfo().getEffects();
        }
        return new SparseArray<>();
    }

    public float getMaxZoom() {
        if (previewContext.cameraConfig != null) {
            return previewContext.cameraConfig.getCameraInfo().getMaxZoom();
        }
        return 0;
    }

    public SparseArray<String> getModes() {
        if (previewContext.cameraConfig != null) {
            return previewContext.cameraConfig.getCameraInfo().getModes();
        }
        return new SparseArray<>();
    }

    public boolean isFlashAvailable() {
        if (previewContext.cameraConfig != null) {
            return previewContext.cameraConfig.getCameraInfo().isFlashAvailable();
        }
        return false;
    }

    public boolean isFocusEnabled() {
        if (previewContext.cameraConfig != null) {
            return previewContext.cameraConfig.getCameraInfo().isFocusEnabled();
        }
        return false;
    }

    public PreviewMode getPreviewMode() {
        return previewContext.mode;
    }

    public PreviewConfig getPreviewConfig() {
        return previewContext.previewConfig;
    }

    public PreviewController(Activity activity, PreviewConfig previewConfig, AutoFitSurfaceView previewView, DeepAR deepAR, AREventListener arEventListener) {
        this.previewContext = new CameraSessionHolder(
                previewView,
                new CameraController(activity),
                new SessionController(this),
                deepAR,
                arEventListener
        );
        // Starts in the off state with a callback that ignores its result.
        this.currentState = new OffPreviewState(result -> {
        });
        this.previewContext.previewConfig = previewConfig;
        previewView.getHolder().addCallback(this);
        this.previewContext.startThreads();
        // Runs on the processing thread rather than the caller's. Loads FFmpeg, then starts and
        // stops a rotate filter and a 1080x1440 recorder once; any failure here is ignored, and
        // the filter is released either way.
        previewContext.processingHandler.post(() -> {
            // Loads and registers the FFmpeg module.
            Loader.load(ffmpeg.class);
            try (FFmpegFrameFilter filter = new FFmpegFrameFilter("rotate=90", 1080, 1440)) {
                filter.start();
                FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(new File(activity.getCacheDir(), "test.mp4"), 1080, 1440, 1);
                recorder.start();
                filter.stop();
                recorder.stop();
            } catch (FrameRecorder.Exception | FrameFilter.Exception e) {
            }
        });
    }

    /**
     * Transitions the state for state-specific operation processing.
     *
     * @param state individual states that basically represents the camera states.
     */
    public void transitionTo(PreviewState state) {
        Timber.d(
                "Preview state from %s to %s",
                currentState.getClass().getSimpleName(),
                state.getClass().getSimpleName()
        );
        // currentState is set before onStateSet, so calls made from inside onStateSet reach the
        // new state. The old state gets no notice.
        currentState = state;
        currentState.onStateSet(this, previewContext);
    }

    /**
     * Captures a photo shot in {@link PhotoPreviewState}; the captured result is passed to
     * the given callback.
     */
    public void capturePhoto(Callback<byte[]> imageCallback) {
        currentState.capturePhoto(this, previewContext, imageCallback);
    }

    /**
     * Changes the current preview mode to the specified one.
     *
     * @param mode the mode to be changed
     * @param callback the callback for when the preview mode is changed with the result
     */
    public void changePreviewMode(PreviewMode mode, Callback<Boolean> callback) {
        currentState.changePreviewMode(this, previewContext, mode, callback);
    }

    /**
     * Applies the given configuration and changes the current preview mode to the specified one.
     */
    public void changePreviewMode(PreviewMode mode, PreviewConfig previewConfig, Callback<Boolean> callback) {
        // The config is stored even if the current state rejects the mode change.
        previewContext.previewConfig = previewConfig;
        currentState.changePreviewMode(this, previewContext, mode, callback);
    }

    /**
     * Changes the camera configuration for the preview.
     */
    public void updatePreview(PreviewConfig previewConfig, Callback<Boolean> callback) {
        currentState.updatePreview(this, previewContext, previewConfig, callback);
    }

    /**
     * Starts the camera preview.
     */
    public void start(PreviewMode mode, PreviewConfig previewConfig, Callback<Boolean> callback) {
        currentState.start(this, previewContext, mode, previewConfig, callback);
    }

    /**
     * Stops the camera preview.
     */
    public void stop(Callback<Boolean> callback) {
        currentState.stop(this, previewContext, callback);
    }

    /**
     * Starts the video recording.
     *
     * @param outputFile the output file for the video recording
     * @param rotation the screen orientation of the recording
     */
    public void startRecording(File outputFile, File watermarkFile, ScreenOrientation rotation, Callback<Boolean> callback) {
        currentState.startRecording(this, previewContext, outputFile, watermarkFile, rotation, callback);
    }

    /**
     * Stops the video recording
     */
    public void stopRecording(Callback<Long> callback) {
        currentState.stopRecording(this, previewContext, callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Nothing.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stored before forwarding, because PhotoPreviewState compares it with the camera's best
        // size.
        previewContext.previewSize = new Size(width, height);
        currentState.onSurfaceChanged(this, previewContext, previewContext.previewSize);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A 0x0 size won't equal a real best size, so a later onStateSet resizes and waits for
        // surfaceChanged instead of opening a session.
        previewContext.previewSize = new Size(0, 0);
    }

    @Override
    public void onReady(@NonNull CameraCaptureSession session) {
        // Fires after session creation and after every stopRepeating; the current state decides
        // what each one means.
        currentState.onSessionReady(this, previewContext, session);
    }

}
