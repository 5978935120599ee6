/*
 * Camera preview drawn on a TextureView that fills its parent. The surface listener records the
 * view size, recomputes the transform and tells the base class whenever the surface appears or
 * changes size. Its SurfaceTexture is what the camera draws into. configureTransform maps the
 * texture onto the view for the current display orientation and runs again on every size change
 * and every new orientation.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api14;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;

/**
 * Preview on a TextureView added to the parent; the camera draws into its SurfaceTexture.
 */
public class TextureViewPreview extends PreviewImpl {

    public final TextureView textureView;

    public int displayOrientation;

    public TextureViewPreview(Context context, ViewGroup parent) {
        textureView = new TextureView(context);
        parent.addView(textureView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                configureTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A size of 0x0 marks that there is no surface. Returning true lets the
                // TextureView release the SurfaceTexture itself.
                setSize(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    public void setBufferSize(int width, int height) {
        // Valid only once isReady is true; before the surface exists, getSurfaceTexture returns
        // null.
        textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    @Override
    public Surface getSurface() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // Each call wraps the texture in a new Surface. Before the texture exists, the call
        // returns null.
        return texture == null ? null : new Surface(texture);
    }

    @Override
    public Object getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    public Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        configureTransform();
    }

    @Override
    public boolean isReady() {
        return textureView.getSurfaceTexture() != null;
    }

    /**
     * At 90 and 270 degrees the texture is mapped onto the rotated view (its corners move one
     * place round); at 180 it is turned over.
     */
    public void configureTransform() {
        Matrix matrix = new Matrix();
        int width = getWidth();
        int height = getHeight();
        // Of the four quarter turns, only 90 and 270 pass this test. At 0 the identity matrix is
        // set, which clears any earlier transform.
        if (displayOrientation % 180 == 90) {
            // The view's corners go top-left, top-right, bottom-left, bottom-right. At 90 degrees
            // they move to bottom-left, top-left, bottom-right, top-right, so with width 1080 and
            // height 1920 the point (1080, 0) lands at (0, 0).
            matrix.setPolyToPoly(
                    new float[]{0.f, 0.f, width, 0.f, 0.f, height, width, height}, 0,
                    displayOrientation == 90
                            ? new float[]{0.f, height, 0.f, 0.f, width, height, width, 0.f}
                            : new float[]{width, 0.f, width, height, 0.f, 0.f, 0.f, height}, 0,
                    4);
        } else if (displayOrientation == 180) {
            matrix.postRotate(180, width / 2f, height / 2f);
        }
        textureView.setTransform(matrix);
    }
}
