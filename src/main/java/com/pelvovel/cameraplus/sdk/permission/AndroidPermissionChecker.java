/*
 * Answers permission queries for the four permission types from live grant status and from values
 * in the "AppIntro" preferences file. hasPermission asks the system; hasPermissionBeenShown reads
 * the flags AndroidPermissionRequester sets before prompting; updatePermissionState stores a 1/0
 * snapshot of the current grant, and hasPermissionChanged compares that snapshot with the live
 * status. updatePermissionState must have run for a type before hasPermissionChanged can report
 * true for it.
 */
package com.pelvovel.cameraplus.sdk.permission;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class AndroidPermissionChecker implements PermissionChecker {

    public Context context;
    public SharedPreferences preferences;

    public AndroidPermissionChecker(@NonNull Context context) {
        // Holds the application context rather than the caller's, so no activity stays referenced.
        this.context = context.getApplicationContext();
        // Same file and keys as AndroidPermissionRequester, which is how the shown flags it writes
        // are read here.
        this.preferences = context.getSharedPreferences("AppIntro", MODE_PRIVATE);
    }

    @Override
    public boolean hasPermission(@NonNull PermissionType type) {
        switch (type) {
            case CAMERA:
                return ContextCompat.checkSelfPermission(context, CAMERA) == PackageManager.PERMISSION_GRANTED;
            case STORAGE:
                return ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            case LOCATION:
                // Either a coarse or a fine grant counts as location access, while the requester
                // asks only for fine.
                return ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            case AUDIO:
                return ContextCompat.checkSelfPermission(context, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            default:
                return false;
        }
    }

    @Override
    public boolean hasPermissionBeenShown(@NonNull PermissionType type) {
        switch (type) {
            case CAMERA:
                // Defaults to false, so a type never prompted reads as not shown.
                return preferences.getBoolean("Camera Permission", false);
            case STORAGE:
                return preferences.getBoolean("Storage Permission", false);
            case LOCATION:
                return preferences.getBoolean("Location Permission", false);
            case AUDIO:
                return preferences.getBoolean("Audio Permission", false);
            default:
                return false;
        }
    }

    @Override
    public boolean hasPermissionChanged(@NonNull PermissionType type) {
        // Stored snapshot: -1 when never saved, otherwise 1 for granted and 0 for denied.
        int state;
        switch (type) {
            case CAMERA:
                state = preferences.getInt("camera_state", -1);
                break;
            case STORAGE:
                state = preferences.getInt("storage_state", -1);
                break;
            case LOCATION:
                state = preferences.getInt("location_state", -1);
                break;
            case AUDIO:
                state = preferences.getInt("audio_state", -1);
                break;
            default:
                state = -1;
                break;
        }

        // E.g. stored 1 with the permission now denied gives true != false, so true; a stored -1
        // always gives false.
        return state != -1 && (state == 1) != hasPermission(type);
    }


    @Override
    public void updatePermissionState(@NonNull PermissionType type) {
        // Snapshot of the grant at this moment, later compared by hasPermissionChanged.
        int state = hasPermission(type) ? 1 : 0;
        switch (type) {
            case CAMERA:
                preferences.edit().putInt("camera_state", state).apply();
                break;
            case STORAGE:
                preferences.edit().putInt("storage_state", state).apply();
                break;
            case LOCATION:
                preferences.edit().putInt("location_state", state).apply();
                break;
            case AUDIO:
                preferences.edit().putInt("audio_state", state).apply();
                break;
        }
    }
}
