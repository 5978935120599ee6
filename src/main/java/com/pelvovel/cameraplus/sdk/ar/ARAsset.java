/*
 * Holds one AR asset's name and local path; ARAssetRepository sets the path once the downloaded
 * file is saved.
 */
package com.pelvovel.cameraplus.sdk.ar;

public class ARAsset {
    public String path;
    public String name;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
