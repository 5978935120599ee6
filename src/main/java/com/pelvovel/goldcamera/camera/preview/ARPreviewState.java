/*
 * Runs the AR preview mode: the camera streams YUV frames only into an ImageReader, and each frame
 * passes through ARController to DeepAR, which draws onto the surface view. SessionState tracks
 * the lifecycle: onStateSet picks a camera config and either opens the camera at once or resizes
 * the surface and waits for onSurfaceChanged, after which startSession and onSessionReady begin
 * the repeating request and move to SHOWING. Changing camera facing enters SWITCHING, pausing any
 * recording and rebuilding the session. Stopping or leaving AR enters ENDING and hands cleanup to
 * OffPreviewState. readyCallback holds the caller to answer once an asynchronous step finishes.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

import app.camera.capture.CameraSessionHolder;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ARPreviewState extends PreviewState implements ImageReader.OnImageAvailableListener {
    
    // STARTING until the first session is ready, SHOWING while frames flow, SWITCHING during a
    // camera swap, ENDING once teardown has begun; nothing here moves it out of ENDING.
    public SessionState state;
    public ARController arController;
    // Caller waiting on the current asynchronous step; cleared once answered, replaced by
    // updatePreview on a camera swap.
    public Callback<Boolean> readyCallback;
    // Chosen by configureCamera; sets the image reader size, the surface size and the FPS range.
    public CameraConfig cameraConfig;
    // Built once per camera device and nulled on a swap, so the next repeating request targets the
    // new device.
    public CaptureRequest.Builder captureRequestBuilder;
    public ImageReader imageReader;
    // Set in startSession's callback once ARController is attached; a SWITCHING session resumes
    // only after it is true.
    public boolean sessionStarted;
    
    public ARPreviewState(Callback<Boolean> readyCallback) {
        this.readyCallback = readyCallback;
        state = SessionState.STARTING;
    }
    
    @Override
    public void start(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull PreviewMode previewMode,
        @NonNull PreviewConfig config,
        @NonNull Callback<Boolean> readyCallback) {
        
        // The session is started from onStateSet, so start only reports whether this state is
        // still usable.
        readyCallback.onComplete(state != SessionState.ENDING);
    }
    
    @Override
    public void stop(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull Callback<Boolean> readyCallback) {
        
        // A second stop while ending just reports success.
        if (state != SessionState.ENDING) {
            // Mode OFF makes transitionOut finish by reporting true instead of starting another
            // mode.
            h.mode = PreviewMode.OFF;
            state = SessionState.ENDING;
            
            // An active recording is stopped first, and teardown continues from its callback
            // whatever duration it reports.
            if (arController.getRecordState() != ARController.RecordState.OFF) {
                arController.stopRecording(duration -> transitionOut(controller, h, readyCallback));
            }
            else transitionOut(controller, h, readyCallback);
        }
        else readyCallback.onComplete(true);
    }
    
    @Override
    public void changePreviewMode(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull PreviewMode previewMode,
        @NonNull Callback<Boolean> readyCallback) {
        
        boolean success = false;
        
        if (state == SessionState.SHOWING) {
            success = true;
            
            // Stored before transitionOut, which reads it to decide whether to start another mode.
            h.mode = previewMode;
            
            if (previewMode != PreviewMode.AR) {
                state = SessionState.ENDING;
                
                if (arController.getRecordState() != ARController.RecordState.OFF) {
                    arController.stopRecording(duration -> transitionOut(controller, h, readyCallback));
                }
                else transitionOut(controller, h, readyCallback);
            }
        }
        
        // Staying in AR answers at once, leaving AR answers through transitionOut, and any state
        // other than SHOWING fails.
        if (success && previewMode == PreviewMode.AR) readyCallback.onComplete(true);
        else if (!success) readyCallback.onComplete(false);
    }
    
    @Override
    public void updatePreview(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull PreviewConfig previewConfig,
        @NonNull Callback<Boolean> readyCallback) {
    
        boolean success = false;
        
        if (state == SessionState.SHOWING) {
            // most of the settings can be changed on the fly, for most of them we don't have to do anything special
            success = true;
            
            // but if we need to swap camera we need to re-create session
            if (previewConfig.isFrontFacing() != h.previewConfig.isFrontFacing()) {
                // Facing changed: the caller is answered from onSessionReady once the new session
                // shows frames, hence the early return below.
                this.readyCallback = readyCallback;
                
                state = SessionState.SWITCHING;
                sessionStarted = false;
                h.previewConfig = previewConfig;
                
                // Makes startRepeatingRequest build a request for the new device.
                captureRequestBuilder = null;
                
                // Runs on the processing handler that also delivers frames; recording is paused
                // before the session stops and the device closes, then configureCamera picks a
                // config for the new facing and reopens.
                h.processingHandler.post(() -> {
                    // pause recording
                    arController.pauseRecording();
                    
                    // stop existing session before switching camera
                    h.sessionController.stopSession(s -> h.cameraController.close(d -> configureCamera(h)));
                });
                return;
            }
            else {
                // just apply new settings
                h.previewConfig = previewConfig;
                
                // Same facing: the existing builder is reused and the new settings take effect by
                // replacing the repeating request.
                startRepeatingRequest(h);
            }
        }
        
        if (!success) readyCallback.onComplete(false);
        else if (state != SessionState.SWITCHING) readyCallback.onComplete(true);
    }
    
    @Override
    public void capturePhoto(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull Callback<byte[]> callback) {
        
        // Photos are DeepAR screenshots of the rendered output; outside SHOWING the callback gets
        // null.
        if (state == SessionState.SHOWING) arController.capturePhoto(callback);
        else callback.onComplete(null);
    }
    
    @Override
    public void startRecording(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull File videoFile,
        @NonNull File overlayFile,
        @NonNull ScreenOrientation orientation,
        @NonNull Callback<Boolean> callback) {
        
        // Needs a visible session and a recorder that is fully OFF, so a paused recording also
        // blocks a new one.
        if (state == SessionState.SHOWING && arController.getRecordState() == ARController.RecordState.OFF) {
            // start recording
            arController.startRecording(videoFile, callback);
        }
        else callback.onComplete(false);
    }
    
    @Override
    public void stopRecording(@NonNull PreviewController controller, @NonNull CameraSessionHolder h, @NonNull Callback<Long> callback) {
        // Only a RECORDING state is stopped here; any other state, PAUSED included, gets 0 at
        // once.
        if (arController.getRecordState() == ARController.RecordState.RECORDING) arController.stopRecording(callback);
        else callback.onComplete(0L);
    }
    
    @Override
    public void onStateSet(@NonNull PreviewController controller, @NonNull CameraSessionHolder h) {
        super.onStateSet(controller, h);
    
        // A new ARController for this state, built on the holder's DeepAR instance and AR
        // listener.
        arController = new ARController(h.deepAR, h.arListener);
        
        configureCamera(h);
    }
    
    @Override
    public void onSessionReady(@NonNull PreviewController controller, @NonNull CameraSessionHolder h, @NonNull CameraCaptureSession session) {
        super.onSessionReady(controller, h, session);
    
        // The first ready session moves to SHOWING and answers the constructor's callback.
        if (state == SessionState.STARTING) {
            // start repeating request to show the camera preview
            startRepeatingRequest(h);
            
            state = SessionState.SHOWING;
            
            if (readyCallback != null) {
                readyCallback.onComplete(true);
                readyCallback = null;
            }
        }
        else if (state == SessionState.SWITCHING && sessionStarted) {
            // start repeating request to show the camera preview
            startRepeatingRequest(h);
            
            state = SessionState.SHOWING;
            
            // resume recording if needed
            if (arController.getRecordState() == ARController.RecordState.PAUSED) {
                // A recording paused by the camera swap continues on the new session, and the
                // frame listener is attached to the new reader.
                arController.resumeRecording();
                imageReader.setOnImageAvailableListener(this, h.processingHandler);
            }
    
            if (readyCallback != null) {
                readyCallback.onComplete(true);
                readyCallback = null;
            }
        }
    }
    
    @Override
    public void onSurfaceChanged(@NonNull PreviewController controller, @NonNull CameraSessionHolder h, @NonNull Size surfaceSize) {
        super.onSurfaceChanged(controller, h, surfaceSize);
    
        // Only the start and switch paths react; later surface changes are ignored.
        if (state == SessionState.STARTING || state == SessionState.SWITCHING) {
            // Expected size is the best size in display orientation; a best size of 1280x720 with
            // swapped dimensions expects 720x1280.
            Size sz = new Size(cameraConfig.getBestSize().getWidth(), cameraConfig.getBestSize().getHeight());
            if (cameraConfig.isSwappedDimensions()) {
                sz = new Size(cameraConfig.getBestSize().getHeight(), cameraConfig.getBestSize().getWidth());
            }
                
            if (sz.equals(surfaceSize)) {
                if (h.cameraController.getDevice() != null) {
                    // A device still open on the other facing is closed before the right one
                    // opens; an open device with the right facing gets a new session directly.
                    if (h.cameraController.getCurrentCameraInfo().isFrontFacing() != h.previewConfig.isFrontFacing()) {
                        // close camera before starting new one
                        h.cameraController.close(d -> openCamera(h));
                    }
                    else startSession(h);
                } else openCamera(h);
            }
        }
    }
    
    @Override
    public void onImageAvailable(ImageReader reader) {
        // capture images for deepAR
        try (Image image = reader.acquireLatestImage()) {
            // acquireLatestImage skips queued older frames, and try-with-resources closes the
            // image so the two-image reader does not run out of buffers.
            if (image != null) arController.onImageAvailable(image);
        }
    }
    
    // helpers
    
    public final void transitionOut(
        @NonNull PreviewController controller,
        @NonNull CameraSessionHolder h,
        @NonNull Callback<Boolean> readyCallback) {
        
        // Acts only when the stored mode is no longer AR; otherwise the caller is simply told it
        // is done.
        if (h.mode != PreviewMode.AR) {
            // DeepAR is released before the hand-over to OffPreviewState.
            arController.stop();
            
            // when session end we want to transition to off state, which by itself makes sure cleanup is done etc.
            controller.transitionTo(new OffPreviewState(success -> {
                // close preview reader
                if (imageReader != null) {
                    // Runs as OffPreviewState's pending callback, which its stop answers only
                    // after the session and device are closed.
                    imageReader.close();
                    imageReader = null;
                }
                
                // are we switching to something else
                if (h.mode != PreviewMode.OFF) controller.start(h.mode, h.previewConfig, readyCallback);
                // or fully finishing
                else readyCallback.onComplete(true);    // we are done
            }));
        }
        else readyCallback.onComplete(true);    // we are done
    }
    
    // Uses the first camera with the requested facing, then the first candidate portrait size that
    // equals the best size in display orientation; a best size of 1280x720 with swapped dimensions
    // matches 720x1280. If nothing matches, cameraConfig keeps its earlier value, which is null on
    // the first start, and null fails the ready callback.
    public final void configureCamera(@NonNull CameraSessionHolder h) {
        // get camera info
        CameraInfo cameraInfo = null;
        for (CameraInfo ci : h.cameraController.getCameraInfoList()) {
            if (ci.isFrontFacing() == h.previewConfig.isFrontFacing()) {
                cameraInfo = ci;
                break;
            }
        }
        if (cameraInfo != null) {
            // get best camera config
            List<Size> initialSizeList = new ArrayList<>();
            initialSizeList.add(new Size(480,640));
            initialSizeList.add(new Size(720,1280));
            initialSizeList.add(new Size(360,640));
        
            for (Size initialSize : initialSizeList) {
                CameraConfig cc = CameraConfig.createCameraConfig(
                    cameraInfo, h.previewConfig.getDisplayRotation(), initialSize, h.previewConfig.getFps());
            
                Size sz = cc.getBestSize();
                if (cc.isSwappedDimensions()) sz = new Size(sz.getHeight(), sz.getWidth());
                if (sz.equals(initialSize)) {
                    cameraConfig = cc;
                    break;
                }
            }
        }
        
        if (cameraConfig != null) {
            // set config
            arController.setCameraConfig(cameraConfig);
            
            // check if we need to set new size to surface holder
            Size sz = cameraConfig.getBestSize();
            if (cameraConfig.isSwappedDimensions()) sz = new Size(sz.getHeight(), sz.getWidth());
    
            // Surface already at the right size: open or reuse the camera now; otherwise resize it
            // on the view's thread and let onSurfaceChanged continue.
            if (sz.equals(h.previewSize)) {
                // we can open camera right away
                if (h.cameraController.getDevice() != null) {
                    if (h.cameraController.getCurrentCameraInfo().isFrontFacing() != h.previewConfig.isFrontFacing()) {
                        // close camera before starting new one
                        h.cameraController.close(d -> openCamera(h));
                    }
                    else startSession(h);
                }
                else openCamera(h);
            }
            else {
                // this will call onSurfaceChanged, which is the better time to open camera
                h.surfaceView.post(() -> {
                    // Fixed size and aspect ratio use the display-oriented size, the same size
                    // onSurfaceChanged compares against.
                    if (cameraConfig.isSwappedDimensions()) {
                        h.surfaceView.getHolder().setFixedSize(
                            cameraConfig.getBestSize().getHeight(), cameraConfig.getBestSize().getWidth());
            
                        h.surfaceView.setAspectRatio(new Rational(
                            cameraConfig.getBestSize().getHeight(), cameraConfig.getBestSize().getWidth()));
                    }
                    else {
                        h.surfaceView.getHolder().setFixedSize(
                            cameraConfig.getBestSize().getWidth(), cameraConfig.getBestSize().getHeight());
            
                        h.surfaceView.setAspectRatio(new Rational(
                            cameraConfig.getBestSize().getWidth(), cameraConfig.getBestSize().getHeight()));
                    }
                });
            }
        }
        else if (readyCallback != null) readyCallback.onComplete(false);
    }
    
    // Needs cameraConfig from configureCamera; the device opens on the camera handler, and a
    // successful open leads straight to startSession.
    public final void openCamera(@NonNull CameraSessionHolder h) {
        // set camera properties
        PreviewUtil.populateProperties(h, cameraConfig.getCameraInfo(), h.previewConfig);
        
        // open camera
        h.cameraController.open(cameraConfig.getCameraInfo(), h.cameraHandler, device -> {
            if (device != null) startSession(h);
            else if (readyCallback != null) readyCallback.onComplete(false);
        });
    }
    
    public final void startSession(@NonNull CameraSessionHolder h) {
        // configure image reader; one left from an earlier session (e.g. before a camera switch) is closed
        if (imageReader != null) imageReader.close();
        // The reader uses the unrotated best size and holds at most two images; it is the
        // session's only output, so the camera never draws to the view directly.
        imageReader = ImageReader.newInstance(
            cameraConfig.getBestSize().getWidth(), cameraConfig.getBestSize().getHeight(),
            ImageFormat.YUV_420_888, 2);
        
        // start session
        h.sessionController.startSession(
            h.cameraController.getDevice(), Collections.singletonList(imageReader.getSurface()), h.cameraHandler, s -> {
            if (s != null) {
                // DeepAR renders to the view surface at the holder's preview size, which is
                // separate from the camera frame size.
                arController.start(h.surfaceView.getHolder().getSurface(), h.previewSize.getWidth(), h.previewSize.getHeight());
                
                sessionStarted = true;
            }
            else if (readyCallback != null) readyCallback.onComplete(false);
        });
    }
    
    public final void startRepeatingRequest(@NonNull CameraSessionHolder h) {
        try {
            if (captureRequestBuilder == null) {
                // TEMPLATE_RECORD request aimed only at the image reader, with the config's FPS
                // range as the auto-exposure target.
                captureRequestBuilder = h.cameraController.getDevice()
                    .createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                
                captureRequestBuilder.addTarget(imageReader.getSurface());
                
                // set FPS
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, cameraConfig.getBestFpsRange());
                
                // set up image processor
                imageReader.setOnImageAvailableListener(this, h.processingHandler);
            }
            
            // apply preview settings
            PreviewUtil.applyCaptureSettings(captureRequestBuilder, h.previewConfig, false);
            
            // set a repeating request
            CaptureRequest request = captureRequestBuilder.build();
            // Replaces any earlier repeating request, so each call applies the current preview
            // settings.
            h.sessionController.getSession().setRepeatingRequest(request, null, h.cameraHandler);
        }
        catch (CameraAccessException | IllegalStateException e) {
            // Failures are only logged; callers are not told.
            Timber.e(e);
        }
    }
    
    // inner
    
    public enum SessionState { STARTING, SHOWING, SWITCHING, ENDING }
}
