/*
 * Turns camera2 capture-session callbacks into one-shot completion callbacks. startSession stores
 * openCallback and asks the device to create a session that reports back here. onConfigured keeps
 * the session and hands it over, onConfigureFailed hands over null, and both clear the callback.
 * stopSession closes the kept session and holds closeCallback until onClosed, while onReady
 * forwards every ready event to the listener given at construction.
 */
package com.pelvovel.goldcamera.camera.session;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;

import java.util.List;

import timber.log.Timber;

public class SessionController extends CameraCaptureSession.StateCallback {

    public SessionReadyListener readyListener;
    /**
     * Set only in onConfigured; cleared by stopSession and by onClosed for the same session.
     */
    public CameraCaptureSession session;
    public Callback<CameraCaptureSession> openCallback;
    public Callback<Void> closeCallback;

    public SessionController(SessionReadyListener listener) {
        readyListener = listener;
    }

    public CameraCaptureSession getSession() {
        return session;
    }

    @Override
    public void onClosed(@NonNull CameraCaptureSession session) {
        super.onClosed(session);
        Timber.v("Session closed");
        // A session the device closed (camera disconnected or closed) is dropped, so a later stop
        // does not wait on a close that will not come again.
        if (this.session == session) {
            this.session = null;
        }
        // One-shot: cleared after firing, so a later close does not report again.
        if (closeCallback != null) {
            closeCallback.onComplete(null);
            closeCallback = null;
        }
    }

    @Override
    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        Timber.v("Session configure failed");
        if (openCallback != null) {
            openCallback.onComplete(null);
            openCallback = null;
        }
    }

    @Override
    public void onConfigured(@NonNull CameraCaptureSession session) {
        Timber.v("Session configured");
        this.session = session;
        if (openCallback != null) {
            openCallback.onComplete(session);
            openCallback = null;
        }
    }

    @Override
    public void onReady(@NonNull CameraCaptureSession session) {
        Timber.v("Session ready");
        readyListener.onReady(session);
    }

    /**
     * 启动会话。
     */
    @SuppressWarnings("ConstantConditions")
    public void startSession(CameraDevice device, List<Surface> surfaces,
                             Handler processingHandler, Callback<CameraCaptureSession> callback) {
        // Stored before the request because the configured or failed event may arrive on the
        // handler at any time afterwards; on a synchronous failure it is cleared and the caller
        // gets null directly.
        openCallback = callback;
        try {
            // 创建Session，返回的是异步回调
            device.createCaptureSession(surfaces, this, processingHandler);
        } catch (IllegalStateException | CameraAccessException e) {
            // 可能会得到IllegalStateException异常
            Timber.e(e);
            openCallback = null;
            callback.onComplete(null);
        }
    }

    /**
     * Clears the field right after close(), so a second stop completes at once; with no session
     * the callback completes immediately.
     */
    public void stopSession(Callback<Void> callback) {
        if (session != null) {
            closeCallback = callback;
            session.close();
            session = null;
        }
        else {
            callback.onComplete(null);
        }
    }

    public interface SessionReadyListener {
        void onReady(@NonNull CameraCaptureSession session);
    }
}
