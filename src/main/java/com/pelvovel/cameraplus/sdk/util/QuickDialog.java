/*
 * Turns a DialogViewModel into an AlertDialog on the given activity and shows it at once,
 * returning nothing to the caller.
 */
package com.pelvovel.cameraplus.sdk.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

/**
 * Shows the dialog a DialogViewModel describes: title, message, buttons and cancelable.
 */
public class QuickDialog {

    public static void show(DialogViewModel viewModel, Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(viewModel.getTitle());
        alertDialog.setMessage(viewModel.getMessage());
        for (DialogViewModel.Button button : viewModel.getButtons()) {
            // Each button fills the slot its getWhichButton names, so a later button with the same
            // slot replaces the earlier one.
            alertDialog.setButton(button.getWhichButton(), button.getText(), button.getOnClickListener());
        }
        alertDialog.setCancelable(viewModel.isCancelable());
        alertDialog.show();
    }
}
