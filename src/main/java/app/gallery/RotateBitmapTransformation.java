/*
 * Glide bitmap transformation that rotates each bitmap by the frames activity's orientation angle,
 * read when it transforms. It creates a new bitmap over the full source with that rotation matrix
 * and without filtering.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.pelvovel.goldcamera.activity.ActivityFrames;

import java.security.MessageDigest;

public class RotateBitmapTransformation extends BitmapTransformation {
	public final ActivityFrames frames;

	@Override
	public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int width, int height) {
		Matrix matrix = new Matrix();

		matrix.postRotate(frames.orientation.getAngle());

		return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, false);
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		// The cache key joins the image URL with the angle, so each pair of URL and angle is
		// cached separately.
		messageDigest.update((frames.imageUrl + frames.orientation.getAngle()).getBytes());
	}

	public RotateBitmapTransformation(ActivityFrames frames) {
		this.frames = frames;
	}
}
