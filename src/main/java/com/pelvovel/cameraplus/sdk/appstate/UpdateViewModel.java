/*
 * Builds the update prompt's dialog model, with a forced variant for unsupported versions and an
 * optional one otherwise, and opens this app's store listing from its buttons.
 */
package com.pelvovel.cameraplus.sdk.appstate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public class UpdateViewModel {
    public boolean unsupported;

    public UpdateViewModel(boolean unsupported) {
        this.unsupported = unsupported;
    }

    /**
     * Tries the store app's market: link first; if no activity can handle it, opens the same
     * listing in the browser.
     */
    public final void openPlayStore(Activity activity) {
        final String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public DialogViewModel getDialogViewModel(Activity activity) {
        DialogViewModel model = new DialogViewModel();
        // An unsupported version gets a dialog that can't be cancelled and only offers the store,
        // and that button does not dismiss it. The other case can be cancelled, and both of its
        // buttons dismiss it.
        if (unsupported) {
            model.setTitle("TIME TO UPDATE!");
            model.setCancelable(false);
            model.setMessage("You are using a version that is no longer supported. Please update to continue using the camera.");
            model.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Go To PlayStore", (dialog, which) -> openPlayStore(activity)));
        }
        else {
            model.setTitle("PREVIOUS VERSION");
            model.setCancelable(true);
            model.setMessage("An improved and updated version is available. Would you like to update now? It's easy and quick!");
            model.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Yes, go to PlayStore", (dialog, which) -> {
                openPlayStore(activity);
                dialog.dismiss();
            }));
            model.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE, "No, not right now", (dialog, which) -> dialog.dismiss()));
        }
        return model;
    }
}
