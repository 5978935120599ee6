/*
 * Holds the capture and recording settings for one preview and builds them through a nested
 * Builder. Code changes a single setting by copying an existing config into a Builder, calling one
 * setter and building a new config, which is then stored in the session holder. The fields are
 * public and not final, so a built config can still be changed in place.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.pelvovel.goldcamera.camera.FlashState;

public class PreviewConfig {

    public int mode;
    public boolean frontFacing;
    public Size photoSize;
    public Size videoSize;
    public int fps;
    public int displayRotation;
    public Rect zoomRect;
    /**
     * Null means no metering area: PhotoCaptureTask then sends an autofocus trigger before
     * locking, and otherwise it locks without focusing.
     */
    public MeteringRectangle meteringRectangle;
    public int effect;
    /**
     * A still capture fires the flash only when this is ON; switching from photo to video sets it
     * OFF.
     */
    public FlashState flashState;
    public boolean enableHdr;
    public int bitrate;

    public int getMode() {
        return mode;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public Size getPhotoSize() {
        return photoSize;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public int getFps() {
        return fps;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    public Rect getZoomRect() {
        return zoomRect;
    }

    public MeteringRectangle getMeteringRectangle() {
        return meteringRectangle;
    }

    public int getEffect() {
        return effect;
    }

    public FlashState getFlashState() {
        return flashState;
    }

    public boolean isEnableHdr() {
        return enableHdr;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Copies each builder field; reference values such as Size, Rect and MeteringRectangle are
     * shared, not duplicated.
     */
    public PreviewConfig(PreviewConfig.Builder builder) {
        this.mode = builder.mode;
        this.frontFacing = builder.frontFacing;
        this.photoSize = builder.photoSize;
        this.videoSize = builder.videoSize;
        this.fps = builder.fps;
        this.displayRotation = builder.displayRotation;
        this.zoomRect = builder.zoomRect;
        this.meteringRectangle = builder.meteringRectangle;
        this.effect = builder.effect;
        this.flashState = builder.flashState;
        this.enableHdr = builder.enableHdr;
        this.bitrate = builder.bitrate;
    }

    public static class Builder {
        public int mode;
        public boolean frontFacing;
        public Size photoSize;
        public Size videoSize;
        public int fps;
        public int displayRotation;
        public Rect zoomRect;
        public MeteringRectangle meteringRectangle;
        public int effect;
        public FlashState flashState;
        public boolean enableHdr;
        public int bitrate;

        /**
         * Sets the settings every config needs; mode and effect stay 0, zoomRect and
         * meteringRectangle stay null, and HDR stays false until their setters are called.
         */
        public Builder(
                boolean frontFacing, Size photoSize, Size videoSize, int displayRotation, int fps,
                FlashState flashState, int bitrate
        ) {
            this.frontFacing = frontFacing;
            this.photoSize = photoSize;
            this.videoSize = videoSize;
            this.displayRotation = displayRotation;
            this.fps = fps;
            this.flashState = flashState;
            this.bitrate = bitrate;
        }

        /**
         * Copies every field of an existing config, so a caller can change one setting and keep
         * all the others.
         */
        public Builder(PreviewConfig previewConfig) {
            this.mode = previewConfig.mode;
            this.frontFacing = previewConfig.frontFacing;
            this.photoSize = previewConfig.photoSize;
            this.videoSize = previewConfig.videoSize;
            this.fps = previewConfig.fps;
            this.displayRotation = previewConfig.displayRotation;
            this.zoomRect = previewConfig.zoomRect;
            this.meteringRectangle = previewConfig.meteringRectangle;
            this.effect = previewConfig.effect;
            this.flashState = previewConfig.flashState;
            this.enableHdr = previewConfig.enableHdr;
            this.bitrate = previewConfig.bitrate;
        }

        /**
         * Each setter returns this builder so calls can be chained before build.
         */
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setFrontFacing(boolean isFrontFacing) {
            this.frontFacing = isFrontFacing;
            return this;
        }

        public Builder setPhotoSize(Size photoSize) {
            this.photoSize = photoSize;
            return this;
        }

        public Builder setVideoSize(Size videoSize) {
            this.videoSize = videoSize;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setDisplayRotation(int displayRotation) {
            this.displayRotation = displayRotation;
            return this;
        }

        public Builder setZoomRect(Rect zoomRect) {
            this.zoomRect = zoomRect;
            return this;
        }

        public Builder setMeteringRectangle(MeteringRectangle meteringRectangle) {
            this.meteringRectangle = meteringRectangle;
            return this;
        }

        public Builder setEffect(int effect) {
            this.effect = effect;
            return this;
        }

        public Builder setFlashState(FlashState flashState) {
            this.flashState = flashState;
            return this;
        }

        public Builder setEnableHdr(boolean enableHdr) {
            this.enableHdr = enableHdr;
            return this;
        }

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * Each call makes a new PreviewConfig from the builder's current values, so one builder
         * can yield several configs.
         */
        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }

}
