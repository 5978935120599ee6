/*
 * Runs one still capture on a camera2 session as a state machine. start sends an auto-exposure
 * precapture trigger. onCaptureCompleted then receives each preview result and moves through
 * exposure, optional focus and lock, and stops the repeating preview. onSessionReady sends the
 * still request, and its image arrives in onImageAvailable. All steps share captureState and
 * captureStartTime, so calls must come in this order, and each method ignores calls made in a
 * state it does not expect; on a camera access failure the complete callback and then the image
 * callback receive null.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.FlashState;

import app.camera.capture.CameraSessionHolder;
import app.camera.capture.FocusingCaptureCallback;
import app.camera.capture.PrecaptureCaptureCallback;

import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * start registers the task as the image reader's listener, so each image the reader delivers from
 * then on is copied and handed to the image callback.
 */
public class PhotoCaptureTask implements ImageReader.OnImageAvailableListener {

    /**
     * Current step; it begins at IDLE, and the code here only moves it forward, up to DONE once
     * the still request is sent.
     */
    public CaptureState captureState;
    public CameraSessionHolder previewContext;
    public Callback<byte[]> imageCallback;
    public Callback<Void> completeCallback;
    /**
     * Wall-clock milliseconds at which the precapture frame started; 0 means not started yet, or
     * that the single 10 s timeout has already fired.
     */
    public long captureStartTime;

    public enum CaptureState {
        IDLE, STARTING_PRECAPTURE, WAITING_PRECAPTURE, WAITING_NON_PRECAPTURE, WAITING_FOCUS, FOCUSING, LOCKED, DONE
    }

    public PhotoCaptureTask(CameraSessionHolder previewContext, Callback<byte[]> imageCallback, Callback<Void> completeCallback) {
        this.previewContext = previewContext;
        this.imageCallback = imageCallback;
        this.completeCallback = completeCallback;
        this.captureState = CaptureState.IDLE;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        byte[] bytes;
        // try-with-resources closes the Image before the callback runs, so the bytes must be
        // copied out first; the buffer is not usable after close.
        try (Image image = reader.acquireNextImage()) {
            // Only the first plane is read, and only its remaining bytes are copied into a new
            // array.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        imageCallback.onComplete(bytes);
    }

    /**
     * Falling out of the if/else chain locks the capture; every branch that should keep waiting
     * returns early instead.
     */
    public void onCaptureCompleted(@NonNull TotalCaptureResult result) {
        Integer autoFocusState = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer autoExposureState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (captureState == CaptureState.WAITING_PRECAPTURE || captureState == CaptureState.WAITING_NON_PRECAPTURE) {
            // Timeout check, e.g. started at 5 000 and now 15 001 gives 10 001 > 10 000, so the
            // task stops waiting and locks anyway; resetting to 0 makes the check fire only once.
            if (captureStartTime > 0 && System.currentTimeMillis() - captureStartTime > 10000) {
                captureStartTime = 0;
            } else {
                if (captureState == CaptureState.WAITING_PRECAPTURE) {
                    // A null AE state (none reported) is treated like a finished or started
                    // precapture, so the task does not wait on it forever.
                    if (autoExposureState == null ||
                            autoExposureState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                            autoExposureState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            autoExposureState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = CaptureState.WAITING_NON_PRECAPTURE;
                    }
                    return;
                } else if (captureState == CaptureState.WAITING_NON_PRECAPTURE) {
                    // Precapture is over once AE leaves PRECAPTURE or reports nothing; while it is
                    // still PRECAPTURE the task keeps waiting.
                    if (autoExposureState == null ||
                            autoExposureState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        // Without a metering rectangle an autofocus trigger is sent and the task
                        // waits; with one, this block is skipped and the capture locks straight
                        // away.
                        if (previewContext.previewConfig.getMeteringRectangle() == null) {
                            captureState = CaptureState.WAITING_FOCUS;
                            try {
                                CaptureRequest.Builder builder = previewContext.cameraController.getDevice().createCaptureRequest(
                                        CameraDevice.TEMPLATE_PREVIEW
                                );
                                builder.addTarget(previewContext.surfaceView.getHolder().getSurface());
                                PreviewUtil.applyCaptureSettings(builder, previewContext.previewConfig, true);
                                builder.set(
                                        CaptureRequest.CONTROL_AF_TRIGGER,
                                        CameraMetadata.CONTROL_AF_TRIGGER_START
                                );
                                // One-shot request on the camera handler, with
                                // FocusingCaptureCallback given this task; this method ignores
                                // WAITING_FOCUS, so later preview results do nothing until the
                                // state changes elsewhere.
                                previewContext.sessionController.getSession().capture(
                                        builder.build(),
                                        new FocusingCaptureCallback(this),
                                        previewContext.cameraHandler
                                );
                            } catch (CameraAccessException e) {
                                Timber.e(e);
                                completeCallback.onComplete(null);
                                imageCallback.onComplete(null);
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        } else if (captureState == CaptureState.FOCUSING) {
            // Same single timeout, measured from the same start time; if it already fired during
            // exposure, captureStartTime is 0 and only an AF result can end focusing.
            if (captureStartTime > 0 && System.currentTimeMillis() - captureStartTime > 10000) {
                captureStartTime = 0;
            } else {
                // Inactive, focused-locked and not-focused-locked all end focusing, so an
                // unfocused lock still goes on to capture; the empty branch falls through to lock.
                if (autoFocusState != null && (autoFocusState == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
                        autoFocusState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        autoFocusState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                } else {
                    return;
                }
            }
        } else {
            return;
        }

        // Set before stopping the preview so the next onSessionReady knows locking is done.
        captureState = CaptureState.LOCKED;
        stopRepeatingPreview();
    }

    /**
     * Stopping the repeating request lets the session go idle, and the owning state forwards that
     * ready notice to onSessionReady. On success it returns and waits; if there is no session or
     * stopping fails, both callbacks get null.
     */
    public final void stopRepeatingPreview() {
        if (previewContext.sessionController.getSession() != null) {
            try {
                previewContext.sessionController.getSession().stopRepeating();
                return;
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        } else {
            Timber.e("startCapture failed. Session already closed.");
        }
        completeCallback.onComplete(null);
        imageCallback.onComplete(null);
    }

    public void onSessionReady() {
        // When the locking is successful, we need to trigger the image capture.
        if (captureState == CaptureState.LOCKED) {
            // DONE is set before sending, so a second ready notice cannot send another still
            // request.
            captureState = CaptureState.DONE;
            try {
                CaptureRequest.Builder builder = previewContext.cameraController.getDevice().createCaptureRequest(
                        CameraDevice.TEMPLATE_STILL_CAPTURE
                );
                // The still request targets only the image reader, so the picture reaches
                // onImageAvailable and not the preview surface.
                builder.addTarget(previewContext.imageReader.getSurface());
                PreviewUtil.applyCaptureSettings(builder, previewContext.previewConfig, true);
                // The flash fires for this single frame only when the config's flash state is ON.
                if (previewContext.previewConfig.getFlashState() == FlashState.ON) {
                    builder.set(
                            CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_SINGLE
                    );
                }
                // With a null handler, camera2 invokes PrecaptureCaptureCallback on the calling
                // thread's looper.
                previewContext.sessionController.getSession().capture(
                        builder.build(),
                        new PrecaptureCaptureCallback(this),
                        null
                );
            } catch (CameraAccessException e) {
                Timber.e(e);
                completeCallback.onComplete(null);
                imageCallback.onComplete(null);
            }
        }
    }

    public void start() {
        // Only acts from IDLE, so a task runs once; later calls do nothing and report nothing.
        if (captureState == CaptureState.IDLE) {
            captureState = CaptureState.STARTING_PRECAPTURE;

            // The listener is set before any request is sent, so no still image can arrive without
            // it; copying runs on the processing handler.
            previewContext.imageReader.setOnImageAvailableListener(
                    this,
                    previewContext.processingHandler
            );

            try {
                CaptureRequest.Builder builder = previewContext.cameraController.getDevice().createCaptureRequest(
                        CameraDevice.TEMPLATE_PREVIEW
                );
                builder.addTarget(previewContext.surfaceView.getHolder().getSurface());
                PreviewUtil.applyCaptureSettings(builder, previewContext.previewConfig, true);
                // Asks auto-exposure to run its precapture sequence on this one preview frame.
                builder.set(
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START
                );
                previewContext.sessionController.getSession().capture(
                        builder.build(),
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                                super.onCaptureStarted(session, request, timestamp, frameNumber);
                                // State and timer are set when the camera starts the frame rather
                                // than when it is sent, so results that arrive earlier are ignored
                                // while in STARTING_PRECAPTURE.
                                captureState = CaptureState.WAITING_PRECAPTURE;
                                captureStartTime = System.currentTimeMillis();
                            }
                        },
                        previewContext.cameraHandler
                );
            } catch (CameraAccessException e) {
                Timber.e(e);
                completeCallback.onComplete(null);
                imageCallback.onComplete(null);
            }
        }
    }

}
