/*
 * Glide listener for one gallery page. When a bitmap loads, it shows the bitmap in the holder's
 * zoom view and picks a scale type and minimum zoom from the image's shape and the display
 * rotation. onLoadFailed only logs the position. Both callbacks return false, so Glide's own
 * target handling still runs.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.util.Rational;
import android.view.Surface;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;

import timber.log.Timber;

public class ImageFitRequestListener implements RequestListener
{
    public final ActivityGalleryPreview.RecyclerGalleryAdapter.GalleryPageViewHolder holder;
    public final int position;

    public ImageFitRequestListener(ActivityGalleryPreview.RecyclerGalleryAdapter.GalleryPageViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
        Timber.d("Load failed %d", position);
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        final Bitmap bitmap = (Bitmap)resource;

        // The bitmap is set and the rotation read on the UI thread. The sizing step is posted to
        // the view, so it runs after the image is set.
        holder.adapter.activity.runOnUiThread(() -> {
            int rotation = holder.adapter.activity.getWindowManager().getDefaultDisplay().getRotation();

            holder.zoomImageView.setImageBitmap(bitmap);

            holder.zoomImageView.post(() ->
            {
                // Width over height decides the case: 4000x3000 gives 1.33 and is landscape, while
                // 3000x3000 gives 1.0 and is treated as portrait.
                Rational aspectRatio = new Rational(bitmap.getWidth(), bitmap.getHeight());

                //Image is landscape
                if (aspectRatio.floatValue() > 1.0f) {
                    holder.isLandscape = true;

                    // Landscape images fill a display rotated 90 or 270 degrees with CENTER_CROP
                    // and fit inside an upright one with FIT_CENTER; portrait images get the
                    // reverse.
                    if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
                        holder.zoomImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    else {
                        holder.zoomImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    // A landscape image is compared with ASPECT_RATIO inverted, with numerator and
                    // denominator swapped. Any mismatch allows zooming out to 0.75, and only an
                    // exact match falls through to the 1.0 minimum zoom.
                    if ((aspectRatio.getNumerator() != ActivityGalleryPreview.ASPECT_RATIO.getDenominator()) || (aspectRatio.getDenominator() != ActivityGalleryPreview.ASPECT_RATIO.getNumerator())) {
                        holder.zoomImageView.setMinZoom(0.75f);
                        return;
                    }

                }
                else //Portrait or square
                {
                    holder.isLandscape = false;

                    if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
                        holder.zoomImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    else {
                        holder.zoomImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    // Portrait or square images must equal ASPECT_RATIO itself to keep the 1.0
                    // minimum.
                    if (!(aspectRatio.equals(ActivityGalleryPreview.ASPECT_RATIO))) {
                        holder.zoomImageView.setMinZoom(0.75f);
                        return;
                    }
                }

                holder.zoomImageView.setMinZoom(1.0f);
            });
        });


        return false;
    }
}
