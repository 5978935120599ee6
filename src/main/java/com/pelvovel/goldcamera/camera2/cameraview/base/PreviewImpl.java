/*
 * Serves as the base for preview surfaces. Subclasses record the surface size with setSize and
 * report surface changes through dispatchSurfaceChanged.
 */
package com.pelvovel.goldcamera.camera2.cameraview.base;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The view a camera implementation draws its preview on.
 */
public abstract class PreviewImpl {

    public interface Callback {
        void onSurfaceChanged();
    }

    public Callback callback;

    /**
     * Stays 0 until setSize is called; SurfaceViewPreview sets it back to 0 when its surface is
     * destroyed.
     */
    public int width;

    public int height;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public abstract Surface getSurface();

    public abstract View getView();

    public abstract Class getOutputClass();

    public abstract void setDisplayOrientation(int displayOrientation);

    public abstract boolean isReady();

    public void dispatchSurfaceChanged() {
        // With no callback set, the change is dropped, not queued.
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    /**
     * This is the default for previews without a holder; SurfaceViewPreview overrides it.
     */
    public SurfaceHolder getSurfaceHolder() {
        return null;
    }

    public Object getSurfaceTexture() {
        return null;
    }

    public void setBufferSize(int width, int height) {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
