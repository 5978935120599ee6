package com.pelvovel.goldcamera.camera2.cameraview.base;

/**
 * Values shared by CameraView and its implementations; they equal CameraView's FACING_ and FLASH_
 * constants.
 */
public interface Constants {

    AspectRatio DEFAULT_ASPECT_RATIO = new AspectRatio(4, 3);

    int FACING_BACK = 0;
    int FACING_FRONT = 1;

    int FLASH_OFF = 0;
    int FLASH_ON = 1;
    int FLASH_TORCH = 2;
    int FLASH_AUTO = 3;
    int FLASH_RED_EYE = 4;
}
