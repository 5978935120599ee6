/*
 * Starts permission prompts and settings screens from an activity. Before each prompt it sets the
 * type's shown flag in the "AppIntro" preferences, which AndroidPermissionChecker reads, then
 * calls ActivityCompat.requestPermissions with a per-type request code; the grant result is
 * delivered to the activity, not to this class. The other methods forward rationale checks to
 * ActivityCompat, show a dialog from a view model, or open system settings screens.
 */
package com.pelvovel.cameraplus.sdk.permission;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;

public class AndroidPermissionRequester implements PermissionRequester {

    public Activity activity;
    public SharedPreferences preferences;

    public AndroidPermissionRequester(@NonNull Activity activity) {
        // The activity itself is needed for prompts, rationale checks and startActivity.
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("AppIntro", MODE_PRIVATE);
    }

    @Override
    public void requestPermission(@NonNull PermissionType type) {
        switch (type) {
            case CAMERA:
                // The flag only ever goes from false to true; nothing here clears it.
                if (!preferences.getBoolean("Camera Permission", false))
                    preferences.edit().putBoolean("Camera Permission", true).apply();
                // Each type has its own request code (camera 4, storage 5, location 2, audio 6),
                // which comes back with the result.
                ActivityCompat.requestPermissions(activity, new String[]{CAMERA}, 4);
                break;
            case STORAGE:
                if (!preferences.getBoolean("Storage Permission", false))
                    preferences.edit().putBoolean("Storage Permission", true).apply();
                ActivityCompat.requestPermissions(activity, new String[]{WRITE_EXTERNAL_STORAGE}, 5);
                break;
            case LOCATION:
                if (!preferences.getBoolean("Location Permission", false))
                    preferences.edit().putBoolean("Location Permission", true).apply();
                // Only fine location is requested, although the checker also accepts a coarse
                // grant.
                ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION}, 2);
                break;
            case AUDIO:
                if (!preferences.getBoolean("Audio Permission", false))
                    preferences.edit().putBoolean("Audio Permission", true).apply();
                ActivityCompat.requestPermissions(activity, new String[]{RECORD_AUDIO}, 6);
                break;
        }

    }

    @Override
    public boolean shouldShowPermissionRationale(@NonNull PermissionType type) {
        // Types without a case always return false.
        switch (type) {
            case CAMERA:
                // Reflects the system's view of whether an earlier request for this type was
                // denied.
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA);
            case STORAGE:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE);
            case LOCATION:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_FINE_LOCATION);
            case AUDIO:
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, RECORD_AUDIO);
            default:
                return false;
        }
    }

    @Override
    public void showCustomDialog(@NonNull DialogViewModel viewModel) {
        QuickDialog.show(viewModel, activity);
    }

    @Override
    public void openPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI built from this app's package name opens this app's own details page,
        // where permissions can be changed.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }


    @Override
    public void openSettings() {
        Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(myIntent);
    }

    @Override
    public void openLocationSettings() {
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(myIntent);
    }
}
