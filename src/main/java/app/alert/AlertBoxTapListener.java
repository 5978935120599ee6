/*
 * Forwards every click on the view it is attached to into alertBox.onTapped(); which view was
 * clicked is ignored.
 */
package app.alert;

import android.view.View;

import com.pelvovel.goldcamera.alertbox.AlertBox;

public final class AlertBoxTapListener implements View.OnClickListener
{
    private final AlertBox alertBox;

    @Override
    public final void onClick(View view)
    {
        alertBox.onTapped();
    }

    public AlertBoxTapListener(AlertBox alertBox)
    {
        this.alertBox = alertBox;
    }
}
