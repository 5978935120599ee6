/*
 * Wraps a bitmap as a movable layer entity: the constructor fixes the fit scale and the bitmap's
 * corner coordinates, and the transforms in MotionEntity then use them to place, hit-test and
 * outline it. Drawing paints the bitmap through the shared matrix, and release recycles it.
 */
package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;

@SuppressWarnings("unused")
        public class ImageEntity extends MotionEntity {

    @NonNull
    public final Bitmap bitmap;

    public ImageEntity(@NonNull Layer layer, @NonNull Bitmap bitmap, @NonNull Frame frame, @IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight) {
        super(layer, canvasWidth, canvasHeight, frame.getFrameInfo().isMovable());

        this.bitmap = bitmap;

        // Fit scale from frame units to canvas pixels, taking the tighter axis so the frame fits
        // both ways; e.g. a 1080x1920 canvas and a 540x540 frame give min(2.0, 3.56) = 2.0.
        holyScale = Math.min(
                ((1.0f * canvasWidth) / frame.getFrameProperties().getWidth()),
                ((1.0f * canvasHeight) / frame.getFrameProperties().getHeight())
        );
        // Corners in bitmap pixels, in the order top-left, top-right, bottom-right, bottom-left,
        // which MotionEntity maps through boundaryMatrix for hit tests and the selection border.
        srcPoints[0] = 0f;
        srcPoints[1] = 0f;
        srcPoints[2] = bitmap.getWidth();
        srcPoints[3] = 0f;
        srcPoints[4] = bitmap.getWidth();
        srcPoints[5] = bitmap.getHeight();
        srcPoints[6] = 0f;
        srcPoints[7] = bitmap.getHeight();
        srcPoints[8] = 0f;
        srcPoints[8] = 0f;
    }

    @Override
    public void drawContent(@NonNull Canvas canvas, @Nullable Paint drawingPaint) {
        // The matrix is rebuilt by updateMatrix inside draw, so flip, rotation, scale and position
        // all apply here.
        canvas.drawBitmap(bitmap, matrix, drawingPaint);
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void release() {
        // Skipped once recycled, so release can run more than once, e.g. again from finalize.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public Matrix getMatrix() {
        return matrix;
    }
}
