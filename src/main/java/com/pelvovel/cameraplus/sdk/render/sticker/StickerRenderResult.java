package com.pelvovel.cameraplus.sdk.render.sticker;

import android.graphics.Bitmap;

/**
 * simple wrapper class for the result of a sticker bitmap
 * rendering, containing the info about the rendering and
 * the actual rendering bmp
 */
public class StickerRenderResult {

    /**
     * Bitmap and its draw position come from the same crop, so they must stay paired.
     */
    public Bitmap resultBitmap;
    public StickerRenderInfo renderInfo;

    public StickerRenderResult(Bitmap bmp, StickerRenderInfo renderInfo) {
        this.resultBitmap = bmp;
        this.renderInfo = renderInfo;
    }

    public StickerRenderInfo getRenderInfo() {
        return renderInfo;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

}
