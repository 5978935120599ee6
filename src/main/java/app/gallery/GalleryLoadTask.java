/*
 * AsyncTask that fills the gallery pager from the shared ImageAlbumsUtils photo list. onPreExecute
 * detaches the current adapter. doInBackground reloads the shared list only when it is null or
 * empty: it uses the activity's current bucket if one is named and otherwise the timeline.
 * onPostExecute builds a new adapter over a copy of the list and selects the current photo's page.
 */
package app.gallery;

import android.os.AsyncTask;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryLoadTask extends AsyncTask<Void,Void,Void>  {


	public final ActivityGalleryPreview preview;
	public ViewPager pager;

	public GalleryLoadTask(ActivityGalleryPreview preview)
	{
		super();
		this.preview = preview;
	}

	@Override
	public void onPreExecute()
	{
		super.onPreExecute();

		pager = preview.galleryFragment.getPhotoViewPager();
		preview.photoAdapter = null;
		// The adapter is detached before loading, so the pager shows no stale pages while the list
		// may be refilled.
		pager.setAdapter(null);
	}

	@Override
	public Void doInBackground(Void... params) {
		List<ImageAlbumsUtils.GalleryPhoto> photos = ImageAlbumsUtils.getInstance().getListImages();

		if ((photos == null) || (photos.size() <= 0))
		{
			if (preview.currentBucketName != null)
			{
				ImageAlbumsUtils.getInstance().setCurrentBucketName(preview.currentBucketName);

				photos = ImageAlbumsUtils.getInstance().getPhotoImagesForBucket(preview.currentBucketName);
			}
			else
			{
				photos = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
			}

			// The shared list is cleared and refilled in place rather than replaced, so other
			// holders of that list object see the new photos.
			ImageAlbumsUtils.getInstance().getListImages().clear();

			ImageAlbumsUtils.getInstance().getListImages().addAll(photos);

			if (preview.selectedPhoto != null)
			{
				ImageAlbumsUtils.getInstance().setCurrentPhoto(preview.selectedPhoto);
			}
		}

		return null;
	}

	@Override
	public void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		if (ImageAlbumsUtils.getInstance().getListImages().size() > 0)
		{
			// The adapter gets a copy, so later changes to the shared list do not change the
			// pager's data.
			preview.photoAdapter = preview.new RecyclerGalleryAdapter(preview,new ArrayList<>(ImageAlbumsUtils.getInstance().getListImages()));

			pager.setAdapter(preview.photoAdapter);

			if (ImageAlbumsUtils.getInstance().getCurrentPhoto() == null)
			{
				ImageAlbumsUtils.getInstance().setCurrentPhoto(ImageAlbumsUtils.getInstance().getListImages().get(0));
			}

			// A current photo at index 0, or one missing from the list (index -1), goes to the
			// else branch, which resets it to the first photo and sets the filter and edit buttons
			// by its media type. A photo at index 3 just moves the pager to page 3.
			if (ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentPhoto()) > 0)
			{
				pager.setCurrentItem(ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentPhoto()), true);
			}
			else
			{
				ImageAlbumsUtils.getInstance().setCurrentPhoto(ImageAlbumsUtils.getInstance().getListImages().get(0));

				pager.setCurrentItem(0, true);

				if (ImageAlbumsUtils.getInstance().getCurrentPhoto().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO)
				{
					preview.galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);

					preview.galleryFragment.getEditButton().setVisibility(View.VISIBLE);
				}
				else
				{
					preview.galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);

					preview.galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
