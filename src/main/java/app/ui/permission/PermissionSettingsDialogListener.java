/*
 * Dialog click listener that, for any button, opens the permission settings through the stored
 * requester and then dismisses the dialog, doing the same steps as PermissionSettingsListener.
 */
package app.ui.permission;

import android.content.DialogInterface;

import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;

public final class PermissionSettingsDialogListener implements DialogInterface.OnClickListener {

    private final PermissionRequester permissionRequester;

    public PermissionSettingsDialogListener(PermissionRequester permissionRequester) {
        this.permissionRequester = permissionRequester;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.permissionRequester.openPermissionSettings();
        dialog.dismiss();
    }
}
