package com.pelvovel.cameraplus.sdk.moveableprop;

import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

/**
 * Placement of a movable sticker. x and y are the top-left corner as fractions of the canvas, scale
 * starts at 1 and rotation at 0 degrees.
 */
public class Layer {

    public float x;
    public float y;
    public float scale = 1f;
    public float rotationInDegrees;
    public boolean flipped;

    public Layer() {
    }

    /**
     * Starts where the sticker was rendered: the render info's pixel corner divided by the frame's
     * size.
     */
    public Layer(FrameProperties frameProperties, StickerRenderInfo renderInfo) {
        this.x = renderInfo.getX() / frameProperties.getWidth();
        this.y = renderInfo.getY() / frameProperties.getHeight();
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotationInDegrees() {
        return rotationInDegrees;
    }

    public void setRotationInDegrees(float rotationInDegrees) {
        this.rotationInDegrees = rotationInDegrees;
    }

    public boolean isFlipped() {
        return flipped;
    }
}
