/*
 * Turns a short single-finger tap on the preview into a temporary metering region and a drawn
 * focus box. handleTouch watches down and up events, and for a tap sends a metering rectangle
 * through previewController, shows the box on drawingView, and schedules resetFocusIfExpired.
 * focusActive and focusStartTime are shared by both methods: a later tap restarts the five-second
 * window, and the metering rectangle is cleared only once that window has fully passed.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.MotionEvent;

import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.components.DrawingView;

import app.camera.listeners.BooleanResultIgnorer;
import app.camera.listeners.BooleanCallbackIgnorer;

import timber.log.Timber;

public class FocusController {
    public float downX;
    public float downY;
    public PreviewController previewController;

    public DrawingView drawingView;
    public long touchTime;
    public long focusStartTime;
    public boolean focusActive;
    public FocusController(PreviewController previewController, DrawingView drawingView){
        this.previewController = previewController;
        this.drawingView = drawingView;
    }

    /**
     * Clears the metering rectangle once five seconds have passed since the last tap, otherwise
     * reposts itself for the time left. Example: taps at 0 s and 3 s; the first callback runs at 5
     * s, sees an age of 2000 ms and reposts for 3000 ms, so focus ends at 8 s.
     */
    public final void resetFocusIfExpired(){
        long focusAge = System.currentTimeMillis() - focusStartTime;

        if ((focusAge >= 5000) && (focusActive)) {
            focusActive = false;
            PreviewConfig config = previewController.getPreviewConfig();
            previewController.updatePreview(new PreviewConfig.Builder(config).setMeteringRectangle(null).build(), BooleanResultIgnorer.INSTANCE);
            Timber.d("Manual focus off");
        } else if (focusActive) {
            drawingView.postDelayed(this::resetFocusIfExpired, 5000-focusAge);
        }
    }

    public void handleTouch(MotionEvent event) {
        // A second finger voids any pending tap: with touchTime at 0, the up event's age check
        // fails.
        if (event.getPointerCount() > 1) {
            touchTime = 0;
        } else{
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchTime = System.currentTimeMillis();
                downX = event.getRawX();
                downY = event.getRawY();
            } else if ((event.getAction() == MotionEvent.ACTION_UP) && (System.currentTimeMillis() - touchTime <= 1000) && (Math.abs(downX - event.getRawX()) <= 10) && ( Math.abs((downY - event.getRawY())) <= 10)) {
                    float touchX = event.getRawX();
                    // Only y is shifted into view coordinates by the view's top; taps above or
                    // below the view are dropped.
                    float touchY = event.getRawY() - drawingView.getY();

                    if ((touchY < 0) || (touchY > drawingView.getHeight())) {
                        return;
                    }

                    // The box side is 30% of the view width, and its center is clamped so the box
                    // stays inside the view. Example: width 1080 gives a 324 px box (half 162), so
                    // a tap at x = 50 moves to x = 162.
                    float cameraFocusRectangleSize = 0.3f * drawingView.getWidth();
                    float halfCameraFocusRectangleSize = cameraFocusRectangleSize/2;
                    touchX = touchX < halfCameraFocusRectangleSize ? halfCameraFocusRectangleSize : touchX > drawingView.getWidth() - halfCameraFocusRectangleSize ? drawingView.getWidth() - halfCameraFocusRectangleSize : touchX;
                    touchY = touchY < halfCameraFocusRectangleSize ? halfCameraFocusRectangleSize : touchY > drawingView.getHeight() - halfCameraFocusRectangleSize ? drawingView.getHeight() - halfCameraFocusRectangleSize : touchY;

                    final Rect rect = new Rect((int) (touchX - halfCameraFocusRectangleSize), (int) (touchY - halfCameraFocusRectangleSize), (int) (touchX + halfCameraFocusRectangleSize), (int) (touchY + halfCameraFocusRectangleSize));
                    if (previewController.isFocusEnabled()) {
                        Rect activeArraySize = previewController.getActiveArraySize();

                        //Axes are transposed: the view's x maps to the sensor's height and its y to the sensor's width.
                        float fractionX = touchX / drawingView.getWidth();
                        float fractionY = touchY / drawingView.getHeight();

                        //These rectangle dimensions must be adjusted to the aspect ratio of the preview
                        int rectSize = (int) ((float) activeArraySize.width() / drawingView.getHeight() * cameraFocusRectangleSize);
                        int halfRectSize = rectSize / 2;

                        // x is mirrored along the sensor height: fractionX 0.25 gives 3000 - 750 =
                        // 2250. The MeteringRectangle takes sensorMeteringY as its x and
                        // sensorMeteringX as its y, each floored at 0.
                        int sensorMeteringX = activeArraySize.height() - (int) (fractionX * activeArraySize.height());
                        int sensorMeteringY = (int) (fractionY * activeArraySize.width());

                        MeteringRectangle meteringRectangle = new MeteringRectangle(
                                Math.max(sensorMeteringY - halfRectSize, 0),
                                Math.max(sensorMeteringX - halfRectSize, 0),
                                rectSize,
                                rectSize,
                                MeteringRectangle.METERING_WEIGHT_MAX - 1
                        );

                        PreviewConfig config = previewController.getPreviewConfig();
                        previewController.updatePreview(
                                new PreviewConfig.Builder(config)
                                        .setMeteringRectangle(meteringRectangle)
                                        .build(),
                                BooleanCallbackIgnorer.INSTANCE);
                    }

                    // Timing starts even when focus is disabled and no metering was sent, so
                    // resetFocusIfExpired still runs.
                    focusActive = true;
                    focusStartTime = System.currentTimeMillis();

                    Timber.d("Manual focus on");
                    drawingView.setHaveFocusTouch(true, rect, Color.GREEN);
                    
                    // The drawn box disappears after one second, while the metering region lasts
                    // five.
                    drawingView.postDelayed(() -> drawingView.setHaveFocusTouch(false, null, 0),1000);
                    drawingView.postDelayed(this::resetFocusIfExpired,5000);
            }
        }
    }

}
