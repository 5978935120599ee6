/*
 * Shows the photos and videos of one bucket in a grid. The bucket name comes from the intent
 * extra, else from ImageAlbumsUtils' current bucket, else it falls back to the timeline images
 * titled "Recent"; onResume loads the list and hands it to the adapter. Tapping an item copies the
 * whole list into ImageAlbumsUtils' shared list, records the chosen photo and the current bucket
 * (null for recent), then opens ActivityGalleryPreview or simply finishes, depending on AppState's
 * gallery-selector flag. When opened from the album list with canHandleBack, both back and up
 * start ActivityAlbums again before finishing.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This activity will show the available images within the selected album.
 */

public class ActivityGallery extends AbstractAppPauseActivity {

    public GalleryRecyclerAdapter adapter;
    public List<ImageAlbumsUtils.GalleryPhoto> photos;
    /**
     * Read from the intent extra and false when the extra is absent.
     */
    public boolean canHandleBack = false;

    public String bucketName;

    public GridView gridView;

    /**
     * Once set, every later resume takes the timeline branch again, because bucketName is then
     * "Recent" and this flag is true.
     */
    public boolean recentLoaded;

    @Override
    public void onBackPressed() {
        // The back event is reported before the album list is optionally restarted and this
        // activity finishes.
        super.onBackPressed();
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new BackEvent());

        if (canHandleBack) {
            startActivity(new Intent(this, ActivityAlbums.class));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_gallery);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bucketName = getIntent().getStringExtra("bucketName");
        this.getSupportActionBar().setTitle(bucketName);
        canHandleBack = getIntent().getBooleanExtra("canHandleBack", false);

        gridView = (GridView) findViewById(R.id.gridViewGallery);
        adapter = new GalleryRecyclerAdapter(getApplicationContext());
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Matches the "Recent" name set in onResume; storing null makes a later gallery opened
            // without an extra fall back to the timeline again.
            if (bucketName.equalsIgnoreCase("recent"))
                ImageAlbumsUtils.getInstance().setCurrentBucketName(null);
            else
                ImageAlbumsUtils.getInstance()
                        .setCurrentBucketName(bucketName);

            // Clearing then adding replaces the shared list's contents with this grid's photos, so
            // the tapped position indexes the same item in both lists.
            ImageAlbumsUtils.getInstance().getListImages().clear();
            ImageAlbumsUtils.getInstance().getListImages().addAll(photos);
            ImageAlbumsUtils.getInstance().setCurrentPhoto(photos.get(position));

            // The flag lives only in memory in AppState, so it is false unless set during this
            // AppState's life.
            if (GoldCamera.getInstance().getAppState().isShowGallerySelector()) {
                Intent intent = new Intent(ActivityGallery.this, ActivityGalleryPreview.class);
                startActivity(intent);
            } else {
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (canHandleBack) {
                startActivity(new Intent(this, ActivityAlbums.class));
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only when no bucket came through the intent.
        if (bucketName == null) {
            bucketName = ImageAlbumsUtils.getInstance().getCurrentBucketName();
        }

        // E.g. "Camera" with recentLoaded false loads that bucket; a null name loads the timeline,
        // renames the bucket to "Recent" and sets recentLoaded.
        if (bucketName != null && !recentLoaded) {
            photos = ImageAlbumsUtils.getInstance()
                    .getPhotoImagesForBucket(bucketName);
        } else {
            bucketName = "Recent";
            recentLoaded = true;
            photos = ImageAlbumsUtils.getInstance()
                    .getGalleryTimelineImages();
        }

        // The adapter keeps this same list reference, so the activity and the adapter index the
        // same photos.
        adapter.update(photos);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * This class will act as an adapter for the gallery grid view
     */

    public class GalleryRecyclerAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public List<ImageAlbumsUtils.GalleryPhoto> photos;
        public Context context;

        public GalleryRecyclerAdapter(Context context) {
            this.context = context;

            inflater = LayoutInflater.from(this.context);
            photos = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // Depends on update having been called with a list; before onResume the adapter holds
            // an empty list.
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; the click handler reads from the activity's photos list instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ImageViewHolder holder;

            // A new view stores its holder in its tag; a recycled view gets its holder back from
            // the tag instead of searching for the child views again.
            if (view == null) {
                view = inflater.inflate(R.layout.item_album, viewGroup, false);
                holder = new ImageViewHolder(view);

                view.setTag(holder);
            } else {
                holder = (ImageViewHolder) view.getTag();
            }
            // Photos get a blank caption, while videos show their length.
            if (photos.get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                holder.textViewAlbumName.setText(" ");
            } else {
                long durationMillis = photos.get(position).getDuration();

                // Minutes and seconds are each taken modulo the next larger unit, e.g. 125,000 ms
                // gives 2 minutes and 125 − 120 = 5 seconds, so "02:05".
                String duration = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(durationMillis) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMillis)),
                        TimeUnit.MILLISECONDS.toSeconds(durationMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis))
                );

                // From one hour up, the hour form replaces it, e.g. 3,725,000 ms gives 1 hour, 62
                // − 60 = 2 minutes and 3725 − 3720 = 5 seconds, so "01:02:05".
                if (TimeUnit.MILLISECONDS.toHours(durationMillis) > 0) {
                    duration = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(durationMillis),
                            TimeUnit.MILLISECONDS.toMinutes(durationMillis) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(durationMillis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis))
                    );
                }

                holder.textViewAlbumName.setText(duration);
            }

            // Shows the loading drawable during the load and the error drawable if the URI cannot
            // be decoded.
            Glide.with(ActivityGallery.this)
                    .asBitmap()
                    .load(Uri.parse(photos.get(position).getUri()))
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_error)
                    .into(holder.imageViewAlbumPreview);

            return view;
        }

        public void update(List<ImageAlbumsUtils.GalleryPhoto> galleryPhotos) {
            this.photos = galleryPhotos;
            notifyDataSetChanged();
        }
    }

    /**
     * Used only as the tag holder for GridView rows; no RecyclerView is involved despite the
     * superclass.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageViewAlbumPreview;
        public TextView textViewAlbumName, textViewAlbumCount;

        public ImageViewHolder(View itemView) {
            super(itemView);

            imageViewAlbumPreview = (ImageView) itemView.findViewById(R.id.imageViewAlbumPreview);
            textViewAlbumName = (TextView) itemView.findViewById(R.id.textViewAlbumName);
            textViewAlbumCount = (TextView) itemView.findViewById(R.id.textViewAlbumCount);
            // Hidden because the rows reuse the album card layout, whose count field has no use
            // here.
            textViewAlbumCount.setVisibility(View.GONE);
        }
    }
}
