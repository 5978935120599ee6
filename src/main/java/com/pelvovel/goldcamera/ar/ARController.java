/*
 * Drives a DeepAR instance that shows the AR assets belonging to a frame. The constructor reads
 * the license key from the app's manifest meta-data and starts asynchronous initialization with
 * this class as listener. loadScene remembers the requested frame and, once initialized() has
 * fired, clears every effect slot and loads the frame's assets into numbered slots. A request made
 * before initialization is replayed from initialized().
 */
package com.pelvovel.goldcamera.ar;

import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.goldcamera.GoldCamera;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ARController implements AREventListener {

    public DeepAR deepAR;
    /**
     * Slot names are the decimal indices "0", "1" and so on; the list only grows, so slots used by
     * a larger earlier scene are still cleared later.
     */
    public List<String> effectNames = new ArrayList<>();

    public ARAssetRepository assetRepository;
    public FrameInfo sceneFrame;
    public boolean isInitialized;

    public ARController(Context context){
        // Seeds slot "0" so there is at least one slot to clear before any scene loads.
        effectNames.add(Integer.toString(effectNames.size()));
        assetRepository = GoldCamera.getInstance().getPlatform().getARAssetRepository();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            String key = aBundle.getString("DeepARKey");
            deepAR = new DeepAR(context);
            // Without the meta-data key no license is set, but initialization still proceeds.
            if(key != null) deepAR.setLicenseKey(key);
            deepAR.setAntialiasingLevel(4);
            deepAR.initialize(context, this);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            Crashlytics.logException(e);
        }
    }

    public void clearCurrentScene() {
        // Switches each known slot to a null path to empty it before a new scene is loaded.
        for (String effectName : effectNames) {
            deepAR.switchEffect(effectName, (String) null);
        }
    }

    @Override
    public void imageVisibilityChanged(String gameObjectName, boolean visible) {

    }

    @Override
    public void effectSwitched(String slot) {

    }

    @Override
    public void error(String message) {
        Timber.e(message);
    }

    @Override
    public void videoRecordingFailed() {

    }

    @Override
    public void videoRecordingStarted() {

    }

    @Override
    public void videoRecordingFinished() {

    }

    @Override
    public void videoRecordingPrepared() {

    }

    @Override
    public void shutdownFinished() {

    }

    @Override
    public void initialized() {
        Timber.d("AR initialized");
        isInitialized = true;
        if (sceneFrame != null) {
            loadScene(sceneFrame);
        }
    }

    @Override
    public void faceVisibilityChanged(boolean visible) {

    }

    @Override
    public void screenshotTaken(Bitmap bitmap) {

    }

    public void loadScene(FrameInfo frame) {
        sceneFrame = frame;
        // Before initialization only the frame is stored; initialized() later calls this again
        // with it.
        if (isInitialized) {
            clearCurrentScene();
            assetRepository.loadScene(frame, false, sceneResource -> {
                // The identity check drops a result for an older frame if loadScene was called
                // again before the load finished.
                if (sceneResource.getStatus() == Resource.Status.SUCCESS && sceneFrame == frame) {
                    List<ARAsset> scene = sceneResource.getData().getAssets();
                    for (int i = 0; i < scene.size(); i++) {
                        // Adds slot names as needed so asset i always goes into slot "i"; for
                        // example, a three-asset scene after the one-slot start adds "1" and "2".
                        if (effectNames.size() <= i) {
                            effectNames.add(Integer.toString(effectNames.size()));
                        }
                        deepAR.switchEffect(effectNames.get(i), scene.get(i).getPath());
                    }
                    GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new FilterEvent(false, true, true, frame));
                }
            });
        }
    }

    public DeepAR getDeepAR() {
        return deepAR;
    }
}
