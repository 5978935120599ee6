/*
 * Implements the camera view on the android.hardware.Camera API. start picks a camera by facing
 * and opens it; openCamera fills preview and picture size maps from its parameters, and
 * chooseSizes sets sizes, focus and flash for the current aspect ratio. The cached parameters
 * object is the shared state: setters edit it and push it with camera.setParameters, and
 * chooseSizes reapplies focus and flash because it pushes the same object. Stills go through
 * takePicture with an optional autofocus pass; touch focus, effect and scene dialogs, HDR and
 * MediaRecorder video all work on the opened camera.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api14;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceHolder;

import androidx.collection.SparseArrayCompat;

import com.pelvovel.goldcamera.camera2.cameraview.base.AspectRatio;
import com.pelvovel.goldcamera.camera2.cameraview.base.CameraViewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Constants;
import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Size;
import com.pelvovel.goldcamera.camera2.cameraview.base.SizeMap;
import com.pelvovel.goldcamera.components.DrawingView;
import com.pelvovel.goldcamera.util.CameraUtil;

import app.camera.listeners.api14.ColorEffectListener;
import app.camera.listeners.api14.SceneModeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class Camera1 extends CameraViewImpl {

    public MediaRecorder mediaRecorder;

    public int cameraId;

    public int displayOrientation;

    /**
     * Filled by chooseCamera and read by getCameraRotation, so it holds the info of the last
     * camera queried.
     */
    public final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    public final SizeMap previewSizes = new SizeMap();
    public final SizeMap pictureSizes = new SizeMap();

    public List<String> supportedEffects = new ArrayList<>(), supportedModes = new ArrayList<>();

    public AspectRatio aspectRatio;

    public String appliedEffect, appliedMode;

    /**
     * recording turns true one second after the recorder starts; previewing tells the size and
     * orientation code whether the preview must be stopped and restarted around a change.
     */
    public boolean autoFocusEnabled, autoFocusSupported, recording, previewing;

    /**
     * facing is compared with Camera.CameraInfo.facing, so the default 0 selects the back camera;
     * flashMode holds a Constants flash value.
     */
    public int facing, flashMode;

    public Camera camera;

    public Camera.Parameters parameters;

    public Context context;

    /**
     * Set while a still capture is in flight, so a second request is dropped until the picture
     * callback arrives.
     */
    public final AtomicBoolean capturing = new AtomicBoolean(false);

    /**
     * Set by setTouchToFocus and read by mAutoFocusCallback to redraw the tapped box.
     */
    public Rect mTouchArea;
    public DrawingView mDrawingView;

    /**
     * Maps Constants flash values to Camera.Parameters flash mode strings; filled by the static
     * block.
     */
    public static final SparseArrayCompat<String> FLASH_MODE_NAMES = new SparseArrayCompat<>();

    //Focus listener
    public Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Clears the pending box, then redraws it green on focus success or red on failure and
            // hides it 500 ms later. The Handler posts on the looper of the thread that delivers
            // this callback.
            mDrawingView.setHaveFocusTouch(false, new Rect(0, 0, 0, 0), 0);
            int rectColor = success ? Color.GREEN : Color.RED;
            mDrawingView.setHaveFocusTouch(true, mTouchArea, rectColor);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawingView.setHaveFocusTouch(false, new Rect(0, 0, 0, 0), 0);
                }
            }, 500);
        }
    };

    static {
        FLASH_MODE_NAMES.put(Constants.FLASH_OFF, Camera.Parameters.FLASH_MODE_OFF);
        FLASH_MODE_NAMES.put(Constants.FLASH_ON, Camera.Parameters.FLASH_MODE_ON);
        FLASH_MODE_NAMES.put(Constants.FLASH_TORCH, Camera.Parameters.FLASH_MODE_TORCH);
        FLASH_MODE_NAMES.put(Constants.FLASH_AUTO, Camera.Parameters.FLASH_MODE_AUTO);
        FLASH_MODE_NAMES.put(Constants.FLASH_RED_EYE, Camera.Parameters.FLASH_MODE_RED_EYE);
    }

    public Camera1(Callback callback, PreviewImpl preview, Context context) {
        super(callback, preview);
        this.context = context;
        // On a surface change the preview target and sizes are redone only while a camera is open;
        // otherwise start handles them.
        preview.setCallback(new PreviewImpl.Callback() {
            @Override
            public void onSurfaceChanged() {
                if(camera != null){
                    try{
                        setUpPreview();
                        chooseSizes();
                    }catch (IOException e){
                        Timber.e(e);
                    }
                }
            }
        });
    }


    @Override
    public boolean start() {
        // Only an IOException from setUpPreview is caught. previewing is set first, so
        // setUpPreview's SurfaceHolder path also brackets its change with a stop and a start.
        try{
            chooseCamera();
            openCamera();
            previewing = true;
            if (mPreview.isReady()) {
                setUpPreview();
            }
            camera.startPreview();
            return true;
        }catch (IOException e){
            Timber.e(e);
            return false;
        }
    }

    @Override
    public void stop() {
        // onCameraClosed is reported only when a camera was actually released.
        if(camera != null){
            camera.stopPreview();
        }
        previewing = false;
        if(camera != null){
            camera.release();
            camera = null;
            mCallback.onCameraClosed();
        }
    }

    @Override
    public boolean isCameraOpened() {
        return camera != null;
    }

    @Override
    public void setFacing(int facing) {
        // A facing change on an open camera restarts it so chooseCamera picks the new one.
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        if (isCameraOpened()) {
            stop();
            start();
        }
    }

    @Override
    public int getFacing() {
        return facing;
    }

    @Override
    public Set<AspectRatio> getSupportedAspectRatios() {
        // idealAspectRatios is previewSizes itself, so ratios without picture sizes are removed
        // from previewSizes in place and chooseSizes cannot pick them afterwards.
        SizeMap idealAspectRatios = previewSizes;
        for (AspectRatio ratio : idealAspectRatios.ratios()) {
            if (pictureSizes.sizes(ratio) == null) {
                idealAspectRatios.remove(ratio);
            }
        }
        return idealAspectRatios.ratios();
    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio) {
        // Before the first open, or while closed, the ratio is only stored for openCamera and
        // chooseSizes. Returns false for an unchanged ratio and throws when the open camera has no
        // preview sizes for it.
        if (aspectRatio == null || !isCameraOpened()) {
            // Handle this later when camera is opened
            aspectRatio = ratio;
            return true;
        } else if (!aspectRatio.equals(ratio)) {
            final Set<Size> sizes = previewSizes.sizes(ratio);
            if (sizes == null) {
                throw new UnsupportedOperationException(ratio + " is not supported");
            }
            aspectRatio = ratio;
            chooseSizes();
            return true;
        }
        return false;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean ifHasFocus() {
        return autoFocusSupported;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        // applyFocusMode returns true only for an open camera, so while closed the flag is only
        // stored for chooseSizes.
        if (autoFocusEnabled == autoFocus) {
            return;
        }
        if (applyFocusMode(autoFocus)) {
            camera.setParameters(parameters);
        }
    }

    @Override
    public boolean getAutoFocus() {
        if (!isCameraOpened()) {
            return autoFocusEnabled;
        }
        // Both continuous-picture and continuous-video contain this word; doTouchFocus switches to
        // auto mode, so after a tap this returns false.
        String focusMode = parameters.getFocusMode();
        return focusMode != null && focusMode.contains("continuous");
    }

    @Override
    public void setFlash(int flash) {
        if (flash == flashMode) {
            return;
        }
        if (applyFlashMode(flash)) {
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getFlash() {
        return flashMode;
    }

    @Override
    public void takePicture() {
        if (!isCameraOpened()) {
            throw new IllegalStateException("Camera is not ready. Call start() before takePicture().");
        }
        // With continuous focus, any running scan is cancelled and one autofocus pass runs first;
        // the picture is taken whether or not focus succeeded.
        if (getAutoFocus()) {
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    capturePicture();
                }
            });
        } else {
            capturePicture();
        }
    }

    public void capturePicture() {
        // getAndSet drops this call while an earlier capture is still waiting for its picture
        // callback.
        if (!capturing.getAndSet(true)) {
            camera.takePicture(null, null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The flag clears before delivery, and the preview is restarted because the
                    // Camera API stops it after taking a picture.
                    capturing.set(false);
                    mCallback.onPictureTaken(data);
                    camera.cancelAutoFocus();
                    camera.startPreview();
                }
            });
        }
    }

    @Override
    public boolean isCamera2Supported() {
        return false;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        if (this.displayOrientation == displayOrientation) {
            return;
        }
        this.displayOrientation = displayOrientation;
        // The current parameters are pushed, then the preview is stopped and restarted around the
        // rotation change when it was running; the local previewing shadows the field.
        if (isCameraOpened()) {
            camera.setParameters(parameters);
            boolean previewing = this.previewing;
            if (previewing) {
                camera.stopPreview();
            }
            camera.setDisplayOrientation(getCameraRotation(displayOrientation));
            if (previewing) {
                camera.startPreview();
            }
        }
    }

    @Override
    public void setEffect(String effect) {
        // A null effect is ignored; otherwise it applies at once and the preview is restarted.
        if (effect != null) {
            parameters.setColorEffect(effect);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public void setMode(String mode) {
        // A null mode is ignored; otherwise it applies at once and the preview is restarted.
        if (mode != null) {
            parameters.setSceneMode(mode);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public void setTouchToFocus(boolean shouldTouchToFocus, Rect touchArea, Rect focusArea, DrawingView drawingView) {
        // touchArea is kept only for the drawn box in mAutoFocusCallback; focusArea goes to
        // doTouchFocus.
        mTouchArea = touchArea;
        mDrawingView = drawingView;
        doTouchFocus(focusArea);
    }

    @Override
    public void setCameraOrientation(int orientation) {

    }

    @Override
    public void handleZoom(boolean hasZoom, Rect area) {

    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public Camera.Parameters getCameraParameters() {
        return parameters;
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @SuppressLint("NewApi")
    @Override
    public CameraCharacteristics getCameraCharacteristics() {
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public Face[] getFaces() {
        return new Face[0];
    }

    @Override
    public void applyEffects() {
        // Shows a dialog of the camera's color effects, with ColorEffectListener given this
        // instance; nothing is shown when the list is null or empty.
        supportedEffects = parameters.getSupportedColorEffects();
        if (supportedEffects != null && supportedEffects.size() > 0) {
            CharSequence[] effectsArray = supportedEffects.toArray(new CharSequence[supportedEffects.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Camera Effects");
            builder.setItems(effectsArray, new ColorEffectListener(this));
            builder.create().show();
        }
    }

    @Override
    public void applyModes() {
        // Same as applyEffects, for scene modes with SceneModeListener.
        supportedModes = parameters.getSupportedSceneModes();
        if (supportedModes != null && supportedModes.size() > 0) {
            CharSequence[] modesArray = supportedModes.toArray(new CharSequence[supportedModes.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Camera Modes");
            builder.setItems(modesArray, new SceneModeListener(this));
            builder.create().show();
        }
    }

    @Override
    public void applyHDR(boolean hdr) {
        // Does nothing unless the camera lists the HDR scene mode; turning HDR off selects the
        // auto scene mode, not whatever mode was set before.
        if (parameters.getSupportedSceneModes() != null && parameters.getSupportedSceneModes().size() > 0 && parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_HDR)) {
            if (hdr) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
            } else {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            }
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public String appliedEffect() {
        return appliedEffect;
    }

    @Override
    public String appliedMode() {
        return appliedMode;
    }

    @Override
    public void startRecording(final String path, final float latitude, final float longitude, final int orientation, final boolean compassMode) {
        // Recorder setup runs 100 ms later. If prepare or start fails, nothing records: the
        // recorder is released, the camera locked again and the error reported.
        camera.startPreview();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    prepareRecorder(path, latitude, longitude, orientation, compassMode);
                    startMediaRecorder();
                }catch (Exception e){
                    Timber.e(e);
                    stopRecording();
                    mCallback.onCameraError();
                }
            }
        }, 100);
    }

    @Override
    public void stopRecording() {
        // recording is set one second after the recorder starts, so a stop within that second
        // skips mediaRecorder.stop and only resets and releases it. Locking returns the camera to
        // this class after MediaRecorder used it. onPreviewStarted is reported in every case.
        if (recording) {
            recording = false;
            mediaRecorder.stop();
        }

        if(mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
        mCallback.onPreviewStarted();
    }

    @SuppressLint("NewApi")
    public void setUpPreview() throws IOException {
        // A SurfaceHolder target gets the preview stopped while the display changes, and the
        // one-shot callback reports onPreviewStarted when the next preview frame arrives. A
        // SurfaceTexture target is set without stopping.
        if (mPreview.getOutputClass() == SurfaceHolder.class) {
            final boolean needsToStopPreview = previewing;
            if (needsToStopPreview) {
                camera.stopPreview();
            }
            camera.setOneShotPreviewCallback((bytes, camera) -> mCallback.onPreviewStarted());
            camera.setPreviewDisplay(mPreview.getSurfaceHolder());
            if (needsToStopPreview) {
                camera.startPreview();
            }
        } else {
            camera.setPreviewTexture((SurfaceTexture) mPreview.getSurfaceTexture());
        }
    }

    public final void openCamera() {
        // Any open camera is released first. cameraId comes from chooseCamera, so start calls that
        // before this.
        if (camera != null) {
            camera.release();
            camera = null;
            mCallback.onCameraClosed();
        }
        camera = Camera.open(cameraId);
        parameters = camera.getParameters();

        // Supported preview sizes
        previewSizes.clear();
        // The size maps are rebuilt on each open, grouped by aspect ratio, and feed chooseSizes
        // and getSupportedAspectRatios.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            previewSizes.add(new Size(size.width, size.height));
        }

        // Supported picture sizes;
        pictureSizes.clear();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            pictureSizes.add(new Size(size.width, size.height));
        }

        // AspectRatio
        if (aspectRatio == null) {
            aspectRatio = Constants.DEFAULT_ASPECT_RATIO;
        }
        chooseSizes();

        // Rotation uses cameraInfo, which chooseCamera left on the opened camera.
        camera.setDisplayOrientation(getCameraRotation(displayOrientation));
        mCallback.onCameraOpened();
    }

    public void chooseSizes() {
        // When the ratio has no preview sizes, the default ratio is taken if present, otherwise
        // the last ratio the loop visits.
        SortedSet<Size> sizes = previewSizes.sizes(aspectRatio);
        if (sizes == null) { // Not supported
            aspectRatio = null;
            for (AspectRatio ratio : previewSizes.ratios()) {
                aspectRatio = ratio;
                if (ratio.equals(Constants.DEFAULT_ASPECT_RATIO)) {
                    break;
                }
            }
            sizes = previewSizes.sizes(aspectRatio);
        }

        Size size = null;
        if (mPreview.isReady()) {
            int width = mPreview.getWidth();
            int height = mPreview.getHeight();
            // Camera sizes are landscape, so a 90 or 270 display swaps the view's dimensions.
            // Example: a 1080x1920 view at 90 is matched as 1920x1080.
            boolean invert = (displayOrientation == 90 || displayOrientation == 270);


            if (invert) {
                int temp = width;
                width = height;
                height = temp;
            }

            // Takes the first size in set order that covers both view dimensions; when none does,
            // the loop ends on the last size.
            for (Size sizesCheck : sizes) {
                size = sizesCheck;
                if ((width <= sizesCheck.getWidth()) && (height <= sizesCheck.getHeight())) {
                    break;
                }
            }
        } else {
            // Before the surface is ready, the first size in set order is used.
            size = sizes.first();
        }
        // The picture size is the last one in set order for the same ratio.
        Size pictureSize = pictureSizes.sizes(aspectRatio).last();
        if (previewing) {
            camera.stopPreview();
        }

        parameters.setPreviewSize(size.getWidth(), size.getHeight());
        parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        // Focus and flash are reapplied because parameters is pushed as a whole below.
        applyFocusMode(autoFocusEnabled);
        applyFlashMode(flashMode);


        camera.setParameters(parameters);
        if (previewing) {
            camera.startPreview();
        }
        // Autofocus support is read from a fresh parameters query after the push; ifHasFocus
        // returns it.
        List<String> focusModes = camera.getParameters().getSupportedFocusModes();
        autoFocusSupported = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private void chooseCamera() {
        // Picks the first camera whose facing matches; cameraId is -1 when none does.
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                return;
            }
        }
        cameraId = -1;
    }

    public final int getCameraRotation(int rotation) {
        int facing = cameraInfo.facing;
        int deviceOrientation = cameraInfo.orientation;
        // Front cameras are mirrored, so the angle is added and then negated. Example: orientation
        // 270 and display 0 give (270 + 0) % 360 = 270, then 90. A back camera with orientation 90
        // and display 90 gives 0.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            rotation = (deviceOrientation + rotation)%360;
            rotation = (360-rotation)%360; // compensate the mirror
        } else { // back-facing
            rotation = (deviceOrientation - rotation + 360) % 360;
        }
        return rotation;
    }

    public void doTouchFocus(final Rect focusRect) {
        try {
            final List<Camera.Area> focusList = new ArrayList<>();
            // Weight 1000 is the Camera.Area maximum. focusRect must already be in the Camera's
            // -1000..1000 area coordinates.
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            focusList.add(focusArea);

            // Any running scan is cancelled before the switch to auto mode, so the new area starts
            // a fresh scan; the result arrives in mAutoFocusCallback.
            camera.cancelAutoFocus();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            parameters.setFocusAreas(focusList);
            camera.setParameters(parameters);
            camera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public final void prepareRecorder(String path, float latitude, float longitude, int orientation, boolean compassMode) {
        try{
            // The video frame size comes from CameraUtil.getOptimalPreviewSize over the supported
            // video sizes and the preview view's size.
            Camera.Size videoResolution = CameraUtil.getOptimalPreviewSize(parameters.getSupportedVideoSizes(), mPreview.getWidth(), mPreview.getHeight());
            if(camera == null){
                camera = Camera.open();
            }
            if(mediaRecorder == null){
                mediaRecorder = new MediaRecorder();
            }
            // unlock must come before setCamera so MediaRecorder can use the camera; stopRecording
            // locks it again.
            camera.lock();
            camera.unlock();
            mediaRecorder.setCamera(camera);

            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            CamcorderProfile camcorderProfile;
            // The profile falls back from high to 720p to 480p, but its frame size is then
            // replaced by videoResolution.
            if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)){
                camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            }else if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)){
                camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
            }else{
                camcorderProfile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            }

            camcorderProfile.videoFrameWidth = videoResolution.width;
            camcorderProfile.videoFrameHeight = videoResolution.height;
            // setProfile must come after the sources and before prepare. Failures go to the caller.
            mediaRecorder.setProfile(camcorderProfile);
            mediaRecorder.setOrientationHint(orientation);
            mediaRecorder.setLocation(latitude, longitude);
            mediaRecorder.setPreviewDisplay(mPreview.getSurface());
            mediaRecorder.setOutputFile(path);

            mediaRecorder.prepare();
        }catch (Exception e){
            throw new IllegalStateException(e);
        }
    }

    public final void startMediaRecorder() {
        try{
            mediaRecorder.start();
        }catch (Exception e){
            throw new IllegalStateException(e);
        }
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // recording and the preview callback change only a second after start; stopRecording
            // reads the flag.
            recording = true;
            mCallback.onPreviewStarted();
        }, 1000);
    }

    public final boolean applyFocusMode(boolean autoFocus) {
        // The flag is stored even while closed. When open, the order is continuous-picture (only
        // if autoFocus), fixed, infinity, then the first supported mode. True means parameters
        // changed and the caller must push them.
        autoFocusEnabled = autoFocus;
        if (isCameraOpened()) {
            List<String> modes = parameters.getSupportedFocusModes();
            if (autoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            } else {
                parameters.setFocusMode(modes.get(0));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * This rewrites {@link #flashMode} and {@link #parameters}.
     * If the flash mode is not supported and the current one is not either, the flash is turned off.
     *
     * @return {@code true} if {@link #parameters} were changed.
     */
    public final boolean applyFlashMode(int flash) {
        // While closed, only the requested value is stored for chooseSizes. Example: asking for
        // torch on a camera without torch while off is listed leaves everything as is and returns
        // false; a camera with no flash modes is set to off.
        if (isCameraOpened()) {
            List<String> modes = parameters.getSupportedFlashModes();
            String mode = FLASH_MODE_NAMES.get(flash);
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                flashMode = flash;
                return true;
            }
            String currentMode = FLASH_MODE_NAMES.get(flashMode);
            if (modes == null || !modes.contains(currentMode)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashMode = Constants.FLASH_OFF;
                return true;
            }
            return false;
        } else {
            flashMode = flash;
            return false;
        }
    }

}
