package com.pelvovel.goldcamera.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay on the camera preview that draws the focus square where the user tapped.
 */
public class DrawingView extends View {

    public boolean haveFocusTouch;
    public Rect focusArea;
    public final Paint paint = new Paint();

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /**
     * Shows or hides the focus square over {@code area} (view coordinates) in {@code color}.
     */
    public void setHaveFocusTouch(boolean show, Rect area, int color) {
        haveFocusTouch = show;
        focusArea = area;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (haveFocusTouch && focusArea != null) {
            canvas.drawRect(focusArea, paint);
        }
    }
}
