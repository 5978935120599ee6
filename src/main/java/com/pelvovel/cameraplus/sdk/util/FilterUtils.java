package com.pelvovel.cameraplus.sdk.util;

import android.graphics.PointF;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;

/**
 * Placement of a frame's sticker over a saved photo.
 */
public class FilterUtils {

    /**
     * position is the sticker's top-left corner in frame pixels. The layer's x and y are that
     * corner as fractions of the frame. A landscape photo shown in portrait gets the frame turned
     * -90 degrees about its center and scaled by width / height, as FilterRenderUtils renders it,
     * so the sticker is moved, turned and scaled the same way.
     */
    public static Layer fitSticker(PointF position, Size sticker, Size frame, ScreenOrientation orientation, boolean landscapePhoto) {
        Layer layer = new Layer();
        float frameWidth = frame.getWidth();
        float frameHeight = frame.getHeight();
        if (landscapePhoto && orientation.isPortrait()) {
            float scale = frameWidth / frameHeight;
            float dx = position.x + sticker.getWidth() / 2f - frameWidth / 2f;
            float dy = position.y + sticker.getHeight() / 2f - frameHeight / 2f;
            // Turning -90 degrees (y down) maps (dx, dy) to (dy, -dx).
            float centerX = frameWidth / 2f + scale * dy;
            float centerY = frameHeight / 2f - scale * dx;
            layer.setX((centerX - sticker.getWidth() / 2f) / frameWidth);
            layer.setY((centerY - sticker.getHeight() / 2f) / frameHeight);
            layer.setScale(scale);
            layer.setRotationInDegrees(-90f);
        } else {
            layer.setX(position.x / frameWidth);
            layer.setY(position.y / frameHeight);
        }
        return layer;
    }
}
