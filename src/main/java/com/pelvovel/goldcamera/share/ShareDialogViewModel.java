package com.pelvovel.goldcamera.share;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

/**
 * Whether the share dialog shows, and what it shares. The setters use setValue, so they must be
 * called on the main thread.
 */
public class ShareDialogViewModel extends ViewModel {
    public MutableLiveData<Boolean> visible = new MutableLiveData<>();
    public ImageAlbumsUtils.GalleryPhoto photo;
    public String message;
    public ImageAlbumsUtils.MediaType mediaType;

    public LiveData<Boolean> isVisible() {
        return visible;
    }

    public void show(ImageAlbumsUtils.GalleryPhoto photo, String message, ImageAlbumsUtils.MediaType mediaType) {
        this.photo = photo;
        this.message = message;
        this.mediaType = mediaType;
        visible.setValue(true);
    }

    public void hide() {
        visible.setValue(false);
    }

    public ImageAlbumsUtils.GalleryPhoto getPhoto() {
        return photo;
    }

    public String getMessage() {
        return message;
    }

    public ImageAlbumsUtils.MediaType getMediaType() {
        return mediaType;
    }
}
