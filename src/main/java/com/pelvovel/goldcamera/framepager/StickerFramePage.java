/*
 * A STICKER frame page that keeps the sticker's position as a fraction of the frame's width and
 * height, plus a scale that starts at 1 and a rotation that starts at 0, so the pager can move and
 * transform it.
 */
package com.pelvovel.goldcamera.framepager;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

public class StickerFramePage extends FramePage {
  public float x, y, scale = 1f, rotation;

  public StickerFramePage(Frame frame, StickerRenderInfo info) {
    super(frame, FrameType.STICKER);
    this.x = info.getX() / frame.getFrameProperties().getWidth();
    this.y = info.getY() / frame.getFrameProperties().getHeight();
  }

  public float getRotation() {
    return rotation;
  }

  public float getScale() {
    return scale;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  public void setRotation(float rotation) {
    this.rotation = rotation;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public void setX(float x) {
    this.x = x;
  }

  public void setY(float y) {
    this.y = y;
  }
}
