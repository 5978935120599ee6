/*
 * Exercises the AR asset repository that a freshly built platform hands out, with no API
 * credentials set. One test gives fetchAssets a scene whose asset list is empty and expects a
 * success carrying that empty list. The other drives onAssetSaved directly for a two-asset scene:
 * a failed save ends the scene as an error, and a later successful save must not leave a scene
 * that loadScene can return.
 */
package com.pelvovel.cameraplus.sdk.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatformTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AR scene downloads as the platform wires them. Without api credentials every request, the
 * retries included, fails at once with "401".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ARAssetRepositoryTest {
    /**
     * Rebuilt in setUp before every test from a new platform instance.
     */
    ARAssetRepository repository;
    FrameInfo frame;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Firebase is brought up before the platform is built, through the helper shared with the
        // platform tests, which skips initialisation when an app already exists.
        CameraPlusPlatformTest.initFirebase(context);
        repository = new CameraPlusPlatform(context).getARAssetRepository();
        frame = new FrameInfo();
        // Both tests work on this one frame; loadScene in the second test looks the scene up by
        // it.
        frame.setId(103);
    }

    /**
     * Builds an asset with only its name set, the one field these tests fill.
     */
    static ARAsset asset(String name) {
        ARAsset asset = new ARAsset();
        asset.setName(name);
        return asset;
    }

    @Test
    public void sceneWithoutAssetsIsAnsweredAtOnce() {
        AtomicReference<Resource<ARScene>> result = new AtomicReference<>();
        // The result is read straight after the call, with no looper run in between, so the answer
        // for an empty scene has to be delivered synchronously.
        repository.fetchAssets(frame, "scene_103", Resource.createSuccess(new ARScene(new ArrayList<>()), "200"), result::set);
        assertNotNull(result.get());
        assertEquals(Resource.Status.SUCCESS, result.get().getStatus());
        assertTrue(result.get().getData().getAssets().isEmpty());
    }

    @Test
    public void assetSavedAfterTheSceneFailedLeavesNoCachedScene() {
        List<ARAsset> saved = new ArrayList<>();
        // remaining starts at the scene's two assets; saved, remaining and completed are the same
        // objects in both calls, as they would be for a single scene fetch.
        AtomicInteger remaining = new AtomicInteger(2);
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicReference<Resource<ARScene>> result = new AtomicReference<>();
        // The first asset's download and its retry fail, so the scene fails...
        repository.onAssetSaved("scene_103", asset("mask.png"), saved, remaining, frame, result::set, completed,
                Resource.createError("0", "General error", null));
        // The error is already reported on this first call, while the second asset is still
        // outstanding.
        assertEquals(Resource.Status.ERROR, result.get().getStatus());
        // ...while the second one still arrives afterwards.
        repository.onAssetSaved("scene_103", asset("face.png"), saved, remaining, frame, result::set, completed,
                Resource.createSuccess("face".getBytes(), "200"));

        AtomicReference<Resource<ARScene>> cached = new AtomicReference<>();
        // Loading the scene for the same frame afterwards answers "404", so the late success did
        // not store a scene built from the one asset that arrived.
        repository.loadScene(frame, true, cached::set);
        assertEquals("404", cached.get().getCode());
    }
}
