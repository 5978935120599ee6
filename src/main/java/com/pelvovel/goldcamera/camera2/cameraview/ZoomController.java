/*
 * Converts a two-finger pinch into a zoom level and a centered crop rectangle on the camera's
 * active array. Each multi-pointer event in handleTouch compares the distance between the first
 * two pointers with the previous one and steps zoomLevel by 0.05, kept between 1 and
 * previewController's maximum; resetZoomLevel returns the level to 1.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.pelvovel.goldcamera.camera.preview.PreviewController;

public class ZoomController {
    public float lastSpan;
    public float zoomLevel;
    public PreviewController previewController;


    public ZoomController(PreviewController previewController) {
        this.previewController = previewController;
        zoomLevel = 1;
    }
    public Rect handleTouch(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            Rect activeArraySize = previewController.getActiveArraySize();
            if (activeArraySize != null) {
                float maxZoom = previewController.getMaxZoom();
                float dx = event.getX(0) - event.getX(1);
                float dy = event.getY(0) - event.getY(1);
                float currentSpan = (float) Math.sqrt(dy * dy + dx * dx);
                Rect cropRect = null;
                // The first measured span only seeds lastSpan, so that event returns null; an
                // unchanged span keeps the level but still returns a crop.
                if (lastSpan != 0) {
                    float increment = 0.05f;
                    if (currentSpan > lastSpan) {
                        float range = maxZoom - zoomLevel;
                        // Steps stop exactly at the limits: at zoom 3.98 with a maximum of 4, the
                        // step becomes 0.02.
                        if (range <= increment) {
                            increment = range;
                        }
                        zoomLevel += increment;
                    } else if (currentSpan < lastSpan) {
                        float range = zoomLevel - 1f;
                        if (zoomLevel - increment < 1f) {
                            increment = range;
                        }
                        zoomLevel -= increment;
                    }

                    // The crop keeps 1/zoomLevel of each side, centered. Example: 4000x3000 at
                    // zoom 2 gives croppedWidth 2000 and croppedHeight 1500, so the rect is (1000,
                    // 750, 3000, 2250).
                    float ratio = 1 / zoomLevel;
                    int croppedWidth = activeArraySize.width() - Math.round(activeArraySize.width() * ratio);
                    int croppedHeight = activeArraySize.height() - Math.round(activeArraySize.height() * ratio);
                    cropRect = new Rect(croppedWidth / 2, croppedHeight / 2, activeArraySize.width() - croppedWidth / 2, activeArraySize.height() - croppedHeight / 2);

                }
                lastSpan = currentSpan;


                return cropRect;
            }
        }
        return null;
    }

    public void resetZoomLevel() {
        zoomLevel = 1;
    }
}
