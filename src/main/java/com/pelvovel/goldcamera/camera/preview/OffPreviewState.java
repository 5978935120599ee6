/*
 * Idle and teardown state of the preview state machine. On entry it closes whatever session and
 * camera device remain, releases holder resources, and then answers the pending callback from the
 * state that left. From here start opens the camera for the requested facing and hands over to the
 * photo, video or AR state, which takes over answering the caller. Capture, recording and mode
 * changes fail here, while updatePreview only stores the config for the next start.
 */
package com.pelvovel.goldcamera.camera.preview;

import androidx.annotation.NonNull;

import app.camera.capture.CameraSessionHolder;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraInfo;

import java.io.File;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OffPreviewState extends PreviewState {
    
    // Makes start one-shot per instance; a second call reports false without reopening.
    public boolean started;
    // Answered once, after the entry cleanup, then cleared.
    public Callback<Boolean> pendingCallback;
    
    public OffPreviewState(Callback<Boolean> pendingCallback) {
        this.pendingCallback = pendingCallback;
    }
    
    @Override
    public void onStateSet(@NonNull PreviewController controller, @NonNull CameraSessionHolder h) {
        super.onStateSet(controller, h);
        
        // we are in this state to wind down and cleanup
        stop(controller, h, success -> {
            // Null is allowed when no earlier state is waiting.
            if (pendingCallback != null) {
                pendingCallback.onComplete(success);
                
                pendingCallback = null;
            }
        });
    }
    
    @Override
    public void start(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull PreviewMode previewMode,
        @NonNull PreviewConfig config,
        @NonNull Callback<Boolean> readyCallback) {
    
        // Threads start before the camera is opened on the holder's camera handler.
        if (!started) {
            started = true;
            
            // start threads before opening camera
            h.startThreads();
        
            // get camera info
            CameraInfo cameraInfo = null;
            // The first camera whose facing matches the config is used; with none, the call falls
            // through and reports false.
            for (CameraInfo ci : h.cameraController.getCameraInfoList()) {
                if (ci.isFrontFacing() == config.isFrontFacing()) {
                    cameraInfo = ci;
                    break;
                }
            }
            if (cameraInfo != null) {
                CameraInfo finalCameraInfo = cameraInfo;
                h.cameraController.open(cameraInfo, h.cameraHandler, device -> {
                    // Mode and properties are set only after the device opens, and the next state
                    // takes readyCallback, so answering the caller passes to that state.
                    if (device != null) {
                        // set current mode
                        h.mode = previewMode;
                        
                        // populate properties to session holder
                        PreviewUtil.populateProperties(h, finalCameraInfo, config);
                        
                        // switch to sub state
                        PreviewState nextState = null;
                        if (h.mode == PreviewMode.PHOTO) nextState = new PhotoPreviewState(readyCallback);
                        else if (h.mode == PreviewMode.VIDEO) nextState = new VideoPreviewState(readyCallback);
                        if (h.mode == PreviewMode.AR) nextState = new ARPreviewState(readyCallback);
                        
                        if (nextState != null) controller.transitionTo(nextState);
                    }
                    else readyCallback.onComplete(false);
                });
                // The open answers asynchronously, so the failure report below is skipped.
                return;
            }
        }
        
        readyCallback.onComplete(false);
    }
    
    @Override
    public void stop(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull Callback<Boolean> readyCallback) {
        
        // Tears down in order, session then device then holder resources, each step inside the
        // previous one's callback; every path reports true.
        if (h.sessionController.getSession() != null) {
            h.sessionController.stopSession(s -> {
                if (h.cameraController.getDevice() != null) {
                    h.cameraController.close(d -> {
                        // set state to off
                        h.releaseResources();
                        readyCallback.onComplete(true);
                    });
                }
                else {
                    h.releaseResources();
                    readyCallback.onComplete(true);
                }
            });
        }
        else if (h.cameraController.getDevice() != null) {
            h.cameraController.close(d -> {
                // set state to off
                h.releaseResources();
                readyCallback.onComplete(true);
            });
        }
        else {
            h.releaseResources();
            readyCallback.onComplete(true);
        }
    }
    
    @Override
    public void updatePreview(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull PreviewConfig previewConfig,
        @NonNull Callback<Boolean> readyCallback) {
    
        // store config to apply next session start
        h.previewConfig = previewConfig;
        
        readyCallback.onComplete(true);
    }
    
    @Override
    public void changePreviewMode(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull PreviewMode previewMode,
        @NonNull Callback<Boolean> readyCallback) {
        
        // changing mode requires that a session is running, so it will fail in this state
        readyCallback.onComplete(false);
    }
    
    @Override
    public void capturePhoto(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull Callback<byte[]> callback) {
        
        // Without a session there is no frame to capture, so the result is null.
        callback.onComplete(null);
    }
    
    @Override
    public void startRecording(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull File videoFile,
        @NonNull File overlayFile,
        @NonNull ScreenOrientation screenOrientation,
        @NonNull Callback<Boolean> callback) {
        
        callback.onComplete(false);
    }
    
    @Override
    public void stopRecording(@NonNull PreviewController controller, @NonNull CameraSessionHolder h, @NonNull Callback<Long> callback) {
        // No recording exists in this state, so the duration is 0.
        callback.onComplete(0L);
    }
}
