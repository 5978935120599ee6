/*
 * Plain enum of six button constants, with no fields or logic.
 */
package com.pelvovel.cameraplus.sdk.userevent;

public enum GalleryButton {
    BACK,
    ALBUM,
    MORE,
    SHARE,
    EDIT,
    DELETE
}
