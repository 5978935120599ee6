/*
 * Names the four preview modes the controller can switch between.
 */
package com.pelvovel.goldcamera.camera.preview;

public enum PreviewMode {
    OFF,
    PHOTO,
    VIDEO,
    AR
}
