package com.pelvovel.goldcamera.camerautility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

import timber.log.Timber;

/**
 * Adds JPEG photos to the MediaStore.
 */
public class MediaSaver {

    public interface OnMediaSavedListener {
        /**
         * The uri of the new photo, or null when it could not be saved.
         */
        void onMediaSaved(Uri uri);
    }

    public final ContentResolver contentResolver;

    public MediaSaver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Inserts a row with the photo's title, dates (milliseconds), place, description, size and
     * orientation, writes the JPEG into it and hands the new uri to the listener, on the calling
     * thread.
     */
    public void addImage(byte[] jpeg, String title, long dateTaken, long dateModified, Location location,
                         String description, int width, int height, int orientation,
                         OnMediaSavedListener listener) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        // DATE_ADDED and DATE_MODIFIED are in seconds.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateModified / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateModified / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.SIZE, jpeg.length);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }

        Uri uri = null;
        try {
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = contentResolver.openOutputStream(uri)) {
                    out.write(jpeg);
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Failed to save image %s", title);
            if (uri != null) {
                contentResolver.delete(uri, null, null);
            }
            uri = null;
        }
        listener.onMediaSaved(uri);
    }
}
