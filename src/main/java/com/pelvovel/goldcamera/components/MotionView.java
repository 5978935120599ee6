/*
 * Tracks a one-finger drag and a two-finger pinch and twist across touch events, keeping the last
 * point, span and angle as state shared between them. ACTION_DOWN on the entity selects it and
 * seeds the drag point. The second finger's ACTION_POINTER_DOWN seeds span and angle. Each
 * ACTION_MOVE applies the change since the previous event to the Layer, redraws and calls onMove.
 * Selection goes through select, which updates the entity and the callback together, while
 * setEntity resets it without any callback.
 */
package com.pelvovel.goldcamera.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;

/**
 * Shows one MotionEntity (a sticker) and lets the user drag it with one finger and scale and
 * rotate it with two. Every change is written to the entity's Layer and reported through
 * onMove. A touch on the entity selects it; a touch beside it deselects it and is left to the
 * views below.
 */
public class MotionView extends FrameLayout {

    public interface MotionViewCallback {
        void onEntitySelected(@Nullable MotionEntity entity);

        void onEntityDoubleTap(@NonNull MotionEntity entity);

        void onMove(@NonNull MotionEntity entity);
    }

    public MotionEntity entity;
    public MotionViewCallback motionViewCallback;
    /**
     * When false, onTouchEvent ignores every touch, so the entity cannot be selected by touch.
     */
    public boolean movementEnabled = true;
    public boolean selected;
    public Paint borderPaint;
    public GestureDetector gestureDetector;

    /**
     * Holds the last drag point in view pixels. It is seeded on ACTION_DOWN and moved to the
     * remaining finger on ACTION_POINTER_UP.
     */
    public float lastX;
    public float lastY;
    /**
     * Holds the distance and angle between the first two fingers at the previous event; both are
     * seeded when the second finger lands.
     */
    public float lastSpan;
    public float lastAngle;

    public MotionView(Context context) {
        this(context, null);
    }

    public MotionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A FrameLayout draws nothing of its own unless told to.
        setWillNotDraw(false);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap is reported only for a selected entity.
                if (entity != null && selected && motionViewCallback != null) {
                    motionViewCallback.onEntityDoubleTap(entity);
                }
                return true;
            }
        });
    }

    public void setMotionViewCallback(MotionViewCallback motionViewCallback) {
        this.motionViewCallback = motionViewCallback;
    }

    public void setEntity(MotionEntity entity) {
        this.entity = entity;
        // The flag is set directly rather than through select, so the callback hears nothing about
        // the old entity's selection.
        this.selected = false;
        if (entity != null) {
            entity.setBorderPaint(borderPaint);
            entity.setIsSelected(false);
        }
        invalidate();
    }

    /**
     * Removes the entity, deselecting it first so listeners unfreeze what they froze for it.
     */
    public void clearEntity() {
        if (entity != null) {
            if (selected) {
                select(false);
            }
            entity = null;
        }
        invalidate();
    }

    public void setMovementEnabled(boolean movementEnabled) {
        this.movementEnabled = movementEnabled;
        if (!movementEnabled && selected) {
            select(false);
        }
    }

    public void select(boolean select) {
        selected = select;
        if (entity != null) {
            entity.setIsSelected(select);
        }
        if (motionViewCallback != null) {
            // A deselect reports null, not the entity.
            motionViewCallback.onEntitySelected(select ? entity : null);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entity != null) {
            entity.draw(canvas, null, true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (entity == null || !movementEnabled) {
            // Returning false on ACTION_DOWN makes Android send the rest of that gesture
            // elsewhere, so the touch reaches the views below.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!entity.isMovable() || !entity.pointInLayerRect(new PointF(event.getX(), event.getY()))) {
                    if (selected) {
                        select(false);
                    }
                    // This returns before the gesture detector is fed, so a double tap beside the
                    // entity is not seen.
                    return false;
                }
                if (!selected) {
                    select(true);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger seeds the values; a third finger landing leaves span and
                // angle as they were.
                if (event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    lastAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Layer layer = entity.getLayer();
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    // Scales by the change in span: fingers moving from 100 to 150 px apart
                    // multiply the scale by 1.5. A zero span is skipped so it is never divided by.
                    if (lastSpan > 0 && span > 0) {
                        layer.setScale(layer.getScale() * span / lastSpan);
                    }
                    layer.setRotationInDegrees(layer.getRotationInDegrees() + angle - lastAngle);
                    lastSpan = span;
                    lastAngle = angle;
                } else {
                    // The layer keeps its place as fractions of the canvas.
                    layer.setX(layer.getX() + (event.getX() - lastX) / getWidth());
                    // Likewise for y: a 54 px drag on a 1080 px tall view adds 0.05.
                    layer.setY(layer.getY() + (event.getY() - lastY) / getHeight());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                if (motionViewCallback != null) {
                    motionViewCallback.onMove(entity);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger carries on the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // The detector is fed after the switch and only for touches this view keeps, so double
        // taps count only on the entity.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public static float span(MotionEvent event) {
        // Gives the distance between pointers 0 and 1: at (0,0) and (30,40) it is 50.
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float angle(MotionEvent event) {
        // Gives the direction from pointer 0 to pointer 1 in degrees, from -180 to 180.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
