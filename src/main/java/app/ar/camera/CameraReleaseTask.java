/*
 * Runnable that shuts down a grabber state's camera and reopens it through the state's static
 * open, storing the new width and height before the reopen.
 */
package app.ar.camera;

import com.pelvovel.goldcamera.ar.CameraGrabber;

public class CameraReleaseTask implements Runnable {
	public final CameraGrabber.CameraGrabberState grabber;
	public final int width;
	public final int height;

	public CameraReleaseTask(CameraGrabber.CameraGrabberState grabber, int width, int height) {
		this.grabber = grabber;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		grabber.camera.stopPreview();
		grabber.camera.setPreviewCallbackWithBuffer(null);
		grabber.camera.release();
		// The field is cleared after release, so the state holds no released camera when open is
		// called.
		grabber.camera = null;
		grabber.width = this.width;
		grabber.height = this.height;

		CameraGrabber.CameraGrabberState.open(grabber);
	}
}
