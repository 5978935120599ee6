package com.pelvovel.goldcamera.camera2.cameraview.base;

/**
 * A width and height in pixels. Sizes order by area, so in a sorted set first() is the smallest
 * and last() the largest.
 */
public class Size implements Comparable<Size> {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Size)) {
            return false;
        }
        Size size = (Size) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int compareTo(Size another) {
        return Integer.compare(width * height, another.width * another.height);
    }
}
