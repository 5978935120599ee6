/*
 * Capture callback that runs the base onCaptureStarted and then sets the photo capture task's
 * captureState to FOCUSING as soon as the camera reports that a capture has started, writing the
 * task's field directly.
 */
package app.camera.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

import com.pelvovel.goldcamera.camera.preview.PhotoCaptureTask;

public class FocusingCaptureCallback extends CameraCaptureSession.CaptureCallback
{
	public final PhotoCaptureTask task;

	public FocusingCaptureCallback(PhotoCaptureTask task)
	{
		super();
		this.task = task;
	}

	@Override
	public void onCaptureStarted(@NonNull CameraCaptureSession session,
			@NonNull CaptureRequest request, long timestamp, long frameNumber)
	{
		super.onCaptureStarted(session, request, timestamp, frameNumber);

		task.captureState = PhotoCaptureTask.CaptureState.FOCUSING;
	}
}
