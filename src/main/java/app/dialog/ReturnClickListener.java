/*
 * A single shared instance cancels the dialog on any button click; cancel() then runs the dialog's
 * cancel listener, if set.
 */
package app.dialog;

import android.content.DialogInterface;

public final class ReturnClickListener implements DialogInterface.OnClickListener
{
    public static final ReturnClickListener INSTANCE = new ReturnClickListener();
    private ReturnClickListener()
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
