package com.pelvovel.goldcamera.camera;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the camera screen: the top and bottom bars report their button taps here.
 */
public interface OnCameraButtonListener {
    void onClick(Fragment fragment, CameraButton button);
}
