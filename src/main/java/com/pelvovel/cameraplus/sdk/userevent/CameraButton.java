/*
 * Plain enum of eight button constants, with no fields or logic.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public enum CameraButton {
    GEOFILTER,
    MODE,
    EFFECT,
    TIMER,
    FLASH,
    FLIP,
    VIDEO,
    GALLERY
}
