/*
 * Turns the list of scene names into an ARScene with one named ARAsset for each name, kept in the
 * order received. A null list gives a scene with no assets.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.ar.ARScene;

import java.util.ArrayList;
import java.util.List;

public class ARSceneInfoResponse {
    public String[] scenes;

    public ARScene toARScene() {
        List<ARAsset> arAssets = new ArrayList<>();

        if (scenes != null) {
            for (String name : scenes) {
                ARAsset asset = new ARAsset();
                asset.setName(name);
                arAssets.add(asset);
            }
        }

        return new ARScene(arAssets);
    }
}
