/*
 * Defines the base of the camera preview state pattern. Each state receives the PreviewController
 * and a shared CameraSessionHolder for every operation: start, config update, mode change, stop,
 * recording and photo capture. Every operation reports its outcome through a Callback instead of a
 * return value, so a state can finish a request later, after asynchronous camera work. onStateSet,
 * onSurfaceChanged and onSessionReady are event hooks with empty defaults, so a subclass overrides
 * only the events its lifecycle reacts to and can move on by calling transitionTo on the
 * controller.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraCaptureSession;
import android.util.Size;

import app.camera.capture.CameraSessionHolder;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;

/**
 * 预览状态的基类，包含方法接口和默认实现。
 */
public abstract class PreviewState {

    /**
     * 该状态被激活时调用（上一个状态调用了 {@link PreviewController#transitionTo(PreviewState)} 时）。
     */
    public void onStateSet(PreviewController controller, CameraSessionHolder holder) {
    }

    /**
     * 启动相机预览
     *
     * @param sessionCreated 启动完成后回调
     */
    public abstract void start(PreviewController controller, CameraSessionHolder holder,
                               PreviewMode previewMode, PreviewConfig previewConfig,
                               Callback<Boolean> sessionCreated);

    /**
     * 更新预览状态
     */
    public abstract void updatePreview(PreviewController controller, CameraSessionHolder holder,
                                       PreviewConfig previewConfig,
                                       Callback<Boolean> updateCallback);

    /**
     * 改变预览模式
     */
    public abstract void changePreviewMode(PreviewController controller,
                                           CameraSessionHolder holder, PreviewMode previewMode,
                                           Callback<Boolean> modeChanged);

    /**
     * 停止预览
     */
    public abstract void stop(PreviewController controller, CameraSessionHolder holder,
                              Callback<Boolean> stopped);

    /**
     * 通过 {@param surfaceSize} 来判断是否创建 CaptureSession
     */
    public void onSurfaceChanged(PreviewController controller, CameraSessionHolder holder, Size surfaceSize) {
    }

    /**
     * Hook for when a capture session is reported ready. The default does nothing; subclasses use
     * it to start their repeating request or to hand over to the next state.
     */
    public void onSessionReady(PreviewController controller, CameraSessionHolder holder, CameraCaptureSession session) {
    }

    /**
     * 启动视频录制功能
     */
    public abstract void startRecording(PreviewController controller, CameraSessionHolder holder,
                                        File videoFile, File overlayFile,
                                        ScreenOrientation screenOrientation,
                                        Callback<Boolean> isSuccessStart);

    /**
     * 停止录制
     */
    public abstract void stopRecording(PreviewController controller, CameraSessionHolder holder,
                                       Callback<Long> onVideoStop);

    /**
     * 拍照请求
     */
    public abstract void capturePhoto(PreviewController controller, CameraSessionHolder holder,
                                      Callback<byte[]> onImageAvailable);
}
