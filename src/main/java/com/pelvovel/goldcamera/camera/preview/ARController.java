/*
 * Connects camera2 frames to DeepAR. onImageAvailable converts each YUV image to NV21 bytes and
 * feeds them to DeepAR, which renders into the surface given to start. Recording is a small state
 * machine in recordState: the start, pause, resume and stop methods change it and call DeepAR, and
 * DeepAR's recording callbacks finish each transition and fire the stored one-shot callbacks.
 * Every DeepAR event is also forwarded to the outer listener. setCameraConfig should run before
 * frames or recordings so that size, orientation and facing are known.
 */
package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.CameraConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ARController implements ai.deepar.ar.AREventListener {
    
    // Outer receiver; each DeepAR event handled below is forwarded to it before any local
    // bookkeeping.
    public AREventListener listener;
    public boolean frontFacing;
    public int previewWidth;
    public int previewHeight;
    public int sensorOrientation;
    public DeepAR deepAR;
    // Moves OFF -> STARTING -> RECORDING <-> PAUSED -> STOPPING -> OFF; only DeepAR's recording
    // callbacks move it out of STARTING and STOPPING.
    public RecordState recordState;
    
    // timing
    public long recordStartTime;
    
    // callbacks
    public Callback<Boolean> startCallback;
    // Receives the recording length in milliseconds when videoRecordingFinished arrives.
    public Callback<Long> stopCallback;
    // Set on each capturePhoto call and cleared after screenshotTaken, so a second capture before
    // the first screenshot replaces the earlier callback.
    public Callback<byte[]> photoCallback;
    
    // frame processing
    public byte[] frameBuffer;
    // Scratch row of at least the first plane's row stride, used by the NV21 conversion.
    public byte[] rowBuffer;
    // Direct buffer handed to DeepAR; always reallocated together with frameBuffer at the same
    // size and reused across frames.
    public ByteBuffer byteBuffer;
    
    public ARController(DeepAR deepAR, AREventListener listener) {
        this.deepAR = deepAR;
        this.listener = listener;
        recordState = RecordState.OFF;
        
        // init buffers
        frameBuffer = new byte[0];
        // Zero-length buffers force an allocation on the first frame.
        rowBuffer = new byte[0];
        byteBuffer = ByteBuffer.allocateDirect(0);
    }
    
    // Registers this object as DeepAR's listener and points rendering at the preview surface at
    // the given size.
    public void start(Surface previewSurface, int width, int height) {
        deepAR.setAREventListener(this);
        deepAR.setRenderSurface(previewSurface, width, height);
    }
    
    // Caches the chosen size, sensor orientation and facing; they set the recording dimensions and
    // the receiveFrame arguments.
    public void setCameraConfig(CameraConfig cameraConfig) {
        previewWidth = cameraConfig.getBestSize().getWidth();
        previewHeight = cameraConfig.getBestSize().getHeight();
        sensorOrientation = cameraConfig.getCameraInfo().getSensorOrientation();
        frontFacing = cameraConfig.getCameraInfo().isFrontFacing();
    }
    
    // Releases the DeepAR instance passed to the constructor.
    public void stop() { deepAR.release(); }
    
    // capture for deepAR
    public void onImageAvailable(Image image) {
        // Only the crop rectangle is converted, so width and height come from it rather than from
        // the full buffer.
        Rect crop = image.getCropRect();
        
        int format = image.getFormat();
        int imageWidth = crop.width();
        int imageHeight = crop.height();
        
        Image.Plane[] planes = image.getPlanes();
        
        // Bytes for one frame at the format's bit depth; for a 12-bit YUV_420_888 frame of 640x480
        // this is 12*307200/8 = 460800.
        int dataSize = ImageFormat.getBitsPerPixel(format) * (imageWidth * imageHeight) / 8;
        
        // reallocate buffers if needed
        if (frameBuffer.length < dataSize) {
            // Buffers only grow; a smaller later frame reuses the larger arrays.
            frameBuffer = new byte[dataSize];
            
            byteBuffer = ByteBuffer.allocateDirect(dataSize);
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.position(0);
        }
        // Grows to the first plane's row stride, which can exceed the image width because of row
        // padding.
        if (rowBuffer == null || rowBuffer.length < planes[0].getRowStride()) {
            rowBuffer = new byte[planes[0].getRowStride()];
        }

        // read YUV planes to frameBuffer
        PreviewUtil.Yuv420ImageToNV21Data(image, frameBuffer, rowBuffer);
        
        // pass frame to DeepAR
        byteBuffer.put(frameBuffer);
        // put moved the position to the end, so it is rewound for DeepAR to read from the start
        // and for the next frame's put.
        byteBuffer.position(0);
        
        // Orientation and facing come from setCameraConfig; a frame arriving before it runs sends
        // 0 and false.
        deepAR.receiveFrame(byteBuffer, imageWidth, imageHeight, sensorOrientation, frontFacing);
    }
    
    // recording controls
    
    public void startRecording(File file, Callback<Boolean> callback) {
        // Only one recording at a time: any state other than OFF reports false at once.
        if (recordState == RecordState.OFF) {
            recordState = RecordState.STARTING;
            
            startCallback = callback;
            
            // Encoding is always portrait, with the larger side as height; a 1280x720 preview
            // records as 720x1280.
            int encodingWidth = previewWidth;
            int encodingHeight = previewHeight;
            if (encodingWidth > encodingHeight) {
                encodingWidth = previewHeight;
                encodingHeight = previewWidth;
            }
            
            // Success is reported later from videoRecordingStarted, not here.
            deepAR.startVideoRecording(file.getPath(), encodingWidth, encodingHeight);
        }
        else callback.onComplete(false);
    }
    
    // Pause and resume do nothing unless the state matches, so repeated calls change nothing.
    public void pauseRecording() {
        if (recordState == RecordState.RECORDING) {
            recordState = RecordState.PAUSED;
            
            deepAR.pauseVideoRecording();
        }
    }
    
    public void resumeRecording() {
        if (recordState == RecordState.PAUSED) {
            recordState = RecordState.RECORDING;
            
            deepAR.resumeVideoRecording();
        }
    }
    
    public void stopRecording(Callback<Long> callback) {
        // From any other state the callback gets 0 at once and DeepAR is not asked to stop.
        if (recordState == RecordState.RECORDING || recordState == RecordState.PAUSED) {
            recordState = RecordState.STOPPING;
            
            stopCallback = callback;
            
            deepAR.stopVideoRecording();
        }
        else callback.onComplete(0L);
    }
    
    // capture single frame
    public void capturePhoto(@Nullable Callback<byte[]> callback) {
        // Null is allowed; the screenshot then only goes to the listener.
        photoCallback = callback;
        
        deepAR.takeScreenshot();
    }
    
    // DeepAR listener
    
    public RecordState getRecordState() { return recordState; }
    
    @Override
    public void initialized() {
        Timber.d("AR initialized");
        
        listener.initialized();
    }
    
    @Override
    public void faceVisibilityChanged(boolean visible) {
        listener.faceVisibilityChanged(visible);
    }
    
    @Override
    public void imageVisibilityChanged(String gameObjectName, boolean visible) {
        listener.imageVisibilityChanged(gameObjectName, visible);
    }
    
    @Override
    public void error(String message) {
        Timber.e(message);
        
        listener.error(message);
    }
    
    @Override
    public void effectSwitched(String slot) {
        Timber.d("AR switch to %s", slot);
        
        listener.effectSwitched(slot);
    }
    
    // recording callbacks
    
    @Override
    public void videoRecordingStarted() {
        Timber.v("Video recording started");
        
        listener.videoRecordingStarted();
        
        // A recording not started through startRecording still reaches the listener but changes no
        // state here.
        if (recordState == RecordState.STARTING) {
            recordState = RecordState.RECORDING;
            
            // get timing
            recordStartTime = System.nanoTime();
            
            // invoke callback if exists
            if (startCallback != null) {
                // Cleared so a later event cannot report a second time.
                startCallback.onComplete(true);
                startCallback = null;
            }
        }
    }
    
    @Override
    public void videoRecordingFinished() {
        Timber.v("Video recording finished");
        
        listener.videoRecordingFinished();
        
        if (recordState == RecordState.STOPPING) {
            recordState = RecordState.OFF;

            if (stopCallback != null) {
                long endTime = System.nanoTime();
                // Nanoseconds to milliseconds, measured from videoRecordingStarted, so paused time
                // is included; 2,500,000,000 ns gives 2500 ms.
                long recordDuration = (endTime - recordStartTime) / 1000000;    // in ms
                
                stopCallback.onComplete(recordDuration);
            }
        }
    }
    
    @Override
    public void videoRecordingFailed() {
        Timber.v("Video recording failed");
        
        listener.videoRecordingFailed();
    
        // Only a pending start is rolled back to OFF; a failure with no pending start leaves
        // recordState unchanged.
        if (startCallback != null) {
            recordState = RecordState.OFF;
    
            startCallback.onComplete(false);
            startCallback = null;
        }
    }
    
    @Override
    public void videoRecordingPrepared() {
        Timber.v("Video recording prepared");
        
        listener.videoRecordingPrepared();
    }
    
    @Override
    public void shutdownFinished() {
        Timber.d("AR shutdown finished");
        
        listener.shutdownFinished();
    }
    
    @Override
    public void screenshotTaken(Bitmap bitmap) {
        listener.screenshotTaken(bitmap);
    
        if (photoCallback != null) {
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                // Quality-100 JPEG; the bytes go to the callback, or null if closing the stream
                // throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                photoCallback.onComplete(stream.toByteArray());
            }
            catch (IOException e) {
                Timber.e(e);
                photoCallback.onComplete(null);
            }
    
            photoCallback = null;
        }
    }
    
    // inner
    
    public enum RecordState { OFF, STARTING, RECORDING, PAUSED, STOPPING }
}
