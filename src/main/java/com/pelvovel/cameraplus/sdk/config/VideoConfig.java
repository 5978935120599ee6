/*
 * Describes video encoding settings, with defaults of 720x960 at 24 fps and 4,000,000 bit/s,
 * enabled. setConfigItem overwrites one of them from a server parameter item chosen by its code.
 */
package com.pelvovel.cameraplus.sdk.config;

import com.pelvovel.cameraplus.sdk.api.ConfigResponseItem;

public class VideoConfig {

    public int bitrate = 4000000;
    public int width = 720;
    public int height = 960;
    public int fps = 24;
    public boolean enabled = true;

    public int getBitrate() {
        return bitrate;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Matches the code exactly and case-sensitively, and an unknown code changes nothing. A null
     * code throws NullPointerException from the string switch. A non-numeric value for height,
     * width, fps or bitrate throws NumberFormatException and leaves the field as it was.
     */
    public void setConfigItem(ConfigResponseItem item) {
        switch(item.getParamCode()) {
            case "height":
                height = Integer.parseInt(item.getParamValue());
                break;
            case "width":
                width = Integer.parseInt(item.getParamValue());
                break;
            case "fps":
                fps = Integer.parseInt(item.getParamValue());
                break;
            case "bitrate":
                bitrate = Integer.parseInt(item.getParamValue());
                break;
            case "enable":
                // Any value other than true, in any letter case, disables video. For example,
                // "yes" gives false.
                enabled = Boolean.parseBoolean(item.getParamValue());
                break;
        }
    }
}
