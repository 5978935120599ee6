/*
 * Starts a recording session on a Camera2 device. It closes any open capture session, sets up the
 * media recorder, then builds a record-template request that feeds both the preview texture and
 * the recorder surface. Once the session is configured it restores any stored effect and scene
 * mode, starts the repeating request, starts the recorder and notifies the callback. The
 * constructor captures the recorder settings so the work can run later as a Runnable.
 */
package app.camera.listeners.api21;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PreviewStarter implements Runnable
{
    public final Camera2 camera;
    public final String  filePath;
    public final float   latitude;
    public final float   longitude;
    public final int     orientation;

    @Override
    public void run() {
        try {
            // Without an open device there is nothing to record from, so the run ends quietly.
            if (camera.cameraDevice == null)
                return;

            // The old session is closed before a new one is created for the new pair of surfaces.
            if (camera.captureSession != null) {
                camera.captureSession.close();
                camera.captureSession = null;
            }

            // Runs before the recorder surface is read below; MediaRecorder hands out its surface
            // only after prepare().
            Camera2.prepareMediaRecorder(camera, filePath, latitude, longitude, orientation);
            final SurfaceTexture surfaceTexture = (SurfaceTexture) camera.mPreview.getSurfaceTexture();

            // We configure the size of default buffer to be the size of camera preview we want.
            surfaceTexture.setDefaultBufferSize(camera.captureSize.getWidth(), camera.captureSize.getHeight());

            // Recording request that feeds both the preview and the recorder surface.
            camera.requestBuilder = camera.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            // Each surface goes both into the session list and onto the request, because a request
            // may only target surfaces the session was created with.
            final List<Surface> surfaces = new ArrayList<>();

            final Surface surface = new Surface(surfaceTexture);
            surfaces.add(surface);
            camera.requestBuilder.addTarget(surface);

            final Surface recorderSurface = camera.mediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            camera.requestBuilder.addTarget(recorderSurface);

            // Here, we create a CameraCaptureSession for camera preview.
            camera.cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // When the session is ready, we start displaying the preview.
                    camera.captureSession = session;
                    try {
                        // The device may have been closed while the session was being configured.
                        if (camera.cameraDevice != null) {
                            // A value of -1 means no effect has been chosen, so the template's
                            // default stays.
                            if (camera.effectMode != -1)
                                camera.requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, camera.effectMode);
                            // A scene mode only takes effect when CONTROL_MODE is USE_SCENE_MODE,
                            // so both keys are set together.
                            if (camera.sceneMode != -1)
                            {
                                camera.requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                                camera.requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, camera.sceneMode);
                            }

                            camera.captureSession.setRepeatingRequest(camera.requestBuilder.build(), null, null);
                        }
                    } catch (CameraAccessException e) {
                        Timber.e(e);
                    }

                    // These steps run even if setting the repeating request failed, because that
                    // catch only logs.
                    camera.isRecording = true;
                    camera.mediaRecorder.start();
                    camera.mCallback.onPreviewStarted();
                }

                // On a failed configuration no session is stored, the recorder is not started and
                // no callback fires.
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                }
            }, null);
        } catch (CameraAccessException | IOException e) {
            // Failures while setting up the recorder or creating the session are logged and the
            // run ends; any earlier session is already closed by then.
            Timber.e(e);
        }
    }

    public PreviewStarter(Camera2 camera, String filePath, float latitude, float longitude, int orientation)
    {
        this.camera      = camera;
        this.filePath    = filePath;
        this.latitude    = latitude;
        this.longitude   = longitude;
        this.orientation = orientation;
    }
}
