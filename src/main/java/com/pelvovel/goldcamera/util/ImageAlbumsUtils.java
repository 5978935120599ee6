/*
 * Reads the device's MediaStore to build gallery data: a grouped list of photo buckets with counts
 * and cover URIs, a newest-first timeline of photos and videos, the same list for a single bucket,
 * and small rotated thumbnails for single images. One shared instance is created by init with a
 * Context, and every query runs through that Context's content resolver. The instance also holds
 * the gallery's current bucket name, current photo and image list until release resets them.
 * Listing the timeline or a bucket also deletes every image tagged with the temporary watermark
 * description. GalleryPhoto and GalleryPhotoAlbum are the row objects these queries fill.
 */
package com.pelvovel.goldcamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class ImageAlbumsUtils {

    /**
     * Images whose MediaStore description is exactly this text are deleted whenever the timeline
     * or a bucket is listed, and by LastCapturedImageAsync.
     */
    public static final String WATERMARK_IMAGE_DESCRIPTION = "Temporary watermarked image";

    /**
     * Shared instance. It is null until init runs, and getInstance returns it as is.
     */
    public static ImageAlbumsUtils instance;
    /**
     * Context whose content resolver serves every query in this class. Only the Context from the
     * first init call is kept.
     */
    public Context context;

    /**
     * Gallery state held for callers. Within this class only release touches it, and it clears the
     * list in place rather than replacing it.
     */
    public List<GalleryPhoto> listImages;

    /**
     * Selected bucket name, kept for callers and reset to null by release.
     */
    public String currentBucketName;

    /**
     * Selected photo, kept for callers and reset to null by release.
     */
    public GalleryPhoto currentPhoto;

    /**
     * Starts with an empty image list, so release can clear it straight away.
     */
    public ImageAlbumsUtils(Context context) {
        this.context = context;
        listImages = new ArrayList<>();
    }

    public static ImageAlbumsUtils getInstance() {
        return instance;
    }

    /**
     * Creates the shared instance only on the first call. Later calls ignore the Context they
     * pass.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ImageAlbumsUtils(context);
        }
    }

    /**
     * Resets the shared gallery state but keeps the instance. init must have run first, because
     * getInstance is dereferenced directly.
     */
    public static void release() {
        getInstance().getListImages().clear();
        getInstance().setCurrentBucketName(null);
        getInstance().setCurrentPhoto(null);
    }

    /**
     * Builds a small bitmap for a content URI string. It looks up the row's ID and asks MediaStore
     * for the cached MINI_KIND thumbnail; if one exists, it is rotated by the file's EXIF
     * orientation. If none exists, the file at DATA is decoded downsampled toward 100 pixels.
     * Returns null when the cursor is null, when the URI has no row, or when any step throws,
     * since every exception is logged and swallowed.
     */
    public Bitmap getImageThumbsForUri(String uri) {
        Uri myUri = Uri.parse(uri);
        Bitmap bitmap = null;
        try {
            // ==== Get ID of the image pointed by the URI
            Cursor cursor = context.getContentResolver().query(myUri,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                // Only the first row is read. Its ID selects the MINI_KIND thumbnail cached by
                // MediaStore. A URI with no row has no thumbnail.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }
                long id = cursor.getLong(columnIndex);
                cursor.close();
                // ====
                Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                        id,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
                // No cached thumbnail, so the file itself is decoded in two passes: first bounds
                // only, then pixels at a reduced sample size. This bitmap is not rotated.
                if (thumbnail == null) {
                    Cursor cur = context.getContentResolver().query(myUri,
                            new String[]{
                                    MediaStore.Images.ImageColumns.DATA},
                            null, null, null);
                    if (cur != null) {
                        cur.moveToFirst();
                        String filePath = cur.getString(0);
                        cur.close();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // Reads only the image size into options
                        BitmapFactory.decodeFile(filePath, options);
                        float srcHeight = options.outHeight;
                        float srcWidth = options.outWidth;
                        int thumbHeight = 100;
                        int thumbWidth = 100;
                        int inSampleSize = 1;

                        // The larger of the two rounded-up ratios against 100 becomes the sample
                        // size. Example: a 4000x3000 image gives widthRatio 40 and heightRatio 30,
                        // so inSampleSize 40 is requested (about 100x75). A 90x80 image skips this
                        // block and keeps 1.
                        if (srcHeight > 100 || srcWidth > 100) {
                            int heightRatio = (int) Math.ceil(srcHeight / thumbHeight);
                            int widthRatio = (int) Math.ceil(srcWidth / thumbWidth);

                            if (heightRatio > 1 || widthRatio > 1) {
                                if (heightRatio > widthRatio) {
                                    inSampleSize = heightRatio;
                                } else {
                                    inSampleSize = widthRatio;
                                }
                            }
                        }
                        options.inSampleSize = inSampleSize;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(filePath, options);
                    }
                } else {
                    // The URI's own path is used only when the DATA query returns no cursor.
                    // ExifInterface is opened from a file path here.
                    String realPath = myUri.getPath();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    cursor = context.getContentResolver().query(myUri, proj, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        realPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                        cursor.close();
                    }
                    try {
                        ExifInterface exif = new ExifInterface(realPath);
                        // A missing orientation reads as 0. That value, along with flipped or
                        // transposed values, falls through the switch with an identity matrix, so
                        // only the three pure rotations turn the thumbnail.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        Matrix matrix = new Matrix();
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_NORMAL:
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }
                        // Applies the rotation with filtering, so for 90 or 270 degrees the width
                        // and height swap. If EXIF reading throws, bitmap stays null and the
                        // cached thumbnail is not returned.
                        bitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);

                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return bitmap;
    }

    /**
     * Lists one GalleryPhotoAlbum per photo bucket, newest bucket first, skipping buckets whose
     * display name is null or empty. For each bucket it runs three more queries: an image count, a
     * video count, and the newest image by DATE_TAKEN, whose ID becomes lastImageUri. If a count
     * or cover query throws, the error is logged, totalCount keeps what was counted so far, and
     * lastImageUri stays unset.
     */
    public List<GalleryPhotoAlbum> getPhotoAlbumList() {
        List<GalleryPhotoAlbum> albums = new ArrayList<>();
        String bucketName;
        long bucketId;
        String data;
        String dateTaken;
        GalleryPhotoAlbum galleryPhotoAlbum;
        int totalCount;
        String lastImageUri;
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA
        };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The provider wraps the selection as WHERE (...), which yields WHERE (1) GROUP BY 1,(2).
        // Rows therefore collapse to one per bucket ID and display name, ordered by each group's
        // newest datetaken. DATA and DATE_TAKEN come from one row of each group.
        Cursor cur = context.getContentResolver().query(images,
                projection,
                "1) GROUP BY 1,(2",
                null,
                "MAX(datetaken) DESC");
        if (cur != null && cur.moveToFirst()) {
            int bucketColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            int dateColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.DATE_TAKEN);

            int dataColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.DATA);

            int bucketIdColumn = cur.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_ID);

            do {
                // Get the field values
                bucketName = cur.getString(bucketColumn);
                data = cur.getString(dataColumn);
                // BUCKET_ID is read as an int and widened into the long field.
                bucketId = cur.getInt(bucketIdColumn);
                dateTaken = cur.getString(dateColumn);
                if (bucketName != null && bucketName.length() > 0) {
                    galleryPhotoAlbum = new GalleryPhotoAlbum();
                    galleryPhotoAlbum.setBucketId(bucketId);
                    galleryPhotoAlbum.setBucketName(bucketName);
                    galleryPhotoAlbum.setDateTaken(dateTaken);
                    galleryPhotoAlbum.setData(data);

                    // === Total Count
                    totalCount = 0;
                    try {
                        // Counts match on display name rather than bucket ID, so images and videos
                        // in every bucket with this name are added together.
                        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                        String[] selectionArgs = new String[]{bucketName};
                        Cursor cImages = context.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                null,
                                selection,
                                selectionArgs,
                                null);
                        if (cImages != null && cImages.getCount() > 0) {
                            totalCount = cImages.getCount();
                        }
                        if (cImages != null) {
                            cImages.close();
                        }

                        Cursor cVideos = context.getContentResolver().query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                null,
                                selection,
                                selectionArgs,
                                null);
                        if (cVideos != null && cVideos.getCount() > 0) {
                            totalCount += cVideos.getCount();
                        }
                        if (cVideos != null) {
                            cVideos.close();
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                    galleryPhotoAlbum.setTotalCount(totalCount);

                    //=== Get last Image / Thumb Uri
                    lastImageUri = null;
                    try {
                        String orderBy = MediaStore.Images.Media.DATE_TAKEN;
                        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                        String[] selectionArgs = new String[]{bucketName};
                        String[] columns = new String[]{
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media._ID
                        };


                        // Sorted by DATE_TAKEN descending, so the first row is the bucket's newest
                        // image. Only its _ID is used, appended to the images content URI.
                        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                columns, selection, selectionArgs, orderBy + " DESC");

                        int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            int imageId = c.getInt(columnIndex);
                            Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);
                            lastImageUri = imageUri.toString();
                        }
                        c.close();

                    } catch (Exception e) {
                        Timber.e(e);
                    }
                    // An album whose cover lookup threw or found no image keeps lastImageUri null.
                    if (lastImageUri != null) {
                        galleryPhotoAlbum.setLastImageUri(lastImageUri);
                    }
                    albums.add(galleryPhotoAlbum);
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        return albums;
    }

    /**
     * Opens EXIF data for a photo by resolving its content URI to a file path through FileUtils.
     * Returns null when no path is found or opening throws.
     */
    public ExifInterface getExifInterface(GalleryPhoto galleryPhoto) {
        ExifInterface exifInterface = null;
        try {
            String imagePath = FileUtils.getRealPathFromUri(Uri.parse(galleryPhoto.getUri()), this.context);
            if (imagePath != null) {
                exifInterface = new ExifInterface(imagePath);
            }

        } catch (Exception e) {
            Timber.e(e);
        }
        return exifInterface;
    }

    /**
     * Builds the whole-device timeline as GalleryPhoto objects: every image except
     * watermark-tagged ones, then every video, sorted by newest dateModified first.
     * Watermark-tagged images found during the image scan are deleted afterwards, so calling this
     * changes MediaStore. Photos carry latitude and longitude; videos carry a duration instead.
     */
    public List<GalleryPhoto> getGalleryTimelineImages() {
        List<GalleryPhoto> timeLineImages = new ArrayList<>();
        ContentResolver contentResolver = this.context.getContentResolver();
        String[] projection;
        int id;
        String description;
        double imageLatitude;
        double imageLongitude;
        String imageDateTaken;
        String imageDateModofied;
        Uri baseUri, uri;
        Cursor cursor;
        int colIndexId, colIndexDesc, colIndexDateTaken, colIndexDateModified,
                colIndexLat, colIndexLng, colIndexData;

        // Collected during the image scan and deleted only after the image cursor has been closed.
        List<Uri> watermarkUris = new ArrayList<>();

        // ================
        // === Retrieve on IMAGES
        // ===============
        projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
        };
        String imagesSortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        cursor =
                contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, imagesSortOrder);
        colIndexId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        colIndexDesc = cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION);
        colIndexDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        colIndexDateModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        colIndexLat = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
        colIndexLng = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
        colIndexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                id = cursor.getInt(colIndexId);
                description = cursor.getString(colIndexDesc);
                imageDateTaken = cursor.getString(colIndexDateTaken);
                imageDateModofied = cursor.getString(colIndexDateModified);
                imageLatitude = cursor.getDouble(colIndexLat);
                imageLongitude = cursor.getDouble(colIndexLng);
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                uri = Uri.withAppendedPath(baseUri, "" + id);
                // Exact, case-sensitive match against WATERMARK_IMAGE_DESCRIPTION. Matching rows
                // are left out of the result.
                if (description != null && description.equals(WATERMARK_IMAGE_DESCRIPTION)) {
                    // Keep uri
                    watermarkUris.add(uri);
                } else {
                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                    galleryPhoto.setMediaType(MediaType.PHOTO);
                    if (imageDateTaken != null) {
                        try {
                            // DATE_TAKEN is already in milliseconds and is used as is. A row with
                            // a null DATE_TAKEN keeps the Date made at construction, and
                            // realDateAvailable stays false.
                            galleryPhoto.setDateTaken(new Date(Long.parseLong(imageDateTaken)));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (imageDateModofied != null) {
                        try {
                            // DATE_MODIFIED is stored in seconds. For example, 1500 becomes a Date
                            // of 1,500,000 ms.
                            galleryPhoto.setDateModified(new Date(Long.parseLong(imageDateModofied) * 1000)); // convert to millisec
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    // dateTaken always holds a Date, so this fallback leaves dateModified
                    // non-null, which the final comparator depends on.
                    if (galleryPhoto.getDateModified() == null) {
                        galleryPhoto.setDateModified(galleryPhoto.getDateTaken()); // set DateModified = DateTaken if not available
                    }
                    galleryPhoto.setUri(uri.toString());
                    galleryPhoto.setDescription(description);
                    galleryPhoto.setLatitude(imageLatitude);
                    galleryPhoto.setLongitude(imageLongitude);
                    galleryPhoto.setRealPath(cursor.getString(colIndexData));
                    timeLineImages.add(galleryPhoto);
                }
            }
        }
        cursor.close();
        // Each watermark row is deleted by its own content URI, with no extra selection.
        for (Uri u : watermarkUris) {
            contentResolver.delete(u, null, null);
        }

        // ================
        // === Retrieve on VIDEOS
        // ===============
        int colIndexDuration;
        long duraion;
        String videosSortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DESCRIPTION,
                MediaStore.Video.Media.DATE_MODIFIED,

        };
        // Unlike the image query, a null video cursor is allowed here and simply adds no videos.
        cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, videosSortOrder);

        if (cursor != null && cursor.getCount() > 0) {
            colIndexId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            colIndexDesc = cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION);
            colIndexDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            colIndexDateTaken = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            colIndexDateModified = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
            colIndexData = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                id = cursor.getInt(colIndexId);
                description = cursor.getString(colIndexDesc);
                imageDateTaken = cursor.getString(colIndexDateTaken);
                imageDateModofied = cursor.getString(colIndexDateModified);
                // Videos get a duration but no latitude or longitude, so their GeoLocation keeps
                // its initial values.
                duraion = cursor.getLong(colIndexDuration);
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                uri = Uri.withAppendedPath(baseUri, "" + id);

                GalleryPhoto galleryPhoto = new GalleryPhoto();
                galleryPhoto.setMediaType(MediaType.VIDEO);
                galleryPhoto.setDuration(duraion);
                if (imageDateTaken != null) {
                    try {
                        galleryPhoto.setDateTaken(new Date(Long.parseLong(imageDateTaken)));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (imageDateModofied != null) {
                    try {
                        galleryPhoto.setDateModified(new Date(Long.parseLong(imageDateModofied) * 1000)); // convert to millisec
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (galleryPhoto.getDateModified() == null) {
                    galleryPhoto.setDateModified(galleryPhoto.getDateTaken()); // set DateModified = DateTaken if not available
                }
                galleryPhoto.setUri(uri.toString());
                galleryPhoto.setDescription(description);
                galleryPhoto.setRealPath(cursor.getString(colIndexData));
                timeLineImages.add(galleryPhoto);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Sorts ascending by dateModified, then reverses to put the newest first. Collections.sort
        // is stable, so ties keep their list order (images before videos, each by DATE_TAKEN
        // descending), and the reverse flips that order. Example: an image and a video with equal
        // dateModified end up with the video first.
        Collections.sort(timeLineImages, new Comparator<GalleryPhoto>() {
            @Override
            public int compare(GalleryPhoto o1, GalleryPhoto o2) {
                return o1.getDateModified().compareTo(o2.getDateModified());
            }
        });
        Collections.reverse(timeLineImages);

        return timeLineImages;

    }

    public String getCurrentBucketName() {
        return currentBucketName;
    }

    public void setCurrentBucketName(String currentBucketName) {
        this.currentBucketName = currentBucketName;
    }


    public GalleryPhoto getCurrentPhoto() {
        return currentPhoto;
    }

    public void setCurrentPhoto(GalleryPhoto currentPhoto) {
        this.currentPhoto = currentPhoto;
    }

    public List<GalleryPhoto> getListImages() {
        return listImages;
    }

    public void setListImages(List<GalleryPhoto> listImages) {
        this.listImages = listImages;
    }

    /**
     * Counts buckets with the same grouped query as getPhotoAlbumList, but without skipping empty
     * names, so it can exceed that list's size. Returns 0 when the cursor is null or has no rows.
     */
    public int getPhotoAlbumSize() {
        int albumSize = 0;
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATA
        };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = context.getContentResolver().query(images,
                projection,
                "1) GROUP BY 1,(2",
                null,
                "MAX(datetaken) DESC");
        if (cur != null && cur.moveToFirst()) {
            albumSize = cur.getCount();
        }
        if (cur != null) {
            cur.close();
        }
        return albumSize;
    }

    /**
     * Works like the timeline but is limited to one bucket display name, for both images and
     * videos. Watermark-tagged images in this bucket are deleted as a side effect.
     */
    public List<GalleryPhoto> getPhotoImagesForBucket(String bucketName) {
        List<GalleryPhoto> photos = new ArrayList<>();
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri baseUri;
        String[] projection;
        String selection;
        int id;
        String description;
        String imageDateTaken;
        String imageDateModofied;
        double imageLatitude;
        double imageLongitude;
        Uri uri;
        int colIndexId, colIndexDesc, colIndexDateTaken, colIndexDateModified,
                colIndexLat, colIndexLng, colIndexData;
        String sortOrder;
        List<Uri> watermarkUris = new ArrayList<>();

        // ================
        // === Query on Images
        // ===============
        selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        // String.valueOf turns a null bucketName into the text "null", which is then matched
        // literally.
        String[] selectionArgs = new String[]{String.valueOf(bucketName)};
        projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
        };
        sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        colIndexId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        colIndexDesc = cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION);
        colIndexDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        colIndexDateModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        colIndexLat = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
        colIndexLng = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
        colIndexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                id = cursor.getInt(colIndexId);
                description = cursor.getString(colIndexDesc);
                imageDateTaken = cursor.getString(colIndexDateTaken);
                imageDateModofied = cursor.getString(colIndexDateModified);
                imageLatitude = cursor.getDouble(colIndexLat);
                imageLongitude = cursor.getDouble(colIndexLng);
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                uri = Uri.withAppendedPath(baseUri, "" + id);
                if (description != null && description.equals(WATERMARK_IMAGE_DESCRIPTION)) {
                    // Keep uri
                    watermarkUris.add(uri);
                } else {
                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                    galleryPhoto.setMediaType(MediaType.PHOTO);

                    if (imageDateTaken != null) {
                        try {
                            galleryPhoto.setDateTaken(new Date(Long.parseLong(imageDateTaken)));
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (imageDateModofied != null) {
                        try {
                            galleryPhoto.setDateModified(new Date(Long.parseLong(imageDateModofied) * 1000)); // convert to millisec
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                    if (galleryPhoto.getDateModified() == null) {
                        galleryPhoto.setDateModified(galleryPhoto.getDateTaken()); // set DateModified = DateTaken if not available
                    }
                    galleryPhoto.setUri(uri.toString());
                    galleryPhoto.setDescription(description);
                    galleryPhoto.setLatitude(imageLatitude);
                    galleryPhoto.setLongitude(imageLongitude);
                    galleryPhoto.setRealPath(cursor.getString(colIndexData));
                    photos.add(galleryPhoto);
                }
            }
        }
        cursor.close();
        for (Uri u : watermarkUris) {
            contentResolver.delete(u, null, null);
        }
        // ================
        // === Query on Videos
        // ===============
        int colIndexDuration;
        long duraion;
        // The Images constant names the same bucket_display_name column that the video table has.
        // The selectionArgs from the image query are reused.
        selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DESCRIPTION,
                MediaStore.Video.Media.DATE_MODIFIED,
        };
        // The Images DATE_TAKEN constant names the same column in the video table.
        sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        colIndexId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        colIndexDesc = cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION);
        colIndexDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        colIndexDateTaken = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
        colIndexDateModified = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
        colIndexData = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                id = cursor.getInt(colIndexId);
                description = cursor.getString(colIndexDesc);
                imageDateTaken = cursor.getString(colIndexDateTaken);
                imageDateModofied = cursor.getString(colIndexDateModified);
                duraion = cursor.getLong(colIndexDuration);
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                uri = Uri.withAppendedPath(baseUri, "" + id);
                GalleryPhoto galleryPhoto = new GalleryPhoto();
                galleryPhoto.setMediaType(MediaType.VIDEO);
                galleryPhoto.setDuration(duraion);
                if (imageDateTaken != null) {
                    try {
                        galleryPhoto.setDateTaken(new Date(Long.parseLong(imageDateTaken)));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (imageDateModofied != null) {
                    try {
                        galleryPhoto.setDateModified(new Date(Long.parseLong(imageDateModofied) * 1000)); // convert to millisec
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                if (galleryPhoto.getDateModified() == null) {
                    galleryPhoto.setDateModified(galleryPhoto.getDateTaken()); // set DateModified = DateTaken if not available
                }
                galleryPhoto.setUri(uri.toString());
                galleryPhoto.setDescription(description);
                galleryPhoto.setRealPath(cursor.getString(colIndexData));
                photos.add(galleryPhoto);
            }
        }
        cursor.close();
        // Same stable sort and reverse as the timeline: newest dateModified first, with ties in
        // reverse query order.
        Collections.sort(photos, new Comparator<GalleryPhoto>() {
            @Override
            public int compare(GalleryPhoto o1, GalleryPhoto o2) {
                return o1.getDateModified().compareTo(o2.getDateModified());
            }
        });
        Collections.reverse(photos);
        return photos;
    }

    /**
     * Photo Album Class
     **/
    public class GalleryPhotoAlbum {
        /**
         * Non-static inner class, so each album keeps a reference to the ImageAlbumsUtils that
         * built it. bucketId is filled from an int read of BUCKET_ID.
         */
        public long bucketId;

        public long getBucketId() {
            return bucketId;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getData() {
            return data;
        }

        public String getDateTaken() {
            return dateTaken;
        }

        public String getLastImageUri() {
            return lastImageUri;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setBucketId(long bucketId) {
            this.bucketId = bucketId;
        }

        public void setBucketName(String bucketName) {
            this.bucketName = bucketName;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setDateTaken(String dateTaken) {
            this.dateTaken = dateTaken;
        }

        public void setLastImageUri(String lastImageUri) {
            this.lastImageUri = lastImageUri;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public String bucketName;
        /**
         * File path from one row of the bucket's group.
         */
        public String data;
        /**
         * Raw DATE_TAKEN text in milliseconds, kept unparsed.
         */
        public String dateTaken;
        /**
         * Content URI string of the bucket's newest image, or null.
         */
        public String lastImageUri;
        /**
         * Images plus videos that share the bucket's display name.
         */
        public int totalCount;
    }

    /**
     * Gallery Photo Class
     **/
    public static class GalleryPhoto implements Serializable {
        /**
         * Content URI string of the image or video row.
         */
        public String uri;
        public String description;
        /**
         * Set only by setDateTaken. While false, dateTaken is still the Date made when the object
         * was built.
         */
        public boolean realDateAvailable;
        /**
         * Starts non-null, which keeps the dateModified fallback and the sorts working unless a
         * caller stores null.
         */
        public Date dateTaken = new Date();
        public String thumbUri;
        /**
         * Transient, so latitude and longitude are not written when the object is serialized.
         */
        public transient GeoLocation geoLocation = new GeoLocation();
        public MediaType mediaType;
        public long duration;
        public String realPath;
        /**
         * Filled from DATE_MODIFIED converted to milliseconds, or copied from dateTaken when that
         * is missing.
         */
        public Date dateModified;

        public Date getDateModified() {
            return dateModified;
        }

        public Date getDateTaken() {
            return dateTaken;
        }

        public String getDescription() {
            return description;
        }

        public long getDuration() {
            return duration;
        }

        public GeoLocation getGeoLocation() {
            return geoLocation;
        }

        /**
         * Latitude and longitude read and write through geoLocation. Photos get values from the
         * cursor; videos never set them.
         */
        public double getLatitude() {
            return geoLocation.getLatitude();
        }

        public double getLongitude() {
            return geoLocation.getLongitude();
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public String getRealPath() {
            return realPath;
        }

        public String getThumbUri() {
            return thumbUri;
        }

        public String getUri() {
            return uri;
        }

        public boolean isRealDateAvailable() {
            return this.realDateAvailable;
        }

        public void setDateModified(Date dateModified) {
            this.dateModified = dateModified;
        }

        /**
         * Also marks the date as real, even when the Date passed in is null.
         */
        public void setDateTaken(Date dateTaken) {
            this.dateTaken = dateTaken;
            this.realDateAvailable = true;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setLatitude(double latitude) {
            this.geoLocation.setLatitude(latitude);
        }

        public void setLongitude(double longitude) {
            this.geoLocation.setLongitude(longitude);
        }

        public void setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        public void setRealPath(String mediaRealPath) {
            this.realPath = mediaRealPath;
        }

        public void setThumbUri(String thumbUri) {
            this.thumbUri = thumbUri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }

    /**
     * The queries in this class assign only PHOTO and VIDEO.
     */
    public enum MediaType {
        VIDEO, PHOTO, AUDIO;
    }
}
