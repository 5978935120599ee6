/*
 * Drives a camera through the Camera2 API for a preview view. It picks a non-legacy device by
 * facing, chooses preview, JPEG and video sizes, opens the device, and builds a capture session
 * with the preview surface and a JPEG ImageReader. One shared requestBuilder holds the repeating
 * preview settings, and each setter changes it and reissues the repeating request. A picture
 * starts with an autofocus trigger capture, may pass through an exposure precapture, then ends in
 * captureStillPicture; FocusCaptureCallback steps between these stages, and the JPEG reaches
 * mCallback through imageListener. start must run selectCamera, chooseSizes and setupImageReader
 * in that order before openCamera, and the opened-device callback then builds the session.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api21;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvovel.goldcamera.camera.preview.EffectAndModeMap;
import com.pelvovel.goldcamera.camera2.cameraview.base.AspectRatio;
import com.pelvovel.goldcamera.camera2.cameraview.base.CameraViewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Constants;
import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Size;
import com.pelvovel.goldcamera.camera2.cameraview.base.SizeMap;
import com.pelvovel.goldcamera.components.DrawingView;

import app.camera.listeners.api21.PreviewStarter;
import app.camera.listeners.api21.SceneModeSelector;
import app.camera.listeners.api21.EffectModeSelector;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import timber.log.Timber;

/**
 * Requires API 21, the level at which the android.hardware.camera2 package exists.
 */
@TargetApi(21)
public class Camera2 extends CameraViewImpl {

    /**
     * Maps the Constants facing values to LENS_FACING values. selectCamera reads it forward to
     * find a camera and in reverse to name the facing of a fallback camera.
     */
    public static final SparseIntArray lensFacingMap = new SparseIntArray();
    /**
     * Static, so it is shared by every instance and by FocusCaptureCallback. setTouchToFocus sets
     * it, and each completed still capture clears it. While it is true, takePicture sends no new
     * AF start trigger, and handleResult also accepts a passive scan as a settled focus.
     */
    public static boolean focusLocked = false;
    /**
     * chooseSizes keeps a preview size only if it fits within 1920x1080. For example, 1920x1440 is
     * dropped because its height is over 1080.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    public final CameraManager cameraManager;
    public String cameraId;
    /**
     * Holds a Constants FLASH_* value. updateFlashMode and captureStillPicture turn it into AE and
     * flash keys, and any other value leaves those keys as they are.
     */
    public int flashMode;
    /**
     * -1 means no effect is chosen. createPreviewSession and captureStillPicture set
     * CONTROL_EFFECT_MODE only when the value is something else.
     */
    public int effectMode = -1;
    /**
     * -1 means no scene is chosen. Any other value switches CONTROL_MODE to USE_SCENE_MODE
     * whenever a request is built.
     */
    public int sceneMode = -1;
    /**
     * Holds the requested focus behaviour. updateAutoFocusMode clears it when the device offers no
     * autofocus mode other than OFF.
     */
    public boolean autoFocus;
    /**
     * Holds a Constants FACING_* value. selectCamera may overwrite it with the facing of the
     * fallback camera.
     */
    public int facing;
    public int displayOrientation;
    public Context context;
    /**
     * createPreviewSession sets this to the preview buffer size it picked. startRecording treats
     * null as a camera that is not ready.
     */
    public Size captureSize;

    static  {
        lensFacingMap.put(Constants.FACING_BACK, CameraCharacteristics.LENS_FACING_BACK);
        lensFacingMap.put(Constants.FACING_FRONT, CameraCharacteristics.LENS_FACING_FRONT);
    }

    /**
     * Holds the characteristics of the selected camera, as stored by selectCamera. chooseSizes,
     * updateAutoFocusMode, captureStillPicture and setTouchToFocus all read it.
     */
    public CameraCharacteristics characteristics;
    /**
     * Holds the zoom rectangle stored by handleZoom. start resets it to null, and
     * captureStillPicture applies it only when it is non-null.
     */
    public Rect cropRegion;
    /**
     * captureStillPicture adds this to the sensor orientation for front cameras and subtracts it
     * for other cameras.
     */
    public int cameraOrientation = 0;
    // Maps option ids to their display names
    public Map<Integer, String> optionNames;
    /**
     * Filled by applyEffects in the order the device lists its effects. An effect id missing from
     * EFFECTS_MAP adds a null entry.
     */
    public ArrayList<String> effectNames;
    /**
     * Filled by applyModes in the same way from the device's scene modes and MODES_MAP.
     */
    public ArrayList<String> modeNames;
    /**
     * stopRecording acts only while this is true and clears it first, so a second call does
     * nothing.
     */
    public boolean isRecording;
    /**
     * startRecording sets this from the path it is given. stopRecording deletes the file when the
     * recorder fails to stop.
     */
    public File videoFile;
    /**
     * Created in the constructor and configured by prepareMediaRecorder. It is reset after a
     * normal stop, and released and replaced after a failed stop.
     */
    public MediaRecorder mediaRecorder;
    /**
     * chooseSizes picks this value, and prepareMediaRecorder reads it for setVideoSize.
     */
    public android.util.Size videoSize;

    /**
     * chooseSizes replaces this with the first available ratio when the device has no preview
     * sizes for it.
     */
    public AspectRatio aspectRatio = Constants.DEFAULT_ASPECT_RATIO;

    /**
     * Non-null from onOpened until stop, a disconnect or an error clears it. isCameraOpened tests
     * only this field.
     */
    public CameraDevice cameraDevice;

    /**
     * Set in onConfigured. stop and setAspectRatio clear it, and so does onClosed when the closing
     * session is the current one.
     */
    public CameraCaptureSession captureSession;

    /**
     * Holds the preview request that every setter edits. Each session build replaces it with a
     * fresh TEMPLATE_PREVIEW builder; effect and scene come back from their fields, and focus and
     * flash come back in onConfigured.
     */
    public CaptureRequest.Builder requestBuilder;

    /**
     * JPEG reader sized to the largest picture size for aspectRatio. Its surface is the second
     * output of each session, and still captures target it.
     */
    public ImageReader imageReader;


    /**
     * The concrete state machine passed with every preview and focus request. Its two hooks run
     * the precapture and the still capture on this camera.
     */
    public FocusCaptureCallback captureCallback = new FocusCaptureCallback() {

        @Override
        public void onReadyForCapture() {
            // Sends one capture carrying the precapture trigger. It then puts the trigger back to
            // IDLE so that repeating requests built later from the same builder do not start
            // precapture again.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            state = STATE_PRECAPTURE;
            // The unqualified name here is the callback's inherited context field, not the outer
            // one. handleResult sends its face broadcasts through that field.
            context = Camera2.this.context;
            try {
                // A null handler delivers the callbacks on the calling thread's looper.
                captureSession.capture(requestBuilder.build(), this, null);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (CameraAccessException e) {
                Timber.e(e);
            }

        }

        @Override
        public void onStillCaptureRequired() {
            // Called from handleResult once focus and exposure are judged settled.
            captureStillPicture();
        }
    };

    // Stores the opened device and starts the preview session
    public final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            // The device is stored before createPreviewSession runs, because that method returns
            // early while isCameraOpened is false.
            mCallback.onCameraOpened();
            createPreviewSession();
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            // This only notifies the callback; stop is what clears the fields.
            mCallback.onCameraClosed();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Clearing the reference makes isCameraOpened false, so later session builds return
            // early.
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e("Camera2", "onError: " + camera.getId() + " (" + error + ")");
            cameraDevice = null;
        }

    };

    /**
     * This is a callback object for the {@link ImageReader}. "onImageAvailable" will be called when a
     * still image is ready to be saved.
     */
    public final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // try-with-resources closes the Image, which hands its slot back to the reader. The
            // reader holds at most two images, so unclosed images would stall later captures.
            try (Image image = reader.acquireNextImage()) {
                Image.Plane[] planes = image.getPlanes();
                if (planes.length > 0) {
                    // A JPEG image carries its encoded bytes in the first plane. All remaining
                    // bytes are copied out before the image is closed.
                    ByteBuffer buffer = planes[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);


                    mCallback.onPictureTaken(data);
                }
            }

        }

    };

    /**
     * Both maps group sizes by aspect ratio. chooseSizes trims previewSizes to the ratios that
     * pictureSizes also has.
     */
    public final SizeMap previewSizes = new SizeMap();
    public final SizeMap pictureSizes = new SizeMap();


    /**
     * Hooks the preview so that every surface change rebuilds the session. The single
     * MediaRecorder is created here.
     */
    public Camera2(CameraViewImpl.Callback callback, PreviewImpl preview, Context context) {

        super(callback, preview);
        this.context = context;
        // Preview results broadcast faces through this context from the first frame on.
        captureCallback.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        mPreview.setCallback(new PreviewImpl.Callback() {
            @Override
            public void onSurfaceChanged() {
                createPreviewSession();
            }
        });
        mediaRecorder = new MediaRecorder();
    }

    @Override
    public boolean start() {
        try {
            // selectCamera must run first: it sets cameraId and characteristics, which chooseSizes
            // and setupImageReader need. setupImageReader also needs aspectRatio settled by
            // chooseSizes.
            if (!selectCamera()) {
                return false;
            }
            chooseSizes();
            setupImageReader();

            // Clearing the zoom means still captures in the new session start unzoomed.
            cropRegion = null;
            // Opening is asynchronous, so true means only that the request was sent.
            // deviceCallback builds the session later. Any exception, including a failed size
            // choice, is logged and gives false.
            cameraManager.openCamera(cameraId, deviceCallback, null);
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    @Override
    public boolean isCamera2Supported() {
        try {
            // As a side effect this overwrites cameraId and characteristics, and it may change
            // facing.
            return selectCamera();
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Returns true on the first non-legacy camera whose lens faces as requested. Otherwise it
     * falls back to the first listed camera, returning false if that camera is legacy, or
     * adjusting facing to match it. An empty id list throws a RuntimeException, which is outside
     * the CameraAccessException catch below.
     */
    public final boolean selectCamera() {
        try {
            // SparseIntArray gives 0 for a facing value it does not hold, and 0 is
            // LENS_FACING_FRONT.
            int facingInternal = lensFacingMap.get(facing);
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) {
                throw new RuntimeException("No camera available.");
            }
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Cameras with an unknown or LEGACY hardware level are skipped.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    continue;
                }
                Integer internalFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (internalFacing == null) {
                    throw new NullPointerException("Unexpected state: LENS_FACING null");
                }
                if (internalFacing == facingInternal) {
                    this.cameraId = id;
                    this.characteristics = characteristics;
                    return true;
                }
            }
            // Not found
            this.cameraId = ids[0];
            // The fallback reads the first id again, even if the loop skipped it. For example, a
            // device with only legacy cameras ends in the false return below.
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
            Integer internalFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (internalFacing == null) {
                throw new NullPointerException("Unexpected state: LENS_FACING null");
            }
            // Reverse lookup: it finds the Constants facing whose LENS_FACING value matches the
            // fallback camera.
            for (int i = 0, count = lensFacingMap.size(); i < count; i++) {
                if (lensFacingMap.valueAt(i) == internalFacing) {
                    facing = lensFacingMap.keyAt(i);
                    return true;
                }
            }
            // Not found
            facing = Constants.FACING_BACK;
            // A lens with no entry in the map, such as an external one, is reported as
            // FACING_BACK.
            return true;
        } catch (CameraAccessException e) {
            Timber.e(e);
        }
        return false;
    }

    public final void chooseSizes() {
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new IllegalStateException("Failed to get configuration map: " + cameraId);
        }

        previewSizes.clear();
        // Preview candidates are the sizes the device can send to the preview's output class,
        // capped at 1920x1080.
        for (android.util.Size size : map.getOutputSizes(mPreview.getOutputClass())) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width <= MAX_PREVIEW_WIDTH && height <= MAX_PREVIEW_HEIGHT) {
                previewSizes.add(new Size(width, height));
            }
        }

        pictureSizes.clear();
        collectPictureSizes(pictureSizes, map);
        // Drops each preview ratio that has no JPEG size of the same ratio, so setupImageReader
        // always finds a picture size for the chosen ratio.
        for (AspectRatio ratio : previewSizes.ratios()) {
            if (!pictureSizes.ratios().contains(ratio)) {
                previewSizes.remove(ratio);
            }
        }
        // If no preview ratio is left, next() throws NoSuchElementException, and start catches it
        // and returns false.
        if (!previewSizes.ratios().contains(aspectRatio)) {
            aspectRatio = previewSizes.ratios().iterator().next();
        }

        // Find the appropriate size for the MediaRecorder
        android.util.Size[] mediaRecorderSizes = map.getOutputSizes(MediaRecorder.class);
        android.util.Size bestMediaRecorderSize = null;
        // Takes the first size, in the order the map lists them, with a 4:3 ratio in integer math
        // and a width of at most 1080. For example, 960x720 passes because 720*4/3 = 960, while
        // 1440x1080 has the right ratio but is too wide. An empty size array makes the fallback
        // index -1 and throws.
        for (android.util.Size size : mediaRecorderSizes) {
            // Check if the size matches the desired aspect ratio and is within limits
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1080) {
                bestMediaRecorderSize = size;
                break;
            }
        }

        // Set the videoSize based on the found bestMediaRecorderSize
        if (bestMediaRecorderSize != null) {
            videoSize = bestMediaRecorderSize;
        } else {
            // If no suitable size is found, use the last available size
            videoSize = mediaRecorderSizes[mediaRecorderSizes.length - 1];
        }

    }

    /**
     * Adds every JPEG output size of the map to the pictureSizes field.
     */
    public void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        for (android.util.Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            pictureSizes.add(new Size(size.getWidth(), size.getHeight()));
        }

    }

    public final void setupImageReader() {
        // Any previous reader is closed before it is replaced, for example when the aspect ratio
        // changes.
        if (imageReader != null) {
            imageReader.close();
        }
        // Takes the last element of the sorted set for the current ratio. The set is never empty
        // after chooseSizes, because previewSizes keeps only ratios that pictureSizes has.
        Size largest = pictureSizes.sizes(aspectRatio).last();
        imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                ImageFormat.JPEG, /* maxImages */ 2);
        // A null handler delivers new images on the calling thread's looper.
        imageReader.setOnImageAvailableListener(imageListener, null);
    }

    /**
     * Called after imageReader and mPreview are configured
     */
    public void createPreviewSession() {
        // Both onOpened and onSurfaceChanged call this method, so whichever of them comes last
        // finds everything ready and builds the session.
        if (!isCameraOpened() || mPreview == null || !mPreview.isReady() || imageReader == null) {
            return;
        }

        // Use landscape orientation for the preview width and height
        int width = mPreview.getWidth();
        int height = mPreview.getHeight();
        // The sizes are compared in landscape terms. For example, a 1080x2280 view becomes
        // 2280x1080.
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }

        // Get the closest size available for the camera preview
        SortedSet<Size> possibleSizes = previewSizes.sizes(aspectRatio);
        Size size = null;
        // Takes the first size, in the set's order, that covers both dimensions. With 1280x720
        // listed before 1920x1080 and a 1600x900 view, 1920x1080 is chosen because 1280 is less
        // than 1600.
        for (Size possibleSize : possibleSizes) {
            if (possibleSize.getWidth() >= width && possibleSize.getHeight() >= height) {
                size = possibleSize;
                break;
            }
        }

        // No suitable size found, use the largest size
        if (size == null) {
            size = possibleSizes.last();
        }

        // Set the capture size as the calculated or largest size
        this.captureSize = size;

        // The buffer size is set before the surface is fetched in the posted task below.
        mPreview.setBufferSize(captureSize.getWidth(), captureSize.getHeight());

        // A Handler with no arguments posts to the current thread's looper. The task runs after
        // the current call returns, so callers such as setEffect and setMode reissue their request
        // on the old session first.
        new Handler().postDelayed(() -> {
            try {
                if (mPreview.getSurface() == null) {
                    return;
                }

                final Surface surface = mPreview.getSurface();
                if (cameraDevice != null) {
                    // A fresh builder replaces the old one. Keys set only on the old builder,
                    // other than effect, scene, focus and flash, are back at their template
                    // defaults.
                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    requestBuilder.addTarget(surface);

                    if (requestBuilder != null) {
                        if (effectMode != -1) {
                            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
                        }
                        if (sceneMode != -1) {
                            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
                        }
                        // Full face detection is requested on every preview. handleResult then
                        // broadcasts the faces found in each result.
                        requestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL);
                    }

                    if (imageReader != null) {
                        // Both surfaces must be listed when the session is created, because still
                        // captures can target only outputs the session was configured with.
                        cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                                sessionCallback, null);
                    }
                }
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        }, 0);

    }


    public final CameraCaptureSession.StateCallback sessionCallback
            = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // A session that finishes configuring after the device was dropped is ignored.
            if (cameraDevice == null) {
                return;
            }
            captureSession = session;
            // Focus and flash go onto the new builder before its first repeating request.
            updateAutoFocusMode();
            updateFlashMode();
            try {
                // Run preview
                if (captureSession != null) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                }
            } catch (CameraAccessException | IllegalStateException e) {
                Timber.e(e);
            }

            // Reported even when the repeating request failed and only its error was logged.
            mCallback.onPreviewStarted();

        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            // Only the current session is cleared, so a late close of an older session leaves a
            // newer one in place.
            if (captureSession != null && captureSession.equals(session)) {
                captureSession = null;
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Log.e("Camera2", "Failed to configure capture session.");
        }

    };

    @Override
    public void stop() {
        // Teardown order is session, then device, then reader. The MediaRecorder is not touched
        // here.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    // Set auto focus mode
    public void updateAutoFocusMode() {

        if (autoFocus) {
            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Autofocus is turned off when the device lists no AF modes, or lists only OFF, as a
            // fixed-focus lens does. Needs characteristics and requestBuilder to be non-null.
            if (modes == null || modes.length == 0 ||
                    (modes.length == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)) {
                autoFocus = false;
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                return;
            }
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
    }

    public void updateFlashMode() {
        // For FLASH_ON, AUTO and RED_EYE, the AE mode controls firing and FLASH_MODE stays OFF.
        // Torch is the only case that drives the flash unit directly, with AE left ON.
        switch (flashMode) {
            case Constants.FLASH_OFF:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case Constants.FLASH_ON:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case Constants.FLASH_TORCH:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case Constants.FLASH_AUTO:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case Constants.FLASH_RED_EYE:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    @Override
    public boolean isCameraOpened() {
        return cameraDevice != null;
    }

    @Override
    public void setFacing(int facing) {
        // When the camera is closed, the new facing is only stored and takes effect at the next
        // start.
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

        return previewSizes.ratios();
    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio) {
        // Returns false for null, for the current ratio, and for any ratio outside previewSizes.
        if (ratio == null || ratio.equals(aspectRatio) ||
                !previewSizes.ratios().contains(ratio)) {
            // Not supported
            return false;
        }
        aspectRatio = ratio;
        // The reader is resized before the session rebuild so that the new session lists the
        // matching JPEG surface.
        setupImageReader();

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
            createPreviewSession();
        }
        return true;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        if (this.autoFocus == autoFocus) {
            return;
        }
        this.autoFocus = autoFocus;
        // With no builder yet, the value is only stored, and onConfigured applies it.
        if (requestBuilder != null) {
            updateAutoFocusMode();
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(
                            requestBuilder.build(),
                            captureCallback, null
                    );
                } catch (CameraAccessException e) {
                    // On failure only the field is put back; the builder keeps the mode that
                    // updateAutoFocusMode set.
                    this.autoFocus = !this.autoFocus; // Revert
                    Timber.e(e);
                }
            }

        }

    }

    @Override
    public boolean getAutoFocus() {
        return autoFocus;
    }


    @Override
    public void setFlash(int flash) {
        if (flashMode == flash) {
            return;
        }
        // The old value is kept so the field can be restored if reissuing the request fails.
        int saved = flashMode;
        flashMode = flash;
        if (requestBuilder != null) {
            updateFlashMode();
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(
                            requestBuilder.build(),
                            captureCallback,
                            null
                    );
                } catch (CameraAccessException e) {
                    flashMode = saved; // Revert
                    Timber.e(e);
                }
            }
        }
    }

    @Override
    public int getFlash() {
        return flashMode;
    }

    @Override
    public void takePicture() {
        // With autofocus on, an AF start capture is sent, and handleResult then moves through
        // WAITING_LOCK, an optional precapture, and the still capture. Without autofocus the still
        // capture happens at once.
        if (autoFocus) {
            try {
                // After a touch focus, the lens has already been triggered, so no new trigger is
                // sent. The START value stays on the builder until lockFocus sets it to IDLE.
                if (!focusLocked) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                }

                if (captureSession != null) {
                    // The state is set before the capture so that its result is judged as a
                    // focus-lock wait.
                    captureCallback.state = FocusCaptureCallback.STATE_WAITING_LOCK;
                    captureCallback.context = Camera2.this.context;
                    captureSession.capture(requestBuilder.build(), captureCallback, null);
                }
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        } else {
            captureStillPicture();
        }
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        // captureStillPicture uses cameraOrientation for JPEG rotation, not this value.
        mPreview.setDisplayOrientation(displayOrientation);
    }

    // Cancels the focus trigger and restarts the repeating preview request
    public void lockFocus() {
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

        if (captureSession != null) {
            try {
                // A one-shot CANCEL releases the AF lock. Focus and flash are then reapplied, the
                // trigger goes back to IDLE, and the repeating preview restarts. Setting the state
                // to PREVIEW makes later results only broadcast faces.
                captureSession.capture(requestBuilder.build(), captureCallback, null);
                this.updateAutoFocusMode();
                this.updateFlashMode();
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                captureCallback.state = FocusCaptureCallback.STATE_PREVIEW;
                captureCallback.context = Camera2.this.context;
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        }

    }


    public static void prepareMediaRecorder(Camera2 camera2, String filePath, float latitude, float longitude, int orientation) throws IOException {

        // MediaRecorder needs this call order: sources, then output format, then file, sizes and
        // encoders, with prepare last. A different order throws IllegalStateException.
        camera2.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        camera2.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        camera2.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        camera2.mediaRecorder.setOutputFile(filePath);
        // Sets a video bitrate of 10,000,000 bits per second, or 10 Mbit/s, at 30 frames per
        // second, at the videoSize picked by chooseSizes.
        camera2.mediaRecorder.setVideoEncodingBitRate(10000000);
        camera2.mediaRecorder.setVideoFrameRate(30);
        camera2.mediaRecorder.setVideoSize(camera2.videoSize.getWidth(), camera2.videoSize.getHeight());
        camera2.mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        camera2.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        camera2.mediaRecorder.setLocation(latitude, longitude);
        camera2.mediaRecorder.setOrientationHint(orientation);
        camera2.mediaRecorder.prepare();
    }

    @Override
    public String appliedEffect() {
        // Gives "-1" when no effect is set. setEffect parses this same decimal form.
        return String.valueOf(effectMode);
    }

    @Override
    public String appliedMode() {
        return String.valueOf(sceneMode);
    }

    @Override
    public void applyEffects() {

        optionNames = EffectAndModeMap.EFFECTS_MAP;

        CameraManager manager;

        // The characteristics are read again from the manager for cameraId, rather than from the
        // stored field.
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            Timber.e(e);
        }
        int[] availableEffects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        effectNames = new ArrayList<>();
        if (availableEffects != null && availableEffects.length > 0) {
            for (int effect : availableEffects) {
                // Each id the device reports is looked up in the effects map, and an id without an
                // entry adds null.
                effectNames.add(optionNames.get(effect));
            }
        }

        // Create the custom dialog as a choice list
        if (effectNames != null && effectNames.size() > 0) {
            CharSequence[] effectNameSequence = effectNames.toArray(new CharSequence[effectNames.size()]);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Camera Effects");
            dialogBuilder.setItems(effectNameSequence, new EffectModeSelector(this));
            dialogBuilder.create().show();
        }


    }

    @Override
    public void applyHDR(boolean enabled) {
        if (requestBuilder != null) {
            // The scene mode counts only while the control mode uses it.
            requestBuilder.set(CaptureRequest.CONTROL_MODE,
                    enabled ? CameraMetadata.CONTROL_MODE_USE_SCENE_MODE : CameraMetadata.CONTROL_MODE_AUTO);
            // Turning HDR off sets AUTO and DISABLED. The sceneMode field is left alone, so a
            // later session rebuild still applies a stored scene.
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE,
                    enabled ? CameraMetadata.CONTROL_SCENE_MODE_HDR : CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
                } catch (CameraAccessException e) {
                    Timber.e(e);
                }
            }
        }
    }

    @Override
    public void setEffect(String option) {
        if (requestBuilder != null) {
            // option is the decimal effect constant, in the same form appliedEffect returns. A
            // non-numeric string throws NumberFormatException. Stored so the rebuilt session
            // keeps it.
            effectMode = Integer.parseInt(option);
            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
            createPreviewSession();

            // This reissue runs on the current builder before the posted rebuild replaces it.
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(
                            requestBuilder.build(), captureCallback, null);
                } catch (CameraAccessException e) {
                    Timber.e(e);
                }
            }
        }
    }

    @Override
    public void setTouchToFocus(boolean hasFocus, Rect focusAreaTouch, Rect meteringAreaTouch, DrawingView drawingView) {
        // Nothing happens before a camera has been selected. A missing session or builder throws
        // NullPointerException, which the catch below logs.
        if (characteristics == null) {
            return;
        }
        try {
            focusLocked = true;
            // Stops the preview, cancels any AF run with AF turned off, and then sends one AUTO
            // request carrying a START trigger. focusCallback restarts the preview once that
            // tagged request completes.
            captureSession.stopRepeating();
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            captureSession.capture(requestBuilder.build(), focusCallback, null);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The tag marks the trigger request so that focusCallback can recognise its result.
            // Setting focusLocked above keeps takePicture from triggering AF again.
            requestBuilder.setTag("FOCUS_TAG");
            captureSession.capture(requestBuilder.build(), focusCallback, null);
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    public CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // On the tagged result, the trigger key is cleared and the repeating preview restarts
            // with no callback. Face broadcasts and the focus state machine therefore pause until
            // a later call reissues the request with captureCallback.
            if (request.getTag() == "FOCUS_TAG") {
                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }
    };

    @Override
    public boolean ifHasFocus() {
        return false;
    }

    /**
     * These legacy-camera accessors return fixed values in this class.
     */
    @Override
    public Camera getCamera() {
        return null;
    }

    @Override
    public int getCameraId() {
        return 0;
    }

    @Override
    public Camera.Parameters getCameraParameters() {
        return null;
    }


    @Override
    public void applyModes() {

        // Same flow as applyEffects, but for scene modes, MODES_MAP and SceneModeSelector.
        optionNames = EffectAndModeMap.MODES_MAP;
        modeNames = new ArrayList<>();


        CameraManager manager;

        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            Timber.e(e);
        }
        int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if (availableModes != null && availableModes.length > 0) {
            for (int mode : availableModes) {
                modeNames.add(optionNames.get(mode));
            }
        }


        // Create the custom dialog as a choice list
        if (modeNames != null && modeNames.size() > 0) {
            CharSequence[] modeNamesSequence = modeNames.toArray(new CharSequence[modeNames.size()]);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Camera Modes");
            dialogBuilder.setItems(modeNamesSequence, new SceneModeSelector(this));
            dialogBuilder.create().show();
        }

    }

    @Override
    public void setMode(String option) {
        if (requestBuilder != null) {
            // option is the decimal scene-mode constant, in the same form appliedMode returns. The
            // rebuild below is posted, so the current session gets this value first; stored, it
            // stays on the rebuilt one.
            sceneMode = Integer.parseInt(option);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
            createPreviewSession();

            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(
                            requestBuilder.build(),
                            captureCallback,
                            null
                    );
                } catch (CameraAccessException e) {
                    Timber.e(e);
                }
            }
        }
    }

    public void captureStillPicture() {
        try {
            // Builds a separate still request that targets only the JPEG reader, so the preview
            // surface gets no frame from it. It copies the AF mode from the preview builder.
            final CaptureRequest.Builder captureRequestBuilder
                    = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(imageReader.getSurface());
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            // Matches updateFlashMode, except that FLASH_MODE is set only for the OFF and TORCH
            // cases.
            switch (flashMode) {
                case Constants.FLASH_OFF:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                    break;
                case Constants.FLASH_ON:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    break;
                case Constants.FLASH_TORCH:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_TORCH);
                    break;
                case Constants.FLASH_AUTO:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                case Constants.FLASH_RED_EYE:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                    break;
            }

            // Orientation
            int deviceOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Applies (sensor + cameraOrientation, with the sign set by facing, + 270) % 360. A
            // back camera with sensor 90 and cameraOrientation 90 gives 90 - 90 + 270 = 270. A
            // front camera with sensor 270 and cameraOrientation 90 gives 630 % 360 = 270.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, (deviceOrientation +
                    (cameraOrientation * (facing == Constants.FACING_FRONT ? 1 : -1)) + 270) % 360);

            if (effectMode != -1) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
            }
            if (sceneMode != -1) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
            }
            if(cropRegion!=null)
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);



            // With no session, nothing is captured and no completion runs. The JPEG itself arrives
            // separately through imageListener.
            if (captureSession != null){
                captureSession.capture(
                        captureRequestBuilder.build(),
                        new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                           @NonNull CaptureRequest request,
                                                           @NonNull TotalCaptureResult result) {
                                // lockFocus restarts the preview before effect and scene are put
                                // back on the builder, so those take effect at the next reissue.
                                // Clearing aeSettled makes the next picture wait for precapture
                                // again.
                                lockFocus();
                                focusLocked=false;
                                if(Camera2.this.effectMode != -1) {
                                    Camera2.this.requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
                                }
                                if(Camera2.this.sceneMode != -1) {
                                    Camera2.this.requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                                    Camera2.this.requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
                                }
                                if(captureCallback!=null)
                                    captureCallback.aeSettled=false;
                            }
                        }, null
                );
            }

        } catch (CameraAccessException e) {
            Timber.e(e);
        }

    }

    @Override
    public CameraCharacteristics getCameraCharacteristics() {
        return characteristics;
    }

    // Stores the crop region, or otherwise restarts the repeating preview request
    @Override
    public void handleZoom(boolean delayCapture, Rect zoom) {
        if (delayCapture) {
            // With delayCapture set, the rectangle is only stored and placed on the builder. A
            // later call with false reissues the builder, which makes the zoom show, and that call
            // ignores its zoom argument.
            cropRegion = zoom;
            if (requestBuilder != null) {
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
            }
        } else {
            try {
                // A missing session or builder surfaces as NullPointerException, which is caught
                // and logged here.
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, null);
            } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                Timber.e(e);
            }
        }

    }

    @Override
    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
    }

    @Override
    public Face[] getFaces() {
        // The static field is shared by all callbacks and stays null until the first result that
        // carries faces.
        return FocusCaptureCallback.lastFaces;
    }

    @Override
    public void startRecording(String filePath, float latitude, float longitude, int orientation, boolean compassMode) {
        // The path is stored even when a recording is already running.
        videoFile = new File(filePath);
        if (!isRecording) {

            // If the camera is not ready, start is called. It only begins an asynchronous open.
            if (cameraDevice == null || !mPreview.isReady() || captureSize == null) {
                start();
            }
            // PreviewStarter runs 1000 ms later on the current looper, whether or not start was
            // needed or succeeded.
            new Handler().postDelayed(new PreviewStarter(this, filePath,latitude, longitude, orientation), 1000);

        }
    }

    @Override
    public void stopRecording() {
        if (isRecording) {
            isRecording = false;
            try {
                // Preview capture stops before the recorder, so no frames go to the recorder's
                // surface while it stops.
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException e) {
                Timber.e(e);
            }

            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded. In
                // that case the file is deleted, and the recorder is released and replaced with a
                // fresh one so the next recording can be prepared.
                mediaRecorder.stop();
                mediaRecorder.reset();
            } catch (RuntimeException exceptionOnStop ) {
            Timber.e(exceptionOnStop);
            videoFile.delete();
            mediaRecorder.release();
            mediaRecorder = new MediaRecorder();
             mCallback.onCameraError();
            }

            // Restart the camera after the recorder has been stopped
            new Handler().postDelayed(this::start,250);
        }
    }

    /**
     * Tracks the focus and exposure state of the preview while a picture is being taken,
     * and broadcasts detected faces.
     */
    public abstract static class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback {

        /**
         * PREVIEW only broadcasts faces. LOCKED is short-lived, because onReadyForCapture switches
         * to PRECAPTURE at once. PICTURE_TAKEN makes every later result fall through until
         * something resets the state.
         */
        static final int STATE_PREVIEW = 0;
        static final int STATE_WAITING_LOCK = 1;
        static final int STATE_LOCKED = 2;
        static final int STATE_PRECAPTURE = 3;
        static final int STATE_WAITING_NON_PRECAPTURE = 4;
        static final int STATE_PICTURE_TAKEN = 5;

        /**
         * Static, so getFaces sees the faces from any callback instance.
         */
        public static Face[] lastFaces;
        public int state;
        public Context context;
        /**
         * Becomes true 400 ms after a precapture re-trigger. From then on, WAITING_NON_PRECAPTURE
         * treats exposure as done. captureStillPicture clears it when a capture completes.
         */
        public boolean aeSettled = false;

        public final void handleResult(@NonNull CaptureResult result) {
            Integer faceDetectMode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            // Sends a "CameraCallback" broadcast with no extras whenever the result carries the
            // face keys, including an empty face array. Receivers can read the faces through
            // getFaces.
            if (faces != null && faceDetectMode != null) {
                Intent intent = new Intent("CameraCallback");
                lastFaces = faces;
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // The wait ends only when AF reports FOCUSED_LOCKED or NOT_FOCUSED_LOCKED, or also
            // PASSIVE_SCAN after a touch focus, and a result without an AF state is skipped. For
            // example, FOCUSED_LOCKED with AE SEARCHING starts precapture, while FOCUSED_LOCKED
            // with AE CONVERGED or absent goes straight to the still capture.
            if (state == STATE_WAITING_LOCK) {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                if (afState == null) {
                    return;
                }
                // An inactive focus state counts as locked
                if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                    afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                }
                if (!Camera2.focusLocked) {
                    if (afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            && afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        return;
                    }
                } else {
                    if (afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            && afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                            && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                        return;
                    }
                }
                // Exposure that has not converged needs a precapture run before the still capture.
                if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    state = STATE_LOCKED;
                    onReadyForCapture();
                    return;
                }
                state = STATE_PICTURE_TAKEN;
            } else if (state == STATE_PRECAPTURE) {
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Waits until AE reports PRECAPTURE, FLASH_REQUIRED or CONVERGED, or no AE state,
                // and then starts watching for precapture to end.
                if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        && aeState != CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    return;
                }
                state = STATE_WAITING_NON_PRECAPTURE;
                return;
            } else if (state == STATE_WAITING_NON_PRECAPTURE) {
                // While AE stays in PRECAPTURE, onReadyForCapture triggers again and puts the
                // state back to PRECAPTURE, so the two states alternate on each result. Once
                // aeSettled is true, the forced FLASH_REQUIRED value breaks the loop, and any
                // other AE state, including none, leads to the still capture.
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeSettled) {
                    aeState = CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
                }
                if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    onReadyForCapture();
                    // Stop waiting for the precapture sequence after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each re-trigger posts its own timer; the first one to fire ends the
                            // wait.
                            FocusCaptureCallback.this.aeSettled = true;
                        }
                    }, 400L);
                    return;
                }
                state = STATE_PICTURE_TAKEN;
            } else {
                return;
            }
            // The state is already PICTURE_TAKEN here, so later results cannot request a second
            // still capture.
            onStillCaptureRequired();
        }

        public abstract void onReadyForCapture();

        public abstract void onStillCaptureRequired();

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            // Both partial and complete results feed the state machine, so a transition can happen
            // on a partial result.
            handleResult(result);
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                        @NonNull CaptureResult result) {
            handleResult(result);
        }
    }
}
