/*
 * Shared singleton button listener that cancels its dialog; cancel() also runs any cancel listener
 * set on that dialog.
 */
package app.dialog;

import android.content.DialogInterface;

public final class AbortClickListener implements DialogInterface.OnClickListener
{
    public static final AbortClickListener INSTANCE = new AbortClickListener();
    private AbortClickListener()
    {

    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
