/*
 * Wraps the camera2 CameraManager to list built-in cameras and to open and close one device at a
 * time. It acts as the device's own state callback. open stores a one-shot callback and the chosen
 * CameraInfo, then openCamera reports back through onOpened, onDisconnected or onError, each of
 * which completes and clears that callback. close stores a callback that onClosed fires once the
 * device is released. The opened flag, device and currentCameraInfo are shared by these methods
 * and reset on every closing path. State callbacks arrive on the Handler passed to open.
 */
package com.pelvovel.goldcamera.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.preview.EffectAndModeMap;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CameraController extends CameraDevice.StateCallback {

    /**
     * Set only in onOpened and cleared by close and every closing callback. open and close branch
     * on it instead of on device.
     */
    public boolean opened;

    /**
     * Null until onOpened and again after any close, disconnect or error.
     */
    public CameraDevice device;

    public CameraManager cameraManager;

    /**
     * Built once on the first getCameraInfoList call and then reused. If camera access fails
     * partway, it keeps the cameras gathered so far and is not rebuilt.
     */
    public List<CameraInfo> cameraInfoList;

    /**
     * Set by open before the outcome is known, so it can name a camera that is still opening; it
     * is cleared on failure or close.
     */
    public CameraInfo currentCameraInfo;

    /**
     * One-shot: each completion path calls it once and then sets it to null, so a later event
     * cannot fire it again.
     */
    public Callback<CameraDevice> openCallback;

    public Callback<Void> closeCallback;

    public CameraController(Activity activity) {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * When nothing is open, the callback runs at once with null. Otherwise opened is cleared
     * immediately and the callback waits for onClosed.
     */
    public void close(Callback<Void> callback) {
        if (opened) {
            opened = false;
            closeCallback = callback;
            device.close();
        } else {
            closeCallback = null;
            callback.onComplete(null);
        }
    }

    /**
     * Skips cameras with unknown facing, external cameras and those without a stream configuration
     * map. Missing values default to sensor orientation 0, no flash and zoom 1. Effects and scene
     * modes are kept only when EffectAndModeMap has a name for the constant, keyed by that
     * constant.
     */
    @NonNull
    public List<CameraInfo> getCameraInfoList() {

        if (cameraInfoList == null) {
            cameraInfoList = new ArrayList<>();
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (facing != null && facing != CameraCharacteristics.LENS_FACING_EXTERNAL) { // and not external
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) {
                            boolean isFrontFacing = facing == CameraCharacteristics.LENS_FACING_FRONT;

                            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                            if (sensorOrientation == null) {
                                sensorOrientation = 0;
                            }

                            // Sizes are YUV_420_888 outputs. fpsRanges and activeArraySize may
                            // still be null; chooseFpsRange logs a null array and returns null.
                            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);

                            Boolean flashInfoAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                            if (flashInfoAvailable == null)
                                flashInfoAvailable = false;

                            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                            int[] effects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
                            SparseArray<String> effectsArray = new SparseArray<>();
                            if (effects != null) {
                                for (int effectMode : effects) {
                                    // Check that the effect mode occurs in our map of names
                                    String effectToShow = EffectAndModeMap.EFFECTS_MAP.get(effectMode);
                                    if (effectToShow != null)
                                        effectsArray.put(effectMode, effectToShow);
                                }
                            }

                            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                            SparseArray<String> modesArray = new SparseArray<>();
                            if (modes != null) {
                                for (int mode : modes) {
                                    // Check that the scene mode occurs in our map of names
                                    String sceneToShow = EffectAndModeMap.MODES_MAP.get(mode);
                                    if (sceneToShow != null)
                                        modesArray.put(mode, sceneToShow);
                                }
                            }

                            Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                            if (maxZoom == null)
                                maxZoom = 1f;

                            // Focus is enabled only when both AF and AE metering regions are supported
                            Integer afRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                            Integer aeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                            boolean focusEnabled = !(afRegions == null || aeRegions == null || afRegions < 1 || aeRegions < 1);

                            // add to list of cameras
                            cameraInfoList.add(new CameraInfo(cameraId
                                    , isFrontFacing
                                    , flashInfoAvailable
                                    , sensorOrientation
                                    , sizes
                                    , fpsRanges
                                    , effectsArray
                                    , modesArray
                                    , activeArraySize
                                    , maxZoom
                                    , focusEnabled));
                        }
                    }
                }
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        }
        return cameraInfoList;
    }

    public CameraInfo getCurrentCameraInfo() {
        return currentCameraInfo;
    }

    public CameraDevice getDevice() {
        return device;
    }

    /**
     * State is reset before closeCallback runs, so the callback sees a controller that can be
     * opened again.
     */
    @Override
    public void onClosed(@NonNull CameraDevice camera) {
        Timber.v("Camera closed %s", camera.getId());
        device = null;
        opened = false;
        currentCameraInfo = null;
        if (closeCallback != null) {
            closeCallback.onComplete(null);
            closeCallback = null;
        }
    }

    /**
     * Closes the device, so the camera is let go and onClosed fires a pending close callback, and
     * reports failure to a pending open with null.
     */
    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        Timber.v("Camera disconnected %s", camera.getId());
        camera.close();
        device = null;
        opened = false;
        currentCameraInfo = null;
        if (openCallback != null) {
            openCallback.onComplete(null);
            openCallback = null;
        }
    }

    /**
     * Same handling as a disconnect: the device is closed and a pending open receives null.
     */
    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        Timber.v("Camera error %s %d", camera.getId(), error);
        camera.close();
        device = null;
        opened = false;
        currentCameraInfo = null;
        if (openCallback != null) {
            openCallback.onComplete(null);
            openCallback = null;
        }
    }

    /**
     * The opened device is handed to the pending open callback and kept for later calls to open,
     * which return it directly.
     */
    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        Timber.v("Camera opened %s", camera.getId());
        opened = true;
        device = camera;
        if (openCallback != null) {
            openCallback.onComplete(device);
            openCallback = null;
        }
    }

    /**
     * Camera permission is not checked here; the caller must already hold it. If a device is
     * already open, the callback gets that device at once, whatever cameraInfo is passed, so
     * switching cameras needs close first. A CameraAccessException resets the state and completes
     * the callback with null synchronously.
     */
    @SuppressLint("MissingPermission")
    public void open(CameraInfo cameraInfo, Handler handler, Callback<CameraDevice> callback) {
        if (!opened) {
            openCallback = callback;
            currentCameraInfo = cameraInfo;
            try {
                cameraManager.openCamera(cameraInfo.getId(), this, handler);
            } catch (CameraAccessException e) {
                Timber.e(e);
                currentCameraInfo = null;
                openCallback = null;
                callback.onComplete(null);
            }
        } else {
            openCallback = null;
            callback.onComplete(device);
        }
    }
}
