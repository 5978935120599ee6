/*
 * Capture callback that, once the precapture request completes, sends one preview-template request
 * that cancels the autofocus trigger and, on API 23 and up, the auto-exposure precapture trigger.
 * The request targets the preview surface, runs on the camera handler, and its completion ends in
 * completeCallback.onComplete(null).
 */
package app.camera.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelvovel.goldcamera.camera.preview.PhotoCaptureTask;
import com.pelvovel.goldcamera.camera.preview.PreviewUtil;

import timber.log.Timber;

public class PrecaptureCaptureCallback extends CameraCaptureSession.CaptureCallback
{
	public final PhotoCaptureTask task;

	public PrecaptureCaptureCallback(PhotoCaptureTask task)
	{
		super();
		this.task = task;
	}

	@Override
	public void onCaptureCompleted(@NonNull CameraCaptureSession session,
			@NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
	{
		super.onCaptureCompleted(session, request, result);

		try
		{
			CaptureRequest.Builder builder = task.previewContext.cameraController.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

			builder.addTarget(task.previewContext.surfaceView.getHolder().getSurface());

			// The preview config's settings are applied before the trigger values are set, so the
			// cancel values are the ones sent.
			PreviewUtil.applyCaptureSettings(builder, task.previewContext.previewConfig, true);

			builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

			// CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL exists only from API 23 (M), hence the version
			// check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
			}
			
			task.previewContext.sessionController.getSession().capture(builder.build(), new CameraCaptureSession.CaptureCallback()
			{
				@Override
				public void onCaptureCompleted(@NonNull CameraCaptureSession session,
											   @NonNull CaptureRequest request, @NonNull TotalCaptureResult result)
				{
					super.onCaptureCompleted(session, request, result);

					task.completeCallback.onComplete(null);
				}
			}, task.previewContext.cameraHandler);
		}
		catch(CameraAccessException e)
		{
			// On CameraAccessException the completion callback still fires with null, so the
			// caller is not left waiting.
			Timber.e(e);

			task.completeCallback.onComplete(null);
		}
	}
}
