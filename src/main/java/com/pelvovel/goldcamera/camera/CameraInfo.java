/*
 * Holds the fixed capabilities CameraController reads for one built-in camera, with defaults
 * already filled in for values the device leaves out. CameraConfig reads its sizes, frame-rate
 * ranges and sensor orientation to choose a configuration, and the fields are read through plain
 * getters.
 */
package com.pelvovel.goldcamera.camera;

import android.graphics.Rect;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

public class CameraInfo {

    public String id;

    public boolean frontFacing;

    public boolean flashAvailable;

    /**
     * Degrees, 0 when unreported. CameraConfig compares it with 0, 90, 180 and 270 to decide the
     * dimension swap.
     */
    public int sensorOrientation;

    public Size[] availableSizes;

    /**
     * Keyed by the camera2 effect constant and mapped to a display name. Only constants that
     * EffectAndModeMap names are present, so the array can be empty.
     */
    public SparseArray<String> effects;

    public SparseArray<String> modes;

    /**
     * Can be null when the device reports no ranges, in which case CameraConfig finds no frame
     * rate.
     */
    public Range<Integer>[] fpsRanges;

    public Rect activeArraySize;

    public float maxZoom;

    public boolean focusEnabled;

    public CameraInfo(String id
            , boolean frontFacing
            , boolean flashAvailable
            , int sensorOrientation
            , Size[] availableSizes
            , Range<Integer>[] fpsRanges
            , SparseArray<String> effects
            , SparseArray<String> modes
            , Rect activeArraySize
            , float maxZoom
            , boolean focusEnabled) {
        this.id = id;
        this.activeArraySize = activeArraySize;
        this.frontFacing = frontFacing;
        this.flashAvailable = flashAvailable;
        this.sensorOrientation = sensorOrientation;
        this.availableSizes = availableSizes;
        this.fpsRanges = fpsRanges;
        this.effects = effects;
        this.modes = modes;
        this.maxZoom = maxZoom;
        this.focusEnabled = focusEnabled;
    }

    public Rect getActiveArraySize() {
        return activeArraySize;
    }

    public Size[] getAvailableSizes() {
        return availableSizes;
    }

    public SparseArray<String> getEffects() {
        return effects;
    }

    public Range<Integer>[] getFpsRanges() {
        return fpsRanges;
    }

    public String getId() {
        return id;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public SparseArray<String> getModes() {
        return modes;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    public boolean isFocusEnabled() {
        return focusEnabled;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }
}
