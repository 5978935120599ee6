package com.pelvovel.cameraplus.sdk.permission;

/**
 * Reads the grant of each permission and whether it changed since last stored.
 */
public interface PermissionChecker {

    boolean hasPermission(PermissionType type);

    boolean hasPermissionBeenShown(PermissionType type);

    boolean hasPermissionChanged(PermissionType type);

    void updatePermissionState(PermissionType type);
}
