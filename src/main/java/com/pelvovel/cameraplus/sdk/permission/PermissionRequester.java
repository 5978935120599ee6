package com.pelvovel.cameraplus.sdk.permission;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

/**
 * Asks the user for permissions and opens the matching settings screens.
 */
public interface PermissionRequester {

    void requestPermission(PermissionType type);

    boolean shouldShowPermissionRationale(PermissionType type);

    void showCustomDialog(DialogViewModel viewModel);

    void openPermissionSettings();

    void openSettings();

    void openLocationSettings();
}
