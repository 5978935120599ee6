package com.pelvovel.cameraplus.sdk.userevent;

/**
 * The screen the user is on, kept by UserEventReporter. Events report it lowercased.
 */
public enum Screen {
    INTRO,
    CAMERA,
    GALLERY
}
