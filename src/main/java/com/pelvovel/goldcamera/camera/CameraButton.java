/*
 * Lists five button identifiers, from OPEN to ACTION.
 */
package com.pelvovel.goldcamera.camera;

public enum CameraButton {OPEN, SWITCH_CAMERA, FILTER, GALLERY, ACTION}
