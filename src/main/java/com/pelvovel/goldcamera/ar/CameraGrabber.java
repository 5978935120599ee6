/*
 * Feeds camera preview frames to a DeepAR instance. Every camera call is posted to one
 * HandlerThread, so opening, resizing, previewing and releasing run in posting order on that
 * thread. The shared CameraGrabberState holds the camera, the requested size and the frame
 * receiver. Its open method sets up an NV21 preview on an offscreen SurfaceTexture and installs a
 * callback that copies each frame into one of two direct buffers before passing it on.
 * releaseCamera posts the teardown and then quits the thread, so nothing posted after it runs.
 */
package com.pelvovel.goldcamera.ar;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import ai.deepar.ar.DeepAR;

import app.ar.camera.CameraReleaseTask;
import app.ar.camera.CameraRestartTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

/**
 * Grabs NV21 preview frames from an android.hardware.Camera and hands them to DeepAR. The camera is
 * opened, restarted and released on the grabber's own thread (app.ar.camera's tasks).
 */
@SuppressWarnings("deprecation")
public class CameraGrabber {

    /**
     * Frames take turns across this many direct buffers, and the camera is given the same number
     * of byte arrays to fill.
     */
    public static final int NUMBER_OF_BUFFERS = 2;

    public final HandlerThread thread = new HandlerThread("CameraGrabber");
    public final Handler handler;
    public final CameraGrabberState state;

    public CameraGrabber(int cameraFacing, int width, int height, DeepAR frameReceiver) {
        state = new CameraGrabberState(cameraFacing, width, height, frameReceiver);
        // The thread must be started first: getLooper returns null for a thread that is not
        // running, and the Handler could not be built.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Opens the camera and starts its preview.
     */
    public void initCamera() {
        handler.post(new CameraRestartTask(state));
    }

    /**
     * Reopens the camera at another preview size and starts its preview again.
     */
    public void changeResolution(int width, int height) {
        handler.post(new CameraReleaseTask(state, width, height));
        // This is posted after the release task on the same thread, so it runs only once that task
        // has finished. startPreview does nothing if no camera is open at that point.
        handler.post(state::startPreview);
    }

    public void releaseCamera() {
        handler.post(() -> {
            if (state.camera != null) {
                state.camera.stopPreview();
                state.camera.setPreviewCallbackWithBuffer(null);
                state.camera.release();
                state.camera = null;
            }
        });
        // quitSafely still runs the teardown posted just above before the looper stops.
        thread.quitSafely();
    }

    /**
     * The grabber's camera and what it is opened with.
     */
    public static class CameraGrabberState {
        public Camera camera;
        public int cameraFacing;
        public int width;
        public int height;
        public DeepAR frameReceiver;
        public final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        public ByteBuffer[] buffers;
        public int currentBuffer;

        public CameraGrabberState(int cameraFacing, int width, int height, DeepAR frameReceiver) {
            this.cameraFacing = cameraFacing;
            this.width = width;
            this.height = height;
            this.frameReceiver = frameReceiver;
        }

        /**
         * Opens the camera (unless it is open) with a width x height NV21 preview whose frames go
         * to the frame receiver; the front camera's frames are mirrored.
         */
        public static void open(final CameraGrabberState state) {
            if (state.camera != null) {
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // If no camera has the requested facing, camera 0 is used.
            int cameraId = 0;
            for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == state.cameraFacing) {
                    cameraId = i;
                    break;
                }
            }
            Camera.getCameraInfo(cameraId, info);
            final int orientation = info.orientation;
            final boolean mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            state.camera = Camera.open(cameraId);
            Camera.Parameters parameters = state.camera.getParameters();
            parameters.setPreviewSize(state.width, state.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            state.camera.setParameters(parameters);

            // NV21 takes 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes
            // per frame.
            int bufferSize = state.width * state.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            state.buffers = new ByteBuffer[NUMBER_OF_BUFFERS];
            for (int i = 0; i < NUMBER_OF_BUFFERS; i++) {
                state.buffers[i] = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
                state.camera.addCallbackBuffer(new byte[bufferSize]);
            }
            state.camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Each frame is copied out of the camera's array into the next direct buffer,
                    // rewound to position 0, and handed over. With two buffers, frames 0, 1 and 2
                    // use buffers 0, 1 and 0.
                    ByteBuffer buffer = state.buffers[state.currentBuffer];
                    buffer.clear();
                    buffer.put(data);
                    buffer.position(0);
                    state.frameReceiver.receiveFrame(buffer, state.width, state.height, orientation, mirror);
                    state.currentBuffer = (state.currentBuffer + 1) % NUMBER_OF_BUFFERS;
                    // Handing the array back lets the camera fill it again. Without this, both
                    // arrays would be used up and the callbacks would stop.
                    camera.addCallbackBuffer(data);
                }
            });
            try {
                state.camera.setPreviewTexture(state.surfaceTexture);
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        public void startPreview() {
            if (camera != null) {
                camera.startPreview();
            }
        }
    }
}
