/*
 * Applies a dialog choice of effect to a running Camera2 session: the name at position which in
 * effectNames is matched against the values of optionNames to find its key, which is stored, set
 * on the request builder and resent as the repeating request.
 */
package app.camera.listeners.api21;

import android.content.DialogInterface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;

import timber.log.Timber;

public class EffectModeSelector implements DialogInterface.OnClickListener
{
    public final Camera2 camera;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // With no session the click does nothing and effectMode is left as it was.
        if (camera.captureSession != null) {
            try {
                for (Integer key : camera.optionNames.keySet()) {
                    final String value = camera.optionNames.get(key);
                    // The first key whose name matches wins; if none matches, nothing changes.
                    if (value.equals(camera.effectNames.get(which))) {
                        camera.effectMode = key;
                        camera.requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, key);
                        camera.captureSession.setRepeatingRequest(camera.requestBuilder.build(), camera.captureCallback, null);
                        break;
                    }
                }
            } catch (CameraAccessException cae) {
                // A failed resend is only logged; effectMode and the builder already hold the new
                // key.
                Timber.e(cae);
            }
        }
    }

    public EffectModeSelector(Camera2 camera)
    {
        this.camera = camera;
    }
}
