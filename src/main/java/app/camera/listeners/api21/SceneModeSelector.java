/*
 * Applies a dialog choice of scene mode to the running Camera2 session: the name at position which
 * in modeNames is matched against the values of optionNames, and the matching key is stored, set
 * on the request builder and resent as the repeating request.
 */
package app.camera.listeners.api21;

import android.content.DialogInterface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;

import timber.log.Timber;

public class SceneModeSelector implements DialogInterface.OnClickListener
{
    public final Camera2 camera;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Clicks before a session exists are ignored, and the mode is not stored either.
        if (camera.captureSession == null) {
            return;
        }
        try {
            // Linear scan over the keys; the first whose name matches wins, and no match leaves
            // everything as it was.
            for (Integer key : camera.optionNames.keySet()) {
                final String value = camera.optionNames.get(key);
                if (value.equals(camera.modeNames.get(which))) {
                    camera.sceneMode = key;
                    // CONTROL_SCENE_MODE is honoured only when CONTROL_MODE is USE_SCENE_MODE, so
                    // both must be set.
                    camera.requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    camera.requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, key);
                    camera.captureSession.setRepeatingRequest(camera.requestBuilder.build(), camera.captureCallback, null);
                    break;
                }
            }
        } catch (CameraAccessException cae) {
            // A failed resend is only logged; sceneMode and the builder keep the new key.
            Timber.e(cae);
        }
    }

    public SceneModeSelector(Camera2 camera)
    {
        this.camera = camera;
    }
}
