package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An image the camera wrote into an ImageReader: {@link #jpeg} for JPEG readers, otherwise a
 * YUV_420_888 frame of {@link #luma} (its edges of {@link #edgeLuma} when set) with neutral chroma.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class DeviceImage extends ShadowImageReader.ShadowSurfaceImage {

    public static byte[] jpeg = new byte[0];
    public static byte luma = (byte) 0x80;
    /** When set, the left and right eighths of a YUV frame have this luma instead. */
    public static Byte edgeLuma;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (getFormat() == ImageFormat.JPEG) {
            return new Image.Plane[]{new Plane(jpeg, 0, 1)};
        }
        int width = getWidth();
        int height = getHeight();
        byte[] y = new byte[width * height];
        Arrays.fill(y, luma);
        for (int row = 0; edgeLuma != null && row < height; row++) {
            Arrays.fill(y, row * width, row * width + width / 8, edgeLuma);
            Arrays.fill(y, (row + 1) * width - width / 8, (row + 1) * width, edgeLuma);
        }
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 0x80);
        return new Image.Plane[]{new Plane(y, width, 1), new Plane(chroma, width / 2, 1),
                new Plane(chroma.clone(), width / 2, 1)};
    }

    static class Plane extends Image.Plane {
        final ByteBuffer buffer;
        final int rowStride;
        final int pixelStride;

        Plane(byte[] data, int rowStride, int pixelStride) {
            buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
