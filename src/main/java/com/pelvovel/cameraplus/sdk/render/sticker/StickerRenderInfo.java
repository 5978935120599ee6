package com.pelvovel.cameraplus.sdk.render.sticker;

/**
 * Top-left corner, in frame pixels, of a cropped sticker render. Saved as json next to the render.
 */
public class StickerRenderInfo {

    public float x;
    public float y;

    public StickerRenderInfo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
