/*
 * Shared singleton click listener that dismisses whichever dialog was clicked, whatever button was
 * pressed.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {

    public static final DismissDialogListener instance = new DismissDialogListener();

    private DismissDialogListener() { }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
