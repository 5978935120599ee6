/*
 * Shows the camera preview on a SurfaceView that fills the parent it is added to, and passes the
 * surface's size on through the PreviewImpl width and height. The holder callback records each new
 * size and notifies the PreviewImpl listener through dispatchSurfaceChanged. It zeroes the size
 * when the surface is destroyed, which keeps isReady false until the next change.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api9;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;

/**
 * Preview on a SurfaceView added to the parent; Camera1 draws through its SurfaceHolder.
 */
public class SurfaceViewPreview extends PreviewImpl {

    public final SurfaceView surfaceView;

    public SurfaceViewPreview(Context context, ViewGroup parent) {
        surfaceView = new SurfaceView(context);
        parent.addView(surfaceView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The size is stored before the listener is told, so the listener reads the new
                // width and height.
                setSize(width, height);
                // A change reported during layout is followed by another one after it.
                if (!ViewCompat.isInLayout(surfaceView)) {
                    dispatchSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                setSize(0, 0);
            }
        });
    }

    @Override
    public Surface getSurface() {
        return getSurfaceHolder().getSurface();
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public Class getOutputClass() {
        return SurfaceHolder.class;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
    }

    @Override
    public boolean isReady() {
        // Ready only between a surfaceChanged with a non-zero size and surfaceDestroyed;
        // surfaceCreated on its own leaves it not ready.
        return getWidth() != 0 && getHeight() != 0;
    }
}
