/*
 * Shows the photo albums from ImageAlbumsUtils in a two-column grid, each card loading a preview
 * from the album's last image URI through Glide. Tapping a card opens ActivityGallery for that
 * bucket with canHandleBack set and finishes this activity, so the gallery's back and up actions
 * are what bring the album list back. The adapter also holds a background task that builds a
 * bitmap per album and refreshes the grid after each one; startThumbLoader runs it at most once
 * per adapter, and onDestroy cancels it while it is running.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.components.ItemOffsetDecoration;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows various albums available for selecting. Its like a folder browser.
 */

public class ActivityAlbums extends AbstractAppPauseActivity {

    public RecyclerView recyclerView;
    public AlbumsRecyclerAdapter adapter;
    public List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reported after the superclass handling, which by default finishes the activity.
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new BackEvent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_albums);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Albums");

        // Fetched once in onCreate; the list is not refreshed when the activity resumes.
        albums = ImageAlbumsUtils.getInstance()
                .getPhotoAlbumList();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAlbums);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));

        // Converts 2dp into pixels for the screen density, e.g. 2dp at density 3.0 gives 6px; the
        // int cast drops any fraction.
        int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new ItemOffsetDecoration(spacingInPixels));

        adapter = new AlbumsRecyclerAdapter(getApplicationContext(), albums);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a task in the RUNNING state is cancelled; one never started or already finished is
        // left alone.
        if (adapter != null && adapter.getThumbLoaderAsync() != null && adapter.getThumbLoaderAsync().getStatus() == AsyncTask.Status.RUNNING) {
            adapter.getThumbLoaderAsync().cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without reporting a back event, unlike onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied each time the window regains focus, keeping the navigation and status bars
            // hidden in sticky immersive mode.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * This class will act as a viewholder for holding a album
     */

    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageViewAlbumPreview;
        public TextView textViewAlbumName, textViewAlbumCount;
        public CardView cardView;

        public IAlbumHolderClick mListener;

        public AlbumViewHolder(View view, IAlbumHolderClick listener) {
            super(view);
            this.mListener = listener;

            imageViewAlbumPreview = (ImageView) view.findViewById(R.id.imageViewAlbumPreview);
            textViewAlbumName = (TextView) view.findViewById(R.id.textViewAlbumName);
            textViewAlbumCount = (TextView) view.findViewById(R.id.textViewAlbumCount);

            cardView = (CardView) view.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current position to the listener, which uses it as an index into
            // the adapter's album list.
            mListener.onAlbumClick(getPosition());
        }
    }

    /**
     * This class will act as an adapter for albums recycler view
     */

    public class AlbumsRecyclerAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

        public List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
        public List<Bitmap> thumbnails;
        public ThumbLoaderTask thumbLoaderAsync;

        public AlbumsRecyclerAdapter(Context context, List<ImageAlbumsUtils.GalleryPhotoAlbum> albumsList) {
            this.albums = albumsList;
            thumbnails = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            // A null album list shows zero items instead of failing.
            return (albums != null) ? albums.size() : 0;
        }

        public ThumbLoaderTask getThumbLoaderAsync() {
            return thumbLoaderAsync;
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, final int position) {
            // Glide is bound to this activity, so the load follows its lifecycle; the loading
            // drawable shows until the bitmap arrives.
            Glide.with(ActivityAlbums.this)
                    .asBitmap()
                    .placeholder(R.drawable.ic_loading)
                    .load(Uri.parse(albums.get(position).getLastImageUri()))
                    .into(holder.imageViewAlbumPreview);

            holder.textViewAlbumName.setText(albums.get(position).getBucketName());
            // Shows the album size in brackets, e.g. 12 becomes "(12)".
            holder.textViewAlbumCount.setText(String.format("(%d)", albums.get(position).getTotalCount()));
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_album, null);

            // Each holder gets its own listener, which reads the bucket name from the adapter's
            // album list at click time.
            AlbumViewHolder viewHolder = new AlbumViewHolder(view, new IAlbumHolderClick() {

                @Override
                public void onAlbumClick(int position) {
                    Intent intent = new Intent(ActivityAlbums.this, ActivityGallery.class);
                    intent.putExtra("bucketName", albums.get(position).getBucketName());
                    intent.putExtra("canHandleBack", true);
                    startActivity(intent);

                    // Finishing removes the album list from the back stack; ActivityGallery starts
                    // it again when it sees canHandleBack.
                    ActivityAlbums.this.finish();
                }
            });

            return viewHolder;
        }

        public void startThumbLoader() {
            // The null check means a second call does nothing, even after the first task has ended
            // or been cancelled.
            if (thumbLoaderAsync == null) {
                thumbLoaderAsync = new ThumbLoaderTask(albums, thumbnails, this);
                thumbLoaderAsync.execute();
            }
        }

        /**
         * This async task will allow lazy loading of thumbs
         */

        public class ThumbLoaderTask extends AsyncTask<Void, Void, Void> {
            public List<ImageAlbumsUtils.GalleryPhotoAlbum> albums;
            public List<Bitmap> thumbnails;
            public AlbumsRecyclerAdapter adapter;

            public ThumbLoaderTask(List<ImageAlbumsUtils.GalleryPhotoAlbum> albums, List<Bitmap> thumbnails, AlbumsRecyclerAdapter adapter) {
                this.albums = albums;
                this.thumbnails = thumbnails;
                this.adapter = adapter;
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public Void doInBackground(Void... params) {
                // Adds thumbnails in album order to the adapter's shared list, calling
                // publishProgress after each so the main thread can redraw.
                for (ImageAlbumsUtils.GalleryPhotoAlbum album : albums) {
                    // After cancellation the loop keeps iterating but skips each remaining album.
                    if (!isCancelled()) {
                        thumbnails.add(ImageAlbumsUtils.getInstance()
                                .getImageThumbsForUri(album.getLastImageUri()));
                        publishProgress();
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

            @Override
            public void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                // Runs on the main thread after each published thumbnail and redraws the whole
                // grid every time.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Interface for doing actions when the album is selected
     */

    public interface IAlbumHolderClick {
        void onAlbumClick(int position);
    }
}
