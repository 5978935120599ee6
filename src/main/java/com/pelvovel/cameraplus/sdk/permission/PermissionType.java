/*
 * Four permission kinds that the checker and requester map to manifest permissions.
 */
package com.pelvovel.cameraplus.sdk.permission;

public enum PermissionType {
    CAMERA,
    STORAGE,
    LOCATION,
    AUDIO
}
