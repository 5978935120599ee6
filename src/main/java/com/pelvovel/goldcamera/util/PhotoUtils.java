/*
 * Builds a GalleryPhoto from a Uri, filling its dates, location, file path and photo-or-video
 * type. Content Uris are queried through the content resolver for MediaStore columns, while for
 * any other Uri its path is taken as the file path. In both cases ExifInterface is read from that
 * file to fill a date or location that is still missing. The type starts as VIDEO and becomes
 * PHOTO only when the lowercased path ends with an entry of imageExtensions. Failures in single
 * fields are logged with Timber and skipped, so a returned photo may have fields unset.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.goldcamera.util.ImageAlbumsUtils.GalleryPhoto;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils.MediaType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Utility methods for Photo handling.
 */
public class PhotoUtils {

    /**
     * Suffixes tested against the lowercased file path; a path ending in anything else, such as
     * .mp4 or .webp, leaves the type as VIDEO.
     */
    public static final String[] imageExtensions = new String[] { ".jpg", ".png", ".gif", ".jpeg", ".bmp" };

    /**
     * EXIF DateTime separates the date parts with colons, hence this pattern; Locale.US keeps
     * parsing independent of the device locale, and a parse failure is logged and leaves the date
     * unchanged.
     */
    public static void parseExifDate(ExifInterface exif, GalleryPhoto photo) {
        try {
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if(date != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                photo.setDateTaken(formatter.parse(date));
            }
        } catch(Exception e) {
            Timber.e(e);
        }
    }

    /**
     * When the GPS tags are absent getLatLong gives null and the photo's location stays as it was;
     * otherwise index 0 is latitude and index 1 longitude.
     */
    public static void parseExifLocation(ExifInterface exif, GalleryPhoto photo) {
        double[] latlong = exif.getLatLong();
        if(latlong != null && latlong.length >= 2) {
            photo.setLatitude(latlong[0]);
            photo.setLongitude(latlong[1]);
        }
    }

    /**
     * Returns null for a null Uri and for a content Uri whose query throws, gives a null cursor or
     * yields no file path; for other Uris a photo is returned even if the file cannot be read.
     */
    public static GalleryPhoto loadPhoto(Context context, Uri photoUri) {
        GalleryPhoto photo = null;

        if(photoUri == null) {
            return null;
        }

        // Content Uris are read through the MediaStore. Any other Uri's path is used as a file
        // path in the else branch.
        if(photoUri.toString().startsWith("content")) {
            // DATA supplies the file path that the EXIF fallback and the extension check both
            // depend on.
            String[] proj = { MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_MODIFIED, "latitude", "longitude" };
            try (Cursor cursor = context.getContentResolver().query(photoUri, proj, null, null, null)) {
                if (cursor != null) {
                    cursor.moveToFirst();

                    photo = new GalleryPhoto();

                    // VIDEO is the default and is switched to PHOTO below only when the path has
                    // an image extension.
                    photo.setMediaType(MediaType.VIDEO);

                    photo.setUri(photoUri.toString());

                    final int takenIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                    final int latitudeIndex = cursor.getColumnIndex("latitude");
                    final int longitudeIndex = cursor.getColumnIndex("longitude");
                    final int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    final int dateModifiedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);


                    //Get date when the photo was taken
                    try {
                        String dateString = cursor.getString(takenIndex);
                        if (dateString != null) {
                            // DATE_TAKEN is used directly as milliseconds since the epoch, e.g.
                            // 1500000000000 becomes a Date as is, while DATE_MODIFIED below is
                            // scaled from seconds.
                            photo.setDateTaken(new Date(Long.parseLong(dateString)));
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    //Get date when the photo was last modified
                    try {
                        String dateString = cursor.getString(dateModifiedIndex);
                        if (dateString != null) {
                            // To Milliseconds
                            photo.setDateModified(new Date(Long.parseLong(dateString) * 1000));
                        } else {
                            // With no modified value the taken date, possibly null, is copied so
                            // both fields agree.
                            photo.setDateModified(photo.getDateTaken());
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    // The reverse fallback: with only a modified time of 1500000000 seconds, both
                    // dates end up as 1500000000000 ms.
                    if(photo.getDateTaken() == null && photo.getDateModified() != null) {
                        photo.setDateTaken(photo.getDateModified());
                    }

                    //Get location where the photo was taken
                    try {
                        // Both values are read before either is set, so if one read throws neither
                        // coordinate is stored.
                        double latitude = cursor.getDouble(latitudeIndex);
                        double longitude = cursor.getDouble(longitudeIndex);
                        photo.setLatitude(latitude);
                        photo.setLongitude(longitude);
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    //Get the file path for reading exif info
                    try {
                        photo.setRealPath(cursor.getString(pathIndex));
                    } catch (Exception e) {
                        Timber.e(e);
                    }

                    // Everything below reads this path, so a row without one yields no photo.
                    if(photo.getRealPath() != null) {
                        // Parse EXIF if date/location is not available
                        if(!photo.isRealDateAvailable() || !photo.getGeoLocation().isLocationSet()) {
                            try {
                                // One ExifInterface serves both lookups; if opening it fails, the
                                // date and location keep whatever the cursor supplied.
                                ExifInterface exif = new ExifInterface(photo.getRealPath());
                                if (!photo.isRealDateAvailable()) {
                                    parseExifDate(exif, photo);
                                }
                                if (!photo.getGeoLocation().isLocationSet()) {
                                    parseExifLocation(exif, photo);
                                }
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        }

                        //Check if photo or video
                        String photoPath = photo.getRealPath().toLowerCase();
                        // The first matching suffix wins; e.g. a path ending .JPG lowercases to
                        // .jpg, matches, and the type becomes PHOTO.
                        for (String imageExtension : imageExtensions) {
                            if (photoPath.endsWith(imageExtension)) {
                                //This is a photo
                                photo.setMediaType(MediaType.PHOTO);
                                break;
                            }
                        }
                    } else {
                        // Without a file path there is no usable photo
                        return null;
                    }
                }
            } catch(Exception e) {
                // A failure outside the per-field tries, such as in the query itself, discards the
                // partly built photo.
                Timber.e(e);
                return null;
            }
        } else {
            photo = new GalleryPhoto();

            // Here the Uri's path, without a "file" scheme, is taken as the file path. ExifInterface
            // below reads from it, and failures are logged and ignored.
            photo.setRealPath(photoUri.getPath());

            photo.setMediaType(MediaType.VIDEO);
            // Same extension test as the content branch, but here it runs before any EXIF reading
            // and decides whether EXIF is read at all.
            String photoPath = photo.getRealPath().toLowerCase();
            for (String imageExtension : imageExtensions) {
                if (photoPath.endsWith(imageExtension)) {
                    //This is an image
                    photo.setMediaType(MediaType.PHOTO);
                    break;
                }
            }

            // Only paths with an image extension get EXIF reading; a video here keeps no date or
            // location.
            if(photo.getMediaType() == MediaType.PHOTO) {
                // Parse EXIF if date/location is not available
                try {
                    ExifInterface exif = new ExifInterface(photo.getRealPath());
                    if (!photo.isRealDateAvailable()) {
                        parseExifDate(exif, photo);
                    }
                    if (!photo.getGeoLocation().isLocationSet()) {
                        parseExifLocation(exif, photo);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }

        return photo;
    }

}
