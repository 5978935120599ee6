package com.pelvovel.goldcamera.camera.preview;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's capture session, keeping what the app sends to the camera (the repeating request,
 * single captures and their callbacks) so a test can answer as the device would, and closing
 * asynchronously as the device does.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl {

    public static CaptureRequest repeatingRequest;
    public static CameraCaptureSession.CaptureCallback repeatingCallback;
    public static final List<CaptureRequest> captures = new ArrayList<>();
    public static final List<CameraCaptureSession.CaptureCallback> captureCallbacks = new ArrayList<>();
    /** Thrown by stopRepeating while set, as by a device that is gone. */
    public static CameraAccessException stopFailure;

    public static void reset() {
        stopFailure = null;
        repeatingRequest = null;
        repeatingCallback = null;
        captures.clear();
        captureCallbacks.clear();
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        repeatingRequest = request;
        repeatingCallback = callback;
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                          Handler handler) throws CameraAccessException {
        captures.add(request);
        captureCallbacks.add(callback);
        return super.capture(request, callback, handler);
    }

    @RealObject
    public CameraCaptureSession session;
    public boolean closed;

    /**
     * The device reports the close later on a callback thread (Robolectric's session calls
     * onClosed inside close()); closing a closed session does nothing, as on the device.
     */
    @Override
    @Implementation
    protected void close() {
        if (closed) return;
        closed = true;
        CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(session, "mStateCallback");
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> callback.onClosed(session));
    }

    /** The device stops streaming; its onReady is the test's to deliver. A closed session throws. */
    @Implementation
    protected void stopRepeating() throws CameraAccessException {
        if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
        if (stopFailure != null) throw stopFailure;
        repeatingRequest = null;
        repeatingCallback = null;
    }
}
