/*
 * Bundles the settings for one capture into a value object. The constructor sets all of its
 * fields, the getters read them, and it has no behaviour of its own.
 */
package com.pelvovel.goldcamera.camera;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.framepager.FramePage;

/**
 * Shares its simple name with camera2's CaptureRequest. In this package the unqualified name means
 * this class, unless a file imports the camera2 one by name.
 */
public class CaptureRequest {

    public ScreenOrientation screenOrientation;

    public GeoLocation geoLocation;

    public FramePage framePage;

    public boolean frontCamera;

    public boolean arMode;

    public CaptureRequest(ScreenOrientation screenOrientation
            , GeoLocation geoLocation, FramePage framePage, boolean frontCamera, boolean arMode) {
        this.screenOrientation = screenOrientation;
        this.geoLocation = geoLocation;
        this.framePage = framePage;
        this.frontCamera = frontCamera;
        this.arMode = arMode;
    }

    public FramePage getFramePage() {
        return framePage;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public boolean isArMode() {
        return arMode;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }
}
