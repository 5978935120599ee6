package com.pelvovel.cameraplus.sdk.render.thumbnail;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * Makes the small preview of a rendered frame or sticker.
 */
public class ThumbnailRenderer {

    /**
     * Longest side of a thumbnail in pixels.
     */
    public static final int THUMBNAIL_SIZE = 256;

    /**
     * Returns a scaled-down copy keeping the aspect ratio; the source is left untouched.
     */
    public static Bitmap renderThumbnail(Bitmap bitmap) {
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }
}
