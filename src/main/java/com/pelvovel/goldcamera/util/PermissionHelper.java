/*
 * Checks Android runtime permissions and, when one is missing, asks the system for it with
 * ActivityCompat.requestPermissions and one of the request codes declared here. The user's answer
 * is not returned by these methods; it reaches the activity's onRequestPermissionsResult with the
 * same request code, so callers match results against these constants. The dialog helpers either
 * ask again for a single permission or open this app's details page in system settings. The audio
 * path also reports a permission-seen event to the platform's user event reporter before asking.
 */
package com.pelvovel.goldcamera.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.userevent.PermissionSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.goldcamera.GoldCamera;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Request codes passed to requestPermissions; each value tells the activity which request a
     * result belongs to, so the codes must stay distinct from each other.
     */
    public static final int REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE = 1;

    public static final int REQUEST_GPS = 2;
    public static final int REQUEST_SMS = 3;
    public static final int REQUEST_CAMERA = 4;
    public static final int REQUEST_STORAGE = 5;
    public static final int REQUEST_AUDIO = 6;

    /**
     * Aliases of the platform permission strings, so callers can name them through this class.
     */
    public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    public static final String ACCESS_NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;
    /**
     * Returns true only when RECORD_AUDIO is already granted; otherwise it starts the request and
     * returns false at once, because the user's answer comes later through the activity's result
     * callback with REQUEST_AUDIO.
     */
    public static boolean checkAudioPermission(final Activity activity)
    {
        if(ContextCompat.checkSelfPermission(activity, RECORD_AUDIO)==android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
           return true;
        }
        else
        {
            requestAudioPermission(activity);
            return false;
        }
    }
    public static void requestAudioPermission(final Activity activity)
    {
        // The seen event is reported on the camera screen each time a request is made, before the
        // system prompt, whatever the user then chooses.
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new PermissionSessionEvent(PermissionType.AUDIO, PermissionSessionEvent.Action.SEEN, Screen.CAMERA));
        ActivityCompat.requestPermissions(activity,new String[]{RECORD_AUDIO},REQUEST_AUDIO);
    }

    /**
     * Requests one permission under requestCode only if the context does not hold it yet; when it
     * is already granted nothing is requested and no result callback follows.
     */
    public static void checkPermission(final Activity activity, Context context, final int requestCode, final String permission, String message) {
        if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Plain message dialog whose OK button runs okListener, for example to request again after
     * explaining why.
     */
    public static void showMessageOK(Activity activity, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * The dialog cannot be closed with back or an outside tap, so its single button, which opens
     * this app's settings page, is the only way out.
     */
    public static void showSettingDialog(final Activity activity, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Open settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package Uri built from the activity's own package name makes the
                        // details screen show this app.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Unlike showSettingDialog, this one has a fixed video message, a Cancel button and stays
     * cancellable, since the builder's default is kept.
     */
    public static void showSettingAlertPermission(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("To use video, the app needs to access your video camera. Do you want to enable video?");
        builder.setPositiveButton("Settings", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);

                });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();


    }

    /**
     * Non-cancellable dialog whose only button asks again for the one permission, reusing
     * requestCode so the new answer reaches the same result handling.
     */
    public static void showCustomDialogFor(final Activity activity, final int requestCode, final String permission, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "CHOOSE AGAIN",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Gathers the listed permissions that the activity does not hold and requests them together in
     * one prompt under requestCode. For example, with CAMERA granted and RECORD_AUDIO missing,
     * only RECORD_AUDIO is requested. When nothing is missing, no request is made and no callback
     * follows.
     */
    public static void checkMultiplePermissions(Activity activity, Context context, final int requestCode, ArrayList<String> permissions) {
        List<String> missingPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
                // The result is not used; all missing permissions are requested below
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missingPermissions.size() > 0) {
            // The presized array comes back filled with the missing permissions in list order.
            ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);

        }
    }
}
