package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.MathUtils;

/**
 * Base for content placed by a Layer. The layer's x and y are fractions of the canvas size, and
 * subclasses give the native size and the drawing.
 */
@SuppressWarnings("unused")
public abstract class MotionEntity {

    @NonNull
    public final Layer layer;
    public final Matrix matrix = new Matrix();
    public final Matrix boundaryMatrix = new Matrix();
    /**
     * Ten floats hold four corners plus a fifth pair equal to top-left. That pair lets the second
     * drawLines call close the left edge.
     */
    public final float[] srcPoints = new float[10];
    public final float[] mappedPoints = new float[10];

    public final PointF topLeftPoint = new PointF();
    public final PointF topRightPoint = new PointF();
    public final PointF bottomRightPoint = new PointF();
    public final PointF bottomLeftPoint = new PointF();

    public float topLeftX;
    public float topLeftY;
    public float centerX;
    public float centerY;
    public float holyScale;
    public boolean selected;
    public boolean movable;
    /**
     * Compared against native size times layer scale, before holyScale is applied.
     */
    public final float MIN_BOUNDARY_SIZE = 350f;

    @NonNull
    public Paint borderPaint = new Paint();

    @IntRange(from = 0)
    public int canvasWidth;

    @IntRange(from = 0)
    public int canvasHeight;

    public abstract void drawContent(@NonNull Canvas canvas, @Nullable Paint drawingPaint);

    public abstract int getWidth();

    public abstract int getHeight();

    public void release() {
        // Left empty by default
    }

    public MotionEntity(@NonNull Layer layer, @IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight, boolean movable) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.movable = movable;
    }

    /**
     * Ask whether point is inside layer or not.
     * Checks the two triangles formed by the boundary corners independently.
     *
     * @param point Point tested
     * @return true if point is inside layer.
     * @see MathUtils#pointInTriangle(PointF, PointF, PointF, PointF)
     * @see Layer
     */
    public boolean pointInLayerRect(PointF point) {
        // Hit testing uses boundaryMatrix, so small content gets the same enlarged touch area as
        // its border.
        updateMatrix();
        // Get Boundary Poly Points
        boundaryMatrix.mapPoints(mappedPoints, srcPoints);
        topLeftPoint.x = mappedPoints[0];
        topLeftPoint.y = mappedPoints[1];
        topRightPoint.x = mappedPoints[2];
        topRightPoint.y = mappedPoints[3];
        bottomRightPoint.x = mappedPoints[4];
        bottomRightPoint.y = mappedPoints[5];
        bottomLeftPoint.x = mappedPoints[6];
        bottomLeftPoint.y = mappedPoints[7];

        //CHECK point on the layer
        return MathUtils.pointInTriangle(point, topLeftPoint, topRightPoint, bottomRightPoint)
                || MathUtils.pointInTriangle(point, topLeftPoint, bottomLeftPoint, bottomRightPoint);
    }

    /**
     * Draw layer content, considering if given layer is being edited or not.
     *
     * @param canvas        Canvas to draw into.
     * @param drawingPaint  {@link Paint} used to render layer content.
     * @param isEditionMode true if given layer is in edition mode, or not.
     */
    public final void draw(@NonNull Canvas canvas, @Nullable Paint drawingPaint, boolean isEditionMode) {
        updateMatrix();

        // The save and restore pair keeps any canvas state that drawContent changes from leaking
        // to later layers.
        canvas.save();
        drawContent(canvas, drawingPaint);

        // borderPaint is shared, so its alpha is borrowed from drawingPaint and put back
        // afterwards.
        if (selected && isEditionMode) {
            // save alpha setting of border paint
            int borderPaintAlpha = borderPaint.getAlpha();

            // if provided some custom drawing paint
            if (drawingPaint != null) {
                // then we check it for current layer alpha state
                borderPaint.setAlpha(drawingPaint.getAlpha());
            }

            boundaryMatrix.mapPoints(mappedPoints, srcPoints);
            // The first call draws the top and bottom edges. The second draws the right edge and
            // the left edge, from bottom-left back to the fifth pair.
            canvas.drawLines(mappedPoints, 0, 8, borderPaint);
            canvas.drawLines(mappedPoints, 2, 8, borderPaint);

            // restore previous border paint alpha
            borderPaint.setAlpha(borderPaintAlpha);
        }
        canvas.restore();
    }

    public void updateMatrix() {
        // Reset matrix to initial state. Content will be drawn after transformations applied.
        // Since we reuse same matrix all the time, we should reset its state not to transform it further (ex: 0.5x + 0.5x + 0.5x...)
        matrix.reset();

        // translate content to its absolute position
        topLeftX = layer.getX() * canvasWidth;
        topLeftY = layer.getY() * canvasHeight;
        // Center is the top-left plus half the holyScale-sized content, ignoring layer scale.
        // x=0.25 on a 1000px canvas gives 250, and width 400 at holyScale 0.5 gives centerX 350.
        centerX = (topLeftX + (getWidth() * holyScale * 0.5f));
        centerY = (topLeftY + (getHeight() * holyScale * 0.5f));

        float angle = layer.getRotationInDegrees();
        float scaleX = layer.getScale();
        float scaleY = layer.getScale();

        // Mirroring flips the sense of rotation, so the angle is negated to keep the visible turn
        // direction.
        if (layer.isFlipped()) {
            scaleX *= -1;
            angle *= -1;
        }

        // firstly apply local transformations (such as rotation, scale) then global, such as translation
        matrix.preScale(scaleX, scaleY, centerX, centerY);
        matrix.preRotate(angle, centerX, centerY);
        matrix.preTranslate(topLeftX, topLeftY);
        // pre calls apply in reverse. A point is scaled by holyScale, translated, rotated, then
        // layer-scaled about the center. Reordering moves the pivots.
        matrix.preScale(holyScale, holyScale);

        // Boundary should have same transformation but Also should check for MIN_BOUNDARY_SIZE in real size
        boundaryMatrix.set(matrix);
        // Width 200 at scale 1.5 gives 300, which is under 350. If width is the smaller side, the
        // zoom is 350/300 ≈ 1.167.
        float realWidth = getWidth() * Math.abs(scaleX);
        float realHeight = getHeight() * scaleY;
        if (realWidth < MIN_BOUNDARY_SIZE || realHeight < MIN_BOUNDARY_SIZE) {
            float border_zoom = 1f;
            // Zooms by the smaller side so that side reaches the minimum. The other side grows in
            // proportion.
            if (realWidth < realHeight) {
                border_zoom = MIN_BOUNDARY_SIZE / realWidth;
            } else {
                border_zoom = MIN_BOUNDARY_SIZE / realHeight;
            }
            // Scaling about the center enlarges the border and touch area in place. matrix, and so
            // the drawn content, keeps its size.
            boundaryMatrix.postScale(border_zoom, border_zoom, centerX, centerY);
        }
    }

    /**
     * Computed fresh from the layer, so it doesn't depend on a prior updateMatrix call.
     */
    public PointF absoluteCenter() {
        float absoluteTopLeftX = layer.getX() * canvasWidth;
        float absoluteTopLeftY = layer.getY() * canvasHeight;

        float centerX = absoluteTopLeftX + (getWidth() * holyScale * 0.5f);
        float centerY = absoluteTopLeftY + (getHeight() * holyScale * 0.5f);
        return new PointF(centerX, centerY);
    }

    /**
     * Returns the value from the last updateMatrix, which runs on draw and on pointInLayerRect.
     */
    public float getTopLeftX() {
        return topLeftX;
    }

    public float getTopLeftY() {
        return topLeftY;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float absoluteCenterX() {
        float absoluteTopLeftX = layer.getX() * canvasWidth;
        return absoluteTopLeftX + (getWidth() * holyScale * 0.5f);
    }

    public float absoluteCenterY() {
        float absoluteTopLeftY = layer.getY() * canvasHeight;
        return absoluteTopLeftY + (getHeight() * holyScale * 0.5f);
    }

    @NonNull
    public Layer getLayer() {
        return layer;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // This path only covers entities that were never released explicitly, and its timing
            // is up to the garbage collector.
            release();
        } finally {
            super.finalize();
        }
    }

    public void setBorderPaint(@NonNull Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMovable() {
        return movable;
    }
}
