/*
 * Turns a bitmap into JPEG bytes in memory. The in-memory stream holds no system resource, so it
 * needs no closing.
 */
package com.pelvovel.goldcamera.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * JPEG bytes of the bitmap at full quality.
     */
    public static byte[] getByteDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
}
