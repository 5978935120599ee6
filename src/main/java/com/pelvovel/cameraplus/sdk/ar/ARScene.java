/*
 * Wraps the asset list of one AR scene; the given list is kept as is.
 */
package com.pelvovel.cameraplus.sdk.ar;

import java.util.List;

public class ARScene {
    public List<ARAsset> assets;

    public ARScene(List<ARAsset> assets) {
        this.assets = assets;
    }

    public List<ARAsset> getAssets() {
        return assets;
    }
}
