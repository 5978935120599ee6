/*
 * Adds a plain landscape-photo flag to the shared frame pager view model; the fragment reads it
 * when looking up and rendering frames.
 */
package com.pelvovel.goldcamera.gallery;

import com.pelvovel.goldcamera.framepager.FramePagerViewModel;

public class GalleryFramePagerViewModel extends FramePagerViewModel {

    public boolean landscapePhoto;

    public boolean isLandscapePhoto() {
        return landscapePhoto;
    }

    public void setLandscapePhoto(boolean landscapePhoto) {
        this.landscapePhoto = landscapePhoto;
    }
}
