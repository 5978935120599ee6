/*
 * Watches device orientation events and, when the display's rotation changes, turns the Surface
 * rotation constant into degrees and pushes them to the camera view's implementation.
 * updateOrientation casts this to CameraView.OrientationHandler, so a subclass must be that type,
 * and display must be set before any change is reported.
 */
package app.camera.listeners;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.pelvovel.goldcamera.camera2.cameraview.CameraView;

public abstract class DisplayOrientationHandler
{
    /**
     * Maps Surface.ROTATION_* constants to degrees, e.g. ROTATION_90 gives 90; SparseIntArray.get
     * returns 0 for an unmapped key.
     */
    public static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();

    static {
        ROTATION_DEGREES.put(Surface.ROTATION_0 , 0  );
        ROTATION_DEGREES.put(Surface.ROTATION_90 , 90 );
        ROTATION_DEGREES.put(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.put(Surface.ROTATION_270, 270);
    }

    public final OrientationEventListener orientationListener;

    public Display display;
    public int orientation = 0;

    public DisplayOrientationHandler(Context context) {
        // This listener delivers events only after enable() is called on it.
        this.orientationListener = new OrientationEventListener(context) {
            // Starts at -1, which matches no rotation constant, so the first valid event always
            // triggers an update.
            public int lastRotation = -1;
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN && display != null) {
                    final int rotation = display.getRotation();
                    // Sensor events fire for every small tilt; only a change in the display's
                    // rotation updates the camera.
                    if (lastRotation != rotation) {
                        lastRotation = rotation;
                        updateOrientation(ROTATION_DEGREES.get(rotation));
                    }
                }
            }
        };
    }

    public void updateOrientation(int orientation)
    {
        this.orientation = orientation;
        ((CameraView.OrientationHandler)this).cameraView.impl.setDisplayOrientation(orientation);
    }
}
