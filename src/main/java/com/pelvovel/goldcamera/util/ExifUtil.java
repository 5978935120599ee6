/*
 * Writes and copies EXIF metadata on photos addressed by Uri, resolving each Uri to a file path
 * first. applyExifToPhoto builds fresh metadata and updateExifToPhoto updates existing metadata;
 * both then call writeExifMetadata, which stores the serialized metadata in the user comment tag
 * and can add GPS coordinates. copyExifData carries the tags listed in exifTagNames from one photo
 * to another. Errors are logged rather than thrown, and a Uri with no resolvable path makes the
 * write or copy do nothing.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;

import java.io.IOException;
import java.util.TimeZone;

import timber.log.Timber;

public class ExifUtil {

    /**
     * Tags that copyExifData carries over; each GPS value is listed with its _REF tag, which holds
     * the sign or hemisphere the value needs.
     */
    public static String[] exifTagNames = {
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_USER_COMMENT};

    public static void writeExifMetadata(final Uri imageUri, ExifMetadata metadata, GeoLocation location, Context context) {
        try {
            String imagePath = FileUtils.getRealPathFromUri(imageUri, context);
            if (imagePath != null) {
                ExifInterface exif = new ExifInterface(imagePath);
                // Any existing user comment is replaced by the serialized metadata.
                exif.setAttribute(ExifInterface.TAG_USER_COMMENT, metadata.serialize());
                // Location is optional: when it is null or unset, the file's existing GPS tags are
                // left as they are.
                if (location != null && location.isLocationSet()) {
                    exif.setLatLong(location.getLatitude(), location.getLongitude());
                }
                // Nothing reaches the file until this call; an IOException from opening or saving
                // is logged and the photo keeps its old tags.
                exif.saveAttributes();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public static void applyExifToPhoto(final Uri imageUri, FrameInfo frameInfo, GeoLocation location, Context context) {
        ExifMetadata metadata = new ExifMetadata();
        // The device's default time zone goes into the user comment metadata.
        metadata.setUserCommentMetadata(frameInfo, location, TimeZone.getDefault());
        writeExifMetadata(imageUri, metadata, location, context);
    }

    public static void copyExifData(Uri oldPhoto, Uri newPhoto, Context context){
        try {
            String oldPath = FileUtils.getRealPathFromUri(oldPhoto, context);
            String newPath = FileUtils.getRealPathFromUri(newPhoto, context);
            if(oldPath==null||newPath==null){
                return;
            }
            ExifInterface oldExif = new ExifInterface(oldPath);
            ExifInterface newExif = new ExifInterface(newPath);
            // Each tag gets its own try block, so one tag that fails is logged and the remaining
            // tags are still copied.
            for(String tagName : exifTagNames){
                try {
                    newExif.setAttribute(tagName, oldExif.getAttribute(tagName));
                }catch (Exception e){
                    Timber.e(e);
                }
            }
            newExif.saveAttributes();
        }catch (Exception e){
            Timber.e(e);
        }
    }

    public static void updateExifToPhoto(final Uri imageUri, ExifMetadata exifMetadata, FrameInfo frameInfo, Context context) {
        exifMetadata.setFrameInfo(frameInfo);
        // A null location means only the user comment is rewritten with the new frame info, and
        // the GPS tags stay unchanged.
        writeExifMetadata(imageUri, exifMetadata, null, context);
    }
}
