/*
 * Gives a SurfaceView the full width it is offered and a height of width divided by aspectRatio,
 * then moves it vertically so it stays centred in the box a 3:4 ratio would fill at that width.
 * setAspectRatio requests a new measure pass only when the ratio really changes.
 */
package com.pelvovel.goldcamera.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.View;

public class AutoFitSurfaceView extends SurfaceView {

    public static final Rational defaultAspectRatio = new Rational(3, 4);

    public Rational aspectRatio = defaultAspectRatio;

    public AutoFitSurfaceView(Context context) {
        super(context);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // At width 1080, a 3/4 ratio gives height 1440 and a 1/1 ratio gives 1080, which puts the
        // top at (1440 - 1080) / 2 = 180. A taller ratio such as 9/16 gives height 1920 and a top
        // of -240.
        int height = (int) (width / aspectRatio.floatValue());
        // keep the view vertically centred within the default 3:4 area
        float fixedTop = ((int) (width / defaultAspectRatio.floatValue()) - height) / 2.0F;

        setY(fixedTop);

        setMeasuredDimension(width, height);
    }

    public void setAspectRatio(Rational aspectRatio) {
        if (!this.aspectRatio.equals(aspectRatio)) {
            this.aspectRatio = aspectRatio;
            // During a layout pass the request is posted, so it runs after the current pass ends.
            if (isInLayout()) {
                post(this::requestLayout);
            } else {
                requestLayout();
            }
        }
    }
}
