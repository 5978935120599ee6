/*
 * Applies the color effect picked in a dialog: which indexes supportedEffects, the parameters are
 * pushed to the camera, the preview restarts, and appliedEffect records the effect now held by
 * parameters.
 */
package app.camera.listeners.api14;

import android.content.DialogInterface;

import com.pelvovel.goldcamera.camera2.cameraview.api14.Camera1;

public class ColorEffectListener implements DialogInterface.OnClickListener
{
    public final Camera1 camera;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.camera.parameters.setColorEffect(camera.supportedEffects.get(which));
        this.camera.camera.setParameters(camera.parameters);
        this.camera.camera.startPreview();
        this.camera.appliedEffect = this.camera.parameters.getColorEffect();
    }

    public ColorEffectListener(Camera1 camera)
    {
        this.camera = camera;
    }
}
