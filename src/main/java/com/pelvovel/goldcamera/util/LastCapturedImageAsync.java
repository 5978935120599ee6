/*
 * Loads a preview bitmap for the most recently added image or video in MediaStore on a background
 * thread. It then shows the bitmap in the given ImageView with a fade-in, or clears the view to
 * transparent if nothing loads. Rows are read newest DATE_ADDED first, and the first one that
 * yields a bitmap wins. Temporary watermarked images met along the way are deleted and skipped.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelvovel.goldcamera.root.R;

import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class LastCapturedImageAsync extends AsyncTask<Void, Void, Bitmap> {
    public Context context;
    public ImageView imageView;
    public int width, height;

    public LastCapturedImageAsync(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
        // Size is captured here when the task is created and later passed to Glide as the target.
        // A view that has not been measured yet gives 0.
        width = this.imageView.getMeasuredWidth();
        height = this.imageView.getMeasuredHeight();
    }

    @Override
    public Bitmap doInBackground(Void... voids) {
        String[] projections = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Images.Media.DESCRIPTION
        };

        Cursor cursor = null;
        try {

            // A null context ends the task with no preview, and onPostExecute clears the view.
            if (context == null)
                return null;
            Uri contentUri = MediaStore.Files.getContentUri("external");
            // The Files table selection keeps only image and video rows, leaving out other media
            // types and plain files.
            String selection = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            cursor = context.getContentResolver()

                    .query(contentUri, projections, selection, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

            if (cursor != null && cursor.getCount() > 0) {
                Bitmap bitmap = null;
                // Stops at the first bitmap or after the last row. A video whose thumbnail comes
                // back null also moves on to the next row.
                while (bitmap == null && cursor.moveToNext()){
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                int col = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int id = cursor.getInt(columnIndex);
                int type = cursor.getInt(col);
                if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Uri uri = Uri.withAppendedPath(baseUri, "" + id);
                    // Temporary watermarked images are deleted and never shown.
                    String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
                    // skip
                    if (description != null && description.equals(ImageAlbumsUtils.WATERMARK_IMAGE_DESCRIPTION)) {
                        // Delete this image
                        context.getContentResolver().delete(uri, null, null);
                        continue;
                    }
                    // get() blocks until Glide finishes loading, which is allowed only because
                    // this runs off the main thread. A file that cannot be read moves on to the
                    // next row.
                    try {
                        bitmap = Glide.with(context).asBitmap().load(uri).into(width, height).get();
                    } catch (ExecutionException e) {
                        Timber.e(e);
                    }

                } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    // get video thumb
                    Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    Uri uri = Uri.withAppendedPath(baseUri, "" + id);
                    // The video frame comes from the file path that FileUtils resolves, at
                    // MINI_KIND size. The captured width and height are not used for videos.
                    bitmap = ThumbnailUtils.createVideoThumbnail(FileUtils.getPath(context, uri), MediaStore.Video.Thumbnails.MINI_KIND);

                }
                }
                // Null if no row produced a bitmap. The finally block closes the cursor on every
                // path.
                return bitmap;
            }
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // The fade-in runs only when a bitmap arrived.
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_open);
            imageView.setAnimation(myFadeInAnimation);
            myFadeInAnimation.start();
        }else{
            // A transparent drawable replaces any earlier preview.
            ColorDrawable color = new ColorDrawable(Color.TRANSPARENT);
            imageView.setImageDrawable(color);
        }
    }
}
