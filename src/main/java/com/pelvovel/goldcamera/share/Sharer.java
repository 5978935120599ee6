package com.pelvovel.goldcamera.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.dialog.SharerDefaults;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

/**
 * One share target of the share dialog. The lifecycle hooks do nothing unless a target needs
 * them.
 */
public interface Sharer {

    /**
     * Sends the photo or video with the message to this target.
     */
    void share(Activity activity, ImageAlbumsUtils.GalleryPhoto photo, String message, ImageAlbumsUtils.MediaType mediaType);

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharerDefaults.onActivityResult(this, requestCode, resultCode, data);
    }

    default void onResume(Context context) {
        SharerDefaults.onResume(this, context);
    }

    default void onPause(Context context) {
        SharerDefaults.onPause(this, context);
    }
}
