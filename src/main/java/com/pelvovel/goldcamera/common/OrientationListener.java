package com.pelvovel.goldcamera.common;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

/**
 * Turns sensor angles into a ScreenOrientation. It switches only after the angle moves 75 degrees
 * or more from the current orientation's angle.
 */
public class OrientationListener extends OrientationEventListener {
    public MutableLiveData<ScreenOrientation> orientation;
    public boolean naturalLandscape;

    public OrientationListener(Activity context) {
        super(context);
        initialize(context);
    }

    public OrientationListener(Activity context, int rate) {
        super(context, rate);
        initialize(context);
    }

    public final void initialize(Activity context) {
        orientation = new MutableLiveData<>();
        orientation.setValue(ScreenOrientation.PORTRAIT);

        Display display = context.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // Get the natural display orientation (portrait/landscape for phone/tablet)
        Point size = new Point();
        display.getSize(size);

        // Determine if the display is currently rotated by 90 or 270 degrees
        boolean isCurrentOrientationLandscape = rotation != Surface.ROTATION_0 &&
                rotation != Surface.ROTATION_180;

        // Determine if natural orientation is landscape using current orientation and measured size
        naturalLandscape = isCurrentOrientationLandscape ? size.x <= size.y : size.x > size.y;
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int angle;

        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        if (naturalLandscape) {
            // We're faking portrait orientation on landscape devices
            orientation += 270;
            orientation %= 360;
        }

        // Convert to orientation angle for rotated view
        angle = (360 - orientation) % 360;

        // initialize seeds PORTRAIT, so the value is non-null. It can still lag behind a value
        // that was posted but not yet delivered.
        int currentAngle = this.orientation.getValue().getAngle();

        int thresholdAngle1 = currentAngle + 75;
        int thresholdAngle2 = currentAngle - 75;
        int shiftedAngle;

        if (thresholdAngle2 < 0) {
            // Shift the range so that its lower bound is 0
            shiftedAngle = (angle - thresholdAngle2) % 360;
            thresholdAngle1 -= thresholdAngle2;
            thresholdAngle2 = 0;
        } else {
            shiftedAngle = angle;
        }

        // Only change orientations once the angle leaves the current range
        if (shiftedAngle >= thresholdAngle1 || shiftedAngle <= thresholdAngle2) {
            ScreenOrientation newOrientation = ScreenOrientation.fromAngle(angle);

            // Posts only on an actual change, so observers are not re-notified with the same
            // orientation.
            if (this.orientation.getValue() == null ||
                this.orientation.getValue() != newOrientation)
            {
                this.orientation.postValue(newOrientation);
            }
        }
    }
}
