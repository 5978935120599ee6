package com.pelvovel.goldcamera.util;

import android.hardware.Camera;

import java.util.List;

/**
 * Helpers for the android.hardware.Camera API.
 */
@SuppressWarnings("deprecation")
public final class CameraUtil {

    public static final double ASPECT_TOLERANCE = 0.1;

    private CameraUtil() {
    }

    /**
     * The size closest in height to {@code h} among those whose ratio is within 0.1 of w:h (either
     * way round, so a portrait view matches landscape sizes); if none has that ratio, the closest
     * in height of all. Null for a null or empty list.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        if (w < h) {
            int temp = w;
            w = h;
            h = temp;
        }
        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(Math.min(size.width, size.height) - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(Math.min(size.width, size.height) - h);
            }
        }
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(Math.min(size.width, size.height) - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(Math.min(size.width, size.height) - h);
                }
            }
        }
        return optimalSize;
    }
}
