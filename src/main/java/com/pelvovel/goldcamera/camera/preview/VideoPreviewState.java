/*
 * Runs the video preview. It builds a capture session from the preview surface and both image
 * readers on the holder, keeps a TEMPLATE_RECORD repeating request on the surface and the YUV
 * reader, and passes each YUV frame to a VideoRecordTask while one exists. Progress is tracked by
 * phase: STARTING until the first session is ready, SHOWING while previewing, SWITCHING while the
 * camera is reopened with the other facing during a recording, and ENDING once stopped. A session
 * is created directly when the preview size already matches the video best size; otherwise it is
 * created after the surface is resized and onSurfaceChanged reports the matching size. The
 * callback field carries the pending result across these asynchronous steps, and in ENDING
 * onSessionReady hands over to the state chosen by holder.mode.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Rational;
import android.util.Size;

import app.camera.capture.CameraSessionHolder;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;

import java.io.File;
import java.util.Arrays;

import timber.log.Timber;

/**
 * 视频预览状态：创建 CameraCaptureSession，并将视频帧交给录制任务
 */
public class VideoPreviewState extends PreviewState implements ImageReader.OnImageAvailableListener {
    /**
     * STARTING and SWITCHING accept a matching surface size to create a session. Only SHOWING
     * accepts config updates, mode changes and recording starts. ENDING makes start report false
     * and stop report true at once.
     */
    public enum Phase {STARTING, SHOWING, SWITCHING, ENDING}

    /**
     * Reused across repeating-request calls; null means it must be built again for the current
     * device.
     */
    public CaptureRequest.Builder requestBuilder;

    /**
     * 录制视频的 Task
     */
    public VideoRecordTask recordTask;

    /**
     * 记录最开始的 Callback
     */
    public Callback<Boolean> callback;

    public Phase phase;

    /**
     * Set by the session-creation callback. The SWITCHING branch of onSessionReady proceeds only
     * once it is true, and it is reset when a switch begins.
     */
    public boolean isSessionReady;

    /**
     * The given callback is kept until the first session is ready or fails, and is then completed.
     */
    public VideoPreviewState(Callback<Boolean> pendingCallback) {
        this.callback = pendingCallback;
        this.phase = Phase.STARTING;
    }

    /**
     * Session creation is driven by onStateSet, so start only reports whether this state can still
     * serve: true unless ENDING. The parameter shadows the callback field, which this method
     * leaves untouched.
     */
    @Override
    public void start(PreviewController controller, final CameraSessionHolder holder, PreviewMode previewMode,
                      PreviewConfig previewConfig, Callback<Boolean> callback) {
        if (phase != Phase.ENDING) {
            callback.onComplete(true);
        } else {
            callback.onComplete(false);
        }

    }

    @Override
    public void updatePreview(PreviewController controller, final CameraSessionHolder holder,
                              final PreviewConfig previewConfig,
                              final Callback<Boolean> updateCallback) {
        // Outside SHOWING nothing changes and the callback gets false.
        boolean updated = false;
        if (phase == Phase.SHOWING) {
            // Only a change of facing needs a new camera; any other config change is applied by
            // re-running the repeating request below.
            if (previewConfig.isFrontFacing() != holder.previewConfig.isFrontFacing()) {
                if (recordTask == null) {
                    // With no recording, the whole preview is torn down through the off state and
                    // video preview is started fresh with the new config.
                    phase = Phase.ENDING;
                    controller.transitionTo(new OffPreviewState(offPreviewStopped -> {
                        controller.start(PreviewMode.VIDEO,
                                previewConfig, updateCallback);
                    }));
                    return;
                } else {
                    // 切换摄像头时，先停止当前的 CameraCaptureSession，然后创建新的cameraDevice重新创建新的 CameraCaptureSession
                    phase = Phase.SWITCHING;
                    callback = updateCallback;
                    // Cleared so that onSessionReady waits for the new session; dropping the
                    // builder makes the next startRepeatingRequest build a request on the new
                    // device.
                    isSessionReady = false;
                    holder.previewConfig = previewConfig;
                    requestBuilder = null;
                    // Runs on the processing handler, the same one that delivers frames to
                    // onImageAvailable, so the recording pauses between frames. The session and
                    // then the camera are closed before the new camera opens.
                    holder.processingHandler.post(() -> {
                        recordTask.pause();
                        holder.sessionController.stopSession(sessionClosed -> {
                            holder.cameraController.close(cameraClosed -> {
                                CameraInfo newCameraInfo = null;
                                // Takes the first camera whose facing matches. If none matches, or
                                // the camera fails to open, the update reports false and the
                                // paused recording is stopped, ignoring its file name.
                                for (CameraInfo cameraInfo : holder.cameraController.getCameraInfoList()) {
                                    if (cameraInfo.isFrontFacing() == previewConfig.isFrontFacing()) {
                                        newCameraInfo = cameraInfo;
                                        break;
                                    }
                                }
                                if (newCameraInfo == null) {
                                    updateCallback.onComplete(false);
                                    recordTask.stop(fileName -> { });
                                    return;
                                }
                                CameraInfo finalNewCameraInfo = newCameraInfo;
                                holder.cameraController.open(newCameraInfo, holder.cameraHandler, cameraDevice -> {
                                    if (cameraDevice == null) {
                                        updateCallback.onComplete(false);
                                        recordTask.stop(fileName -> { });
                                        return;
                                    }
                                    // Resizes the readers and configs for the new camera before
                                    // the session is built from them.
                                    PreviewUtil.populateProperties(holder, finalNewCameraInfo, previewConfig);
                                    CameraConfig altCameraConfig = holder.altCameraConfig;
                                    if (altCameraConfig.getBestSize().equals(holder.previewSize)) {
                                        startCaptureSession(holder);
                                    } else {
                                        // This will trigger CaptureSession creation during onSurfaceChanged
                                        // 预览视图的尺寸与最佳匹配值不一致
                                        holder.surfaceView.post(() -> {
                                            holder.surfaceView.getHolder().setFixedSize(
                                                    altCameraConfig.getBestSize().getWidth(),
                                                    altCameraConfig.getBestSize().getHeight());
                                            // With swapped dimensions the aspect ratio is
                                            // inverted, so a 1920x1080 best size gives 1080/1920.
                                            if (altCameraConfig.isSwappedDimensions()) {
                                                holder.surfaceView.setAspectRatio(new Rational(
                                                        altCameraConfig.getBestSize().getHeight(),
                                                        altCameraConfig.getBestSize().getWidth()));
                                            } else {
                                                holder.surfaceView.setAspectRatio(new Rational(
                                                        altCameraConfig.getBestSize().getWidth(),
                                                        altCameraConfig.getBestSize().getHeight()));
                                            }
                                        });
                                    }
                                });
                            });
                        });
                    });
                    return;
                }
            }
            // Same facing: store the config and reapply it to the running session.
            holder.previewConfig = previewConfig;
            updated = true;
            startRepeatingRequest(holder);
        }
        updateCallback.onComplete(updated);
    }

    @Override
    public void onStateSet(PreviewController controller, CameraSessionHolder holder) {
        super.onStateSet(controller, holder);
        // A new video state normally has no session yet. If one already exists, the state goes
        // straight to SHOWING, reuses it and completes the pending callback.
        if (holder.sessionController.getSession() == null) {
            CameraConfig altCameraConfig = holder.altCameraConfig;
            if (altCameraConfig.getBestSize().equals(holder.previewSize)) {
                startCaptureSession(holder);
            } else {
                // This will trigger CaptureSession creation during onSurfaceChanged
                // 预览视图的尺寸与最佳匹配值不一致
                holder.surfaceView.post(() -> {
                    holder.surfaceView.getHolder().setFixedSize(
                            altCameraConfig.getBestSize().getWidth(),
                            altCameraConfig.getBestSize().getHeight());
                    if (altCameraConfig.isSwappedDimensions()) {
                        holder.surfaceView.setAspectRatio(new Rational(
                                altCameraConfig.getBestSize().getHeight(),
                                altCameraConfig.getBestSize().getWidth()));
                    } else {
                        holder.surfaceView.setAspectRatio(new Rational(
                                altCameraConfig.getBestSize().getWidth(),
                                altCameraConfig.getBestSize().getHeight()));
                    }
                });
            }
        } else {
            phase = Phase.SHOWING;
            startRepeatingRequest(holder);
            if (callback != null) {
                callback.onComplete(true);
                callback = null;
            }
        }
    }

    @Override
    public void onSurfaceChanged(PreviewController controller, CameraSessionHolder holder, Size surfaceSize) {
        super.onSurfaceChanged(controller, holder, surfaceSize);
        // Sizes other than the video best size are ignored, so the session is created only once
        // the surface has been resized to match.
        if (phase == Phase.STARTING || phase == Phase.SWITCHING) {
            if (surfaceSize.equals(holder.altCameraConfig.getBestSize())) {
                startCaptureSession(holder);
            }
        }
    }

    @Override
    public void onSessionReady(PreviewController controller, CameraSessionHolder holder, CameraCaptureSession session) {
        super.onSessionReady(controller, holder, session);
        // For the first session; unlike the SWITCHING branch, this one does not check
        // isSessionReady.
        if (phase == Phase.STARTING) {
            startRepeatingRequest(holder);
            if (phase == Phase.SWITCHING) {
                recordTask.resume();
                holder.secondImageReader.setOnImageAvailableListener(VideoPreviewState.this,
                        holder.processingHandler);
            }
            phase = Phase.SHOWING;
            if (callback != null) {
                callback.onComplete(true);
                callback = null;
            }
        } else if (phase == Phase.SWITCHING && isSessionReady) {
            // After a camera switch, the new request starts and the paused recording resumes. The
            // frame listener is set again on the holder's current YUV reader, which
            // populateProperties may have replaced.
            startRepeatingRequest(holder);
            recordTask.resume();
            holder.secondImageReader.setOnImageAvailableListener(VideoPreviewState.this,
                    holder.processingHandler);
            phase = Phase.SHOWING;
            if (callback != null) {
                callback.onComplete(true);
                callback = null;
            }
        } else if (phase == Phase.ENDING) {
            PreviewState newState;
            // holder.mode, set by stop or changePreviewMode, picks the next state. The pending
            // callback moves to that state, or for OFF is completed after the off state finishes.
            if (holder.mode == PreviewMode.OFF) {
                newState = new OffPreviewState(stopped -> {
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                });
            } else if (holder.mode == PreviewMode.PHOTO) {
                try {
                    // Before leaving for photo mode, flash is set off and AE to plain ON on the
                    // old record request, which is resubmitted so a torch lit for video flash ON
                    // goes out.
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    holder.sessionController.getSession().setRepeatingRequest(requestBuilder.build(), null, holder.cameraHandler);
                } catch (CameraAccessException  | IllegalStateException e) {
                    Timber.e(e);
                }
                newState = new PhotoPreviewState(callback);
            } else if (holder.mode == PreviewMode.AR) {
                newState = new ARPreviewState(callback);
            } else {
                // Any other mode, such as VIDEO, leaves this state in place.
                return;
            }
            controller.transitionTo(newState);
        }
    }

    /**
     * Only SHOWING accepts a change. holder.mode is written first because stopPreview and the
     * ENDING branch of onSessionReady read it to pick the next state. Requesting VIDEO again just
     * reports true.
     */
    @Override
    public void changePreviewMode(PreviewController controller, CameraSessionHolder holder,
                                  PreviewMode mode, Callback<Boolean> modeChanged) {
        boolean changed = false;

        if (phase == Phase.SHOWING) {
            changed = true;
            holder.mode = mode;
            if (mode != PreviewMode.VIDEO) {
                // leaving video mode: if there is a running task, stop recording and wait for PreviewState transition
                phase = Phase.ENDING;
                // A running recording is stopped first, and the preview only after the task
                // reports its file. A task that is already stopping is not stopped again.
                if (recordTask != null && !recordTask.isStopping()) {
                    recordTask.stop(fileName -> {
                        stopPreview(controller, holder, modeChanged);
                        recordTask = null;
                    });
                } else {
                    stopPreview(controller, holder, modeChanged);
                }
                return;
            }
        }
        modeChanged.onComplete(changed);
    }

    @Override
    public void stop(PreviewController controller, final CameraSessionHolder holder, final Callback<Boolean> stopped) {
        // Once ENDING, stop reports true at once. Otherwise the mode becomes OFF, so the preview
        // ends in the off state.
        if (phase != Phase.ENDING) {
            holder.mode = PreviewMode.OFF;
            phase = Phase.ENDING;
            if (recordTask != null && !recordTask.isStopping()) {
                recordTask.stop(fileName -> {
                    stopPreview(controller, holder, stopped);
                    recordTask = null;
                });
            } else {
                stopPreview(controller, holder, stopped);
            }
        } else {
            stopped.onComplete(true);
        }
    }

    @Override
    public void startRecording(PreviewController controller, CameraSessionHolder holder, File videoFile,
                               File overlayFile, ScreenOrientation screenOrientation,
                               Callback<Boolean> isSuccessStart) {
        // One recording at a time, and only while SHOWING. The task clears recordTask itself when
        // it finishes.
        if (phase != Phase.SHOWING || recordTask != null) {
            isSuccessStart.onComplete(false);
            return;
        }
        recordTask = new VideoRecordTask(holder, videoFile, overlayFile, screenOrientation,
                isSuccessStart, filePath -> recordTask = null);
        recordTask.start();
    }

    @Override
    public void stopRecording(PreviewController controller, CameraSessionHolder holder, Callback<Long> onVideoStop) {
        // With nothing running, or a task already stopping, 0 is reported at once.
        if (recordTask == null || recordTask.isStopping()) {
            onVideoStop.onComplete(0L);
            return;
        }
        recordTask.stop(onVideoStop);
    }

    /**
     * 开启重复请求
     */
    public final void startRepeatingRequest(CameraSessionHolder holder) {
        // Builds the record request on first use, targeting the preview surface and the YUV reader
        // but not the JPEG reader, then submits it as the session's repeating request. Camera
        // errors are only logged, so callers get no failure signal.
        try {
            if (requestBuilder == null) {
                // TEMPLATE_RECORD: Creates a request suitable for video recording. 录制
                requestBuilder = holder.cameraController.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                // 预览显示
                requestBuilder.addTarget(holder.surfaceView.getHolder().getSurface());
                // 图片数据目标 Surface
                requestBuilder.addTarget(holder.secondImageReader.getSurface());
                // targetFpsRange 表示 1 秒中有多少次帧的输出
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, holder.altCameraConfig.getBestFpsRange());
                // Registered with the processing handler, so frames arrive on that thread.
                holder.secondImageReader.setOnImageAvailableListener(VideoPreviewState.this,
                        holder.processingHandler);
            }
            // Settings are reapplied on every call so an updated previewConfig takes effect;
            // isPhoto is always false here.
            PreviewUtil.applyCaptureSettings(requestBuilder, holder.previewConfig, false);
            holder.sessionController.getSession().setRepeatingRequest(requestBuilder.build(), null, holder.cameraHandler);
        } catch (CameraAccessException  | IllegalStateException e) {
            Timber.e(e);
        }
    }

    /**
     * 停止预览
     *
     * @param previewStopped 预览停止回调
     */
    public final void stopPreview(PreviewController controller, CameraSessionHolder holder, final Callback<Boolean> previewStopped) {
        // With a session, repeating stops and previewStopped is held in callback for the ENDING
        // branch of onSessionReady. Without one, the off state runs and then either finishes the
        // stop or restarts preview in holder.mode.
        if (holder.sessionController.getSession() != null) {
            try {
                this.callback = previewStopped;
                holder.sessionController.getSession().stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                Timber.e(e);
                // Cleared on failure so previewStopped is not completed twice. The session can't be
                // stopped (e.g. the camera is gone), so the off state tears it and the camera down.
                this.callback = null;
                controller.transitionTo(new OffPreviewState(offPreviewStopped -> previewStopped.onComplete(false)));
            }
        } else {
            controller.transitionTo(new OffPreviewState(offPreviewStopped -> {
                if (holder.mode == PreviewMode.OFF) {
                    if (previewStopped != null) {
                        previewStopped.onComplete(true);
                    }
                } else {
                    controller.start(holder.mode, holder.previewConfig,
                            previewStopped);
                }
            }));
        }
    }

    /**
     * 创建 session
     *
     * @param holder 数据容器
     */
    public final void startCaptureSession(CameraSessionHolder holder) {
        // Create session configuration
        holder.sessionController.startSession(holder.cameraController.getDevice(),
                Arrays.asList(holder.surfaceView.getHolder().getSurface(),
                        holder.imageReader.getSurface(),
                        holder.secondImageReader.getSurface()),
                holder.cameraHandler,
                session -> {
                    // Only marks readiness. The repeating request starts from onSessionReady, and
                    // a failed session completes the pending callback once with false; during a
                    // switch the paused recording is stopped, as when the camera fails to open.
                    if (session != null) {
                            isSessionReady = true;
                    } else {
                        if (callback != null) {
                            callback.onComplete(false);
                            callback = null;
                        }
                        if (phase == Phase.SWITCHING && recordTask != null) {
                            recordTask.stop(fileName -> { });
                        }
                    }
                });
    }

    @Override
    public void capturePhoto(PreviewController controller, CameraSessionHolder holder, Callback<byte[]> onImageAvailable) {
        // 视频预览状态下不支持拍照
        onImageAvailable.onComplete(null);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops older queued frames and can return null. Try-with-resources
        // closes the frame once recordTask returns, so the task must not keep the Image beyond
        // that call.
        try (Image frame = reader.acquireLatestImage()) {
            if (recordTask != null && frame != null) {
                recordTask.onImageAvailable(frame);
            }
        }
    }
}
