/*
 * Applies the scene mode picked in a dialog: which indexes supportedModes, the parameters go to
 * the camera, the preview restarts, and appliedMode stores the mode now held by parameters.
 */
package app.camera.listeners.api14;

import android.content.DialogInterface;

import com.pelvovel.goldcamera.camera2.cameraview.api14.Camera1;

public class SceneModeListener implements DialogInterface.OnClickListener
{
    public final Camera1 camera;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.camera.parameters.setSceneMode(this.camera.supportedModes.get(which));
        this.camera.camera.setParameters(this.camera.parameters);
        this.camera.camera.startPreview();

        this.camera.appliedMode = this.camera.parameters.getSceneMode();
    }

    public SceneModeListener(Camera1 camera)
    {
        this.camera = camera;
    }
}
