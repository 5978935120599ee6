/*
 * Drives the camera in photo mode through three phases: STARTING until the capture session is
 * ready, SHOWING while the repeating preview runs and photos can be taken, and ENDING while the
 * session stops before another state takes over. Session setup waits for the preview surface to
 * reach the camera's best size, either at once in onStateSet or later in onSurfaceChanged.
 * pendingCallback carries a caller's result across the asynchronous session start or stop and is
 * answered or passed on from onSessionReady. A PhotoCaptureTask in progress gets every preview
 * result and, while SHOWING, the session-ready notice.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.FlashState;

import app.camera.capture.CameraSessionHolder;
import app.camera.capture.PreviewStartCallback;

import java.io.File;
import java.util.Arrays;

import timber.log.Timber;

public class PhotoPreviewState extends PreviewState {

    public enum PreviewPhase {
        STARTING, SHOWING, ENDING
    }

    /**
     * Selects how every request and session notice is handled; it moves STARTING to SHOWING to
     * ENDING, and onStateSet may go straight to SHOWING.
     */
    public PreviewPhase phase;
    /**
     * Result owed to a caller: true when the session becomes ready, false if session start yields
     * no session, or handed to the next state when ending.
     */
    public Callback<Boolean> pendingCallback;
    /**
     * Built once and reused, so later calls only reapply settings to the same preview-surface
     * request.
     */
    public CaptureRequest.Builder requestBuilder;
    /**
     * Non-null only while a photo capture runs; the task's completion callback clears it.
     */
    public PhotoCaptureTask captureTask;

    /**
     * Opens a session on the preview surface and both image readers; success arrives through
     * onSessionReady, and the lambda only reports a null session as false, leaving pendingCallback
     * set.
     */
    public final void createCaptureSession(CameraSessionHolder previewContext) {
        previewContext.sessionController.startSession(
                previewContext.cameraController.getDevice(),
                Arrays.asList(
                        previewContext.surfaceView.getHolder().getSurface(),
                        previewContext.imageReader.getSurface(),
                        previewContext.secondImageReader.getSurface()
                ),
                previewContext.cameraHandler,
                session -> {
                    if (session == null && pendingCallback != null) {
                        pendingCallback.onComplete(false);
                    }
                }
        );
    }

    /**
     * With a session, the callback is saved and the repeating request stopped; the hand-over then
     * happens in onSessionReady's ENDING branch. Without one, the next state is chosen at once;
     * PHOTO has no branch, so it is only called with another mode.
     */
    public final void switchToMode(PreviewController previewController, CameraSessionHolder previewContext,
                              Callback<Boolean> callback) {
        try {
            if (previewContext.sessionController.getSession() != null) {
                pendingCallback = callback;
                previewContext.sessionController.getSession().stopRepeating();
            } else {
                PreviewMode mode = previewContext.mode;
                if (mode == PreviewMode.OFF) {
                    previewController.transitionTo(new OffPreviewState(result -> {
                        if (callback != null) {
                            callback.onComplete(true);
                        }
                    }));
                } else if (mode == PreviewMode.VIDEO) {
                    // Video starts with the flash off; the config is rebuilt from the current one
                    // with only that field changed.
                    previewContext.previewConfig = new PreviewConfig.Builder(previewContext.previewConfig)
                            .setFlashState(FlashState.OFF)
                            .build();
                    previewController.transitionTo(new VideoPreviewState(callback));
                } else if (mode == PreviewMode.AR) {
                    previewController.transitionTo(new ARPreviewState(callback));
                }
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Timber.e(e);
            pendingCallback = null;
            // The session can't be stopped (e.g. the camera is gone), so the off state tears it and
            // the camera down; a later start or stop then works, and the caller still gets false.
            previewController.transitionTo(new OffPreviewState(result -> callback.onComplete(false)));
        }
    }

    public final void startRepeatingPreview(CameraSessionHolder previewContext) {
        try {
            // Created on first use; the preview surface is added as target only then.
            if (requestBuilder == null) {
                requestBuilder = previewContext.cameraController.getDevice().createCaptureRequest(
                        CameraDevice.TEMPLATE_PREVIEW
                );
                requestBuilder.addTarget(previewContext.surfaceView.getHolder().getSurface());
            }
            // Settings are reapplied on every call, so a changed previewConfig takes effect when
            // the repeating request is replaced.
            PreviewUtil.applyCaptureSettings(requestBuilder, previewContext.previewConfig, true);
            previewContext.sessionController.getSession().setRepeatingRequest(
                    requestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                       @NonNull CaptureRequest request,
                                                       @NonNull TotalCaptureResult result) {
                            super.onCaptureCompleted(session, request, result);
                            // The field is read once so the null check and the call use the same
                            // task even if completion clears the field in between.
                            PhotoCaptureTask task = captureTask;
                            if (task != null) {
                                task.onCaptureCompleted(result);
                            }
                        }
                    },
                    previewContext.cameraHandler
            );
        } catch (CameraAccessException | IllegalStateException e) {
            // Failures are only logged; no caller is told.
            Timber.e(e);
        }
    }

    public PhotoPreviewState(Callback<Boolean> pendingCallback) {
        this.pendingCallback = pendingCallback;
        // Starts in STARTING; the callback is answered once the session is ready.
        this.phase = PreviewPhase.STARTING;
    }

    @Override
    public void capturePhoto(PreviewController previewController, CameraSessionHolder previewContext,
                             Callback<byte[]> callback) {
        // Photos are taken only while showing; in any other phase the callback gets null at once.
        if (this.phase == PreviewPhase.SHOWING) {
            captureTask = new PhotoCaptureTask(
                    previewContext,
                    callback,
                    result -> {
                        // Completion drops the task and restarts the repeating preview that the
                        // task stopped in order to lock.
                        captureTask = null;
                        startRepeatingPreview(previewContext);
                    }
            );
            captureTask.start();
        } else {
            callback.onComplete(null);
        }
    }

    @Override
    public void changePreviewMode(
            PreviewController previewController,
            CameraSessionHolder previewContext,
            PreviewMode mode,
            Callback<Boolean> callback
    ) {
        // Staying in PHOTO while showing reports true; another mode while showing, or OFF in any
        // other phase, starts ending; all else reports false, e.g. VIDEO during STARTING.
        boolean result = false;
        if (this.phase == PreviewPhase.SHOWING) {
            // The mode is stored first because switchToMode and onSessionReady read the target
            // from previewContext.
            previewContext.mode = mode;
            if (mode != PreviewMode.PHOTO) {
                this.phase = PreviewPhase.ENDING;
                switchToMode(previewController, previewContext, callback);
                return;
            }
            result = true;
        } else if (mode == PreviewMode.OFF) {
            previewContext.mode = mode;
            this.phase = PreviewPhase.ENDING;
            switchToMode(previewController, previewContext, callback);
            return;
        }
        callback.onComplete(result);
    }

    @Override
    public void onSessionReady(PreviewController previewController, CameraSessionHolder previewContext, CameraCaptureSession session) {
        super.onSessionReady(previewController, previewContext, session);
        // First ready notice after session creation: start the preview and answer the caller once,
        // then clear it so it is not answered twice.
        if (this.phase == PreviewPhase.STARTING) {
            this.phase = PreviewPhase.SHOWING;
            startRepeatingPreview(previewContext);
            if (pendingCallback != null) {
                pendingCallback.onComplete(true);
                pendingCallback = null;
            }
        } else if (this.phase == PreviewPhase.ENDING) {
            // The session went idle after switchToMode stopped the repeating request; hand over to
            // the state for the stored mode together with the pending callback.
            PreviewMode mode = previewContext.mode;
            if (mode == PreviewMode.OFF) {
                previewController.transitionTo(new OffPreviewState(result -> {
                    if (pendingCallback != null) {
                        pendingCallback.onComplete(true);
                    }
                }));
            } else if (mode == PreviewMode.VIDEO) {
                previewContext.previewConfig = new PreviewConfig.Builder(previewContext.previewConfig)
                        .setFlashState(FlashState.OFF)
                        .build();
                previewController.transitionTo(new VideoPreviewState(pendingCallback));
            } else if (mode == PreviewMode.AR) {
                previewController.transitionTo(new ARPreviewState(pendingCallback));
            }
        } else {
            // While showing, a ready notice goes to the capture task, which only acts once it has
            // locked.
            if (captureTask != null) {
                captureTask.onSessionReady();
            }
        }
    }

    @Override
    public void onStateSet(PreviewController previewController, CameraSessionHolder previewContext) {
        super.onStateSet(previewController, previewContext);
        // Without a session, one is opened now if the surface already has the best size; otherwise
        // the surface is resized and onSurfaceChanged opens the session when that size arrives.
        if (previewContext.sessionController.getSession() == null) {
            CameraConfig cameraConfig = previewContext.altCameraConfig;
            if (cameraConfig.getBestSize().equals(previewContext.previewSize)) {
                createCaptureSession(previewContext);
            } else {
                // The resize is posted to the view's message queue so it runs on the view's
                // thread.
                previewContext.surfaceView.post(() -> {
                    previewContext.surfaceView.getHolder().setFixedSize(
                            cameraConfig.getBestSize().getWidth(),
                            cameraConfig.getBestSize().getHeight()
                    );

                    // Swapped dimensions give a height-over-width ratio, e.g. a best size of
                    // 1440x1080 gives 1080/1440.
                    if (cameraConfig.isSwappedDimensions()) {
                        previewContext.surfaceView.setAspectRatio(
                                new Rational(
                                        cameraConfig.getBestSize().getHeight(),
                                        cameraConfig.getBestSize().getWidth()
                                )
                        );
                    } else {
                        previewContext.surfaceView.setAspectRatio(
                                new Rational(
                                        cameraConfig.getBestSize().getWidth(),
                                        cameraConfig.getBestSize().getHeight()
                                )
                        );
                    }
                });
            }
        } else {
            // A session already exists, so setup is skipped and the preview shown at once.
            this.phase = PreviewPhase.SHOWING;
            startRepeatingPreview(previewContext);
            if (pendingCallback != null) {
                pendingCallback.onComplete(true);
                pendingCallback = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(PreviewController previewController, CameraSessionHolder previewContext, Size size) {
        super.onSurfaceChanged(previewController, previewContext, size);
        // Acts only during start-up and only when the surface reports the best size; other sizes
        // are ignored.
        if (this.phase == PreviewPhase.STARTING) {
            if (size.equals(previewContext.altCameraConfig.getBestSize())) {
                createCaptureSession(previewContext);
            }
        }
    }

    @Override
    public void start(PreviewController previewController, CameraSessionHolder previewContext, PreviewMode mode,
                      PreviewConfig config, Callback<Boolean> callback) {
        // Already started: reports true unless ending; the mode and config arguments are not used.
        callback.onComplete(this.phase != PreviewPhase.ENDING);
    }

    @Override
    public void updatePreview(
            PreviewController previewController,
            CameraSessionHolder previewContext,
            PreviewConfig previewConfig,
            Callback<Boolean> callback
    ) {
        boolean result = false;
        // Only a showing preview can be updated; other phases report false.
        if (this.phase == PreviewPhase.SHOWING) {
            // A facing change is not applied here: this state ends and an OffPreviewState receives
            // the new config and callback through a PreviewStartCallback.
            if (previewConfig.isFrontFacing() != previewContext.previewConfig.isFrontFacing()) {
                this.phase = PreviewPhase.ENDING;
                previewController.transitionTo(new OffPreviewState(new PreviewStartCallback(
                        previewController,
                        previewConfig,
                        callback
                )));
                return;
            } else {
                // Same facing: store the new config and replace the repeating request with it.
                previewContext.previewConfig = previewConfig;
                startRepeatingPreview(previewContext);
                result = true;
            }
        }
        callback.onComplete(result);
    }

    @Override
    public void stop(PreviewController previewController, CameraSessionHolder previewContext, Callback<Boolean> callback) {
        // Stopping is a change to OFF; while already ending it reports true at once.
        if (this.phase != PreviewPhase.ENDING) {
            changePreviewMode(previewController, previewContext, PreviewMode.OFF, callback);
        } else {
            callback.onComplete(true);
        }
    }

    @Override
    public void startRecording(
            PreviewController previewController,
            CameraSessionHolder previewContext,
            File videoFile,
            File overlayFile,
            ScreenOrientation screenOrientation,
            Callback<Boolean> callback
    ) {
        // Recording is not done in photo mode, so this always reports false.
        callback.onComplete(false);
    }

    @Override
    public void stopRecording(PreviewController previewController, CameraSessionHolder previewContext, Callback<Long> callback) {
        // Nothing was recorded here, so the reported value is 0.
        callback.onComplete(0L);
    }

}
