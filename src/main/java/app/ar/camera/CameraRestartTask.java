/*
 * Runnable that reopens a grabber state's camera through the static open method and then starts
 * its preview, in that order.
 */
package app.ar.camera;

import com.pelvovel.goldcamera.ar.CameraGrabber;

public class CameraRestartTask implements Runnable {
	public final CameraGrabber.CameraGrabberState grabber;

	public CameraRestartTask(CameraGrabber.CameraGrabberState grabber) {
		this.grabber = grabber;
	}

	@Override
	public void run() {
		CameraGrabber.CameraGrabberState.open(grabber);
		grabber.startPreview();
	}
}
