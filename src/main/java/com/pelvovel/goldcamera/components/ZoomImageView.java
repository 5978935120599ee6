package com.pelvovel.goldcamera.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that zooms by pinch and double tap and pans by drag.
 *
 * The image is first fitted by the scale type (FIT_CENTER, CENTER_CROP or CENTER); zoom 1 is that
 * fit. The state is the zoom and the point of the image, normalized to 0..1, shown at the centre
 * of the view, so it holds while the view has no size yet.
 */
public class ZoomImageView extends AppCompatImageView {

    public Matrix zoomMatrix;
    public ScaleType fitScaleType;
    public float currentZoom = 1f;
    public float minZoom = 1f;
    public float maxZoom = 3f;
    public float focusX = 0.5f;
    public float focusY = 0.5f;

    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public float lastTouchX;
    public float lastTouchY;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        zoomMatrix = new Matrix();
        if (fitScaleType == null) {
            fitScaleType = ScaleType.FIT_CENTER;
        }
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(currentZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed out goes to the largest zoom at the tapped point; anything else goes back
                // to the smallest.
                float target = (currentZoom == minZoom) ? maxZoom : minZoom;
                zoomAround(target, e.getX(), e.getY());
                return true;
            }
        });
        updateMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
            return;
        }
        // Called by ImageView's constructor before the fields above are set.
        fitScaleType = scaleType;
        if (zoomMatrix != null) {
            super.setScaleType(ScaleType.MATRIX);
            updateMatrix();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void setZoom(float scale) {
        setZoom(scale, 0.5f, 0.5f);
    }

    /**
     * Zooms to scale with the image point (focusX, focusY), normalized to 0..1, at the centre of
     * the view, as far as the image edges allow.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        currentZoom = scale;
        this.focusX = focusX;
        this.focusY = focusY;
        updateMatrix();
    }

    /**
     * The part of the image that is visible, normalized to 0..1 of the image's width and height.
     */
    public RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float translateX = values[Matrix.MTRANS_X];
        float translateY = values[Matrix.MTRANS_Y];
        return new RectF(
                Math.max(0f, -translateX / width),
                Math.max(0f, -translateY / height),
                Math.min(1f, (getWidth() - translateX) / width),
                Math.min(1f, (getHeight() - translateY) / height));
    }

    /**
     * Zooms keeping the image point under (viewX, viewY) where it is.
     */
    public void zoomAround(float scale, float viewX, float viewY) {
        Drawable drawable = getDrawable();
        scale = Math.max(minZoom, Math.min(maxZoom, scale));
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            currentZoom = scale;
            updateMatrix();
            return;
        }
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float imageX = (viewX - values[Matrix.MTRANS_X]) / width;
        float imageY = (viewY - values[Matrix.MTRANS_Y]) / height;

        float newWidth = width * scale / currentZoom;
        float newHeight = height * scale / currentZoom;
        currentZoom = scale;
        focusX = (getWidth() / 2f - (viewX - imageX * newWidth)) / newWidth;
        focusY = (getHeight() / 2f - (viewY - imageY * newHeight)) / newHeight;
        updateMatrix();
    }

    /**
     * Moves the image by (dx, dy) view pixels.
     */
    public void panBy(float dx, float dy) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        focusX -= dx / (drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        focusY -= dy / (drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        updateMatrix();
    }

    /**
     * Builds the image matrix from the fit, the zoom and the focus point, keeping the image over
     * the view (centred on an axis where it is smaller than the view). The focus is then read
     * back from where the image really is.
     */
    public void updateMatrix() {
        if (zoomMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float scaleX = (float) viewWidth / drawableWidth;
        float scaleY = (float) viewHeight / drawableHeight;
        float fitScale;
        if (fitScaleType == ScaleType.CENTER_CROP) {
            fitScale = Math.max(scaleX, scaleY);
        } else if (fitScaleType == ScaleType.CENTER) {
            fitScale = 1f;
        } else {
            fitScale = Math.min(scaleX, scaleY);
        }
        float scale = fitScale * currentZoom;
        float width = drawableWidth * scale;
        float height = drawableHeight * scale;

        float translateX = clampTranslation(viewWidth / 2f - focusX * width, viewWidth, width);
        float translateY = clampTranslation(viewHeight / 2f - focusY * height, viewHeight, height);
        focusX = (viewWidth / 2f - translateX) / width;
        focusY = (viewHeight / 2f - translateY) / height;

        zoomMatrix.reset();
        zoomMatrix.postScale(scale, scale);
        zoomMatrix.postTranslate(translateX, translateY);
        setImageMatrix(zoomMatrix);
        invalidate();
    }

    public static float clampTranslation(float translation, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        return Math.max(viewSize - contentSize, Math.min(0f, translation));
    }

    /**
     * True while the zoomed image has more to show in that direction, so a pager around it
     * pages only once the image's edge is reached.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null || zoomMatrix == null) {
            return false;
        }
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float translateX = values[Matrix.MTRANS_X];
        if (width <= getWidth()) {
            return false;
        }
        if (direction < 0) {
            return translateX < -1f;
        }
        return translateX + width > getWidth() + 1f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    panBy(event.getX() - lastTouchX, event.getY() - lastTouchY);
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remaining);
                lastTouchY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }
}
