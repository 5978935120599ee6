/*
 * Mutable holder for one camera session's state: the surface view, controllers, preview and camera
 * configs, image readers, the DeepAR instance and its listener, and two background handler
 * threads. The constructor stores the collaborators and defaults the preview size to 0x0 and the
 * mode to PHOTO. startThreads creates the camera and processing threads on demand, and
 * releaseResources closes the readers and quits the threads, nulling each field so a later
 * startThreads can build them again.
 */
package app.camera.capture;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraController;
import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewMode;
import com.pelvovel.goldcamera.camera.session.SessionController;

public class CameraSessionHolder
{
	public AutoFitSurfaceView surfaceView;
	public Size previewSize;
	public CameraController cameraController;
	public SessionController sessionController;
	public PreviewConfig previewConfig;
	public CameraConfig cameraConfig;
	public CameraConfig altCameraConfig;
	public PreviewMode mode;
	public ImageReader imageReader;
	public ImageReader secondImageReader;
	public DeepAR deepAR;
	public AREventListener arListener;
	public HandlerThread cameraThread;
	public Handler cameraHandler;
	public HandlerThread processingThread;
	public Handler processingHandler;

	public CameraSessionHolder(AutoFitSurfaceView surfaceView,
			CameraController cameraController, SessionController sessionController, DeepAR deepAR,
			AREventListener arListener)
	{
		super();

		this.surfaceView = surfaceView;
		this.cameraController = cameraController;
		this.sessionController = sessionController;
		this.deepAR = deepAR;
		this.arListener = arListener;
		this.previewSize = new Size(0, 0);
		this.mode = PreviewMode.PHOTO;
	}
	
	public void startThreads()
	{
		// Each thread is created only while its field is null, so a second startThreads call keeps
		// the running threads and handlers.
		if (cameraThread == null)
		{
			cameraThread = new HandlerThread("Camera Handler");

			cameraThread.start();

			// The handler is built after start because getLooper needs the thread running to
			// return its looper.
			cameraHandler = new Handler(cameraThread.getLooper());
		}

		if (processingThread == null)
		{
			processingThread = new HandlerThread("Processing Handler");

			processingThread.start();

			processingHandler = new Handler(processingThread.getLooper());
		}
	}
	
	public void releaseResources()
	{
		if (secondImageReader != null)
		{
			secondImageReader.close();
			secondImageReader = null;
		}

		if (imageReader != null)
		{
			imageReader.close();
			imageReader = null;
		}

		if (cameraThread != null)
		{
			// quitSafely lets messages already due finish before the looper stops; the handler is
			// nulled together with its thread.
			cameraThread.quitSafely();
			cameraThread = null;
			cameraHandler = null;
		}

		if (processingThread != null)
		{
			processingThread.quitSafely();
			processingThread = null;
			processingHandler = null;
		}
	}
	
}
