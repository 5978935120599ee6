/*
 * Dialog click listener that, whatever button is pressed, asks the stored requester to open the
 * permission settings and then dismisses the dialog.
 */
package app.ui.permission;

import android.content.DialogInterface;

import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;

public final class PermissionSettingsListener implements DialogInterface.OnClickListener {

    private final PermissionRequester permissionRequester;

    public PermissionSettingsListener(PermissionRequester permissionRequester) {
        this.permissionRequester = permissionRequester;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.permissionRequester.openPermissionSettings();
        dialog.dismiss();
    }
}
