/*
 * Declares what a camera back end offers the camera view, mixing Camera1 objects (Camera,
 * Camera.Parameters) with camera2 ones (CameraCharacteristics, Face). It holds the two objects
 * every back end is built with. Events flow out through Callback, and the picture is drawn on the
 * PreviewImpl, whose view getView returns.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.view.View;

import com.pelvovel.goldcamera.components.DrawingView;

import java.util.Set;

/**
 * A camera back end of CameraView (Camera1 or Camera2). It reports to its Callback and draws on its
 * PreviewImpl.
 */
public abstract class CameraViewImpl {

    /**
     * Receives the open, close, error, picture and preview-started events; it is fixed at
     * construction.
     */
    public final Callback mCallback;

    public final PreviewImpl mPreview;

    public CameraViewImpl(Callback callback, PreviewImpl preview) {
        mCallback = callback;
        mPreview = preview;
    }

    /**
     * Returns the preview's view, so the view shown is the one the camera draws on.
     */
    public View getView() {
        return mPreview.getView();
    }

    /**
     * @return true if the implementation was able to start the camera session.
     */
    public abstract boolean start();

    public abstract void stop();

    public abstract boolean isCameraOpened();

    public abstract void setFacing(int facing);

    public abstract int getFacing();

    public abstract Set<AspectRatio> getSupportedAspectRatios();

    /**
     * @return true if the aspect ratio was changed.
     */
    public abstract boolean setAspectRatio(AspectRatio ratio);

    public abstract AspectRatio getAspectRatio();

    public abstract boolean ifHasFocus();

    public abstract void setAutoFocus(boolean autoFocus);

    public abstract boolean getAutoFocus();

    public abstract void setFlash(int flash);

    public abstract int getFlash();

    public abstract void takePicture();

    public abstract boolean isCamera2Supported();

    public abstract void setDisplayOrientation(int displayOrientation);

    public abstract void setEffect(String effect);

    public abstract void setMode(String mode);

    /**
     * drawingView is the overlay that draws the focus square; its setHaveFocusTouch takes the
     * square in view coordinates.
     */
    public abstract void setTouchToFocus(boolean hasFocus, Rect focusArea, Rect meteringArea, DrawingView drawingView);

    public abstract void setCameraOrientation(int orientation);

    public abstract void handleZoom(boolean hasZoom, Rect area);

    public abstract Camera getCamera();

    public abstract Camera.Parameters getCameraParameters();

    public abstract int getCameraId();

    public abstract CameraCharacteristics getCameraCharacteristics();

    public abstract Face[] getFaces();

    public abstract void applyEffects();

    public abstract void applyModes();

    public abstract void applyHDR(boolean hdr);

    public abstract String appliedEffect();

    public abstract String appliedMode();

    public abstract void startRecording(String path, float latitude, float longitude, int orientation, boolean compassMode);

    public abstract void stopRecording();

    /**
     * These are the events a back end reports to the camera view; onPictureTaken hands over the
     * captured picture as bytes.
     */
    public interface Callback {

        void onCameraOpened();

        void onCameraClosed();

        void onCameraError();

        void onPictureTaken(byte[] data);

        void onPreviewStarted();
    }
}
