/*
 * Shows full-screen gallery pages of photos and videos, and lets the user pick location-based
 * frames, share, edit or delete the current item. The "photoUri" extra picks the mode. When it is
 * null, a ViewPager pages through the shared ImageAlbumsUtils list, which GalleryLoadTask reloads
 * on every resume; selecting a page sets the shared current photo and schedules a delayed
 * check-in. When it is set, one photo is loaded through PhotoUtils and shown in a single-page
 * adapter. LiveData ties the screen together: menu and share-dialog visibility drive the bar
 * visibility, which drives the blocking overlay, and a selected place cell is switch-mapped to
 * frame pages that launch ActivityFrames. onCreate must run before onResume, which uses the view
 * models, locationStatus and, in single-photo mode, photoAdapter.
 */
package com.pelvovel.goldcamera.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Rational;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.cameraplus.sdk.userevent.GalleryButton;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.SelectButtonEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.userevent.ViewMenuEvent;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.adapter.RecyclePagerAdapter;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.components.ZoomImageView;
import com.pelvovel.goldcamera.framepager.FramePageLoader;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFragment;
import com.pelvovel.goldcamera.gallery.GalleryViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.permission.PermissionChangeReporter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.ShareDialogFragment;
import com.pelvovel.goldcamera.share.ShareDialogViewModel;
import com.pelvovel.goldcamera.util.DepthPageTransformer;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.util.PhotoUtils;

import app.gallery.GalleryLoadTask;
import app.gallery.ImageFitRequestListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class ActivityGalleryPreview extends AbstractAppPauseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Pager adapter with one page per GalleryPhoto. As an inner class, its holders reach the
     * activity's galleryViewModel and startActivity directly.
     */
    public class RecyclerGalleryAdapter extends RecyclePagerAdapter<RecyclerGalleryAdapter.GalleryPageViewHolder> {
        public static final String TAG = "RecyclerGalleryAdapter";

        /**
         * Set by the constructor and then overwritten with the parent's context whenever a holder
         * is created. The Glide load and the video intent use the latest value.
         */
        public Context context;
        /**
         * Replaced as a whole by updateListImages. getCount and every bind read the current
         * reference.
         */
        public List<ImageAlbumsUtils.GalleryPhoto> photos;
        public ActivityGalleryPreview activity = ActivityGalleryPreview.this;

        public RecyclerGalleryAdapter(Context context, List<ImageAlbumsUtils.GalleryPhoto> photos) {
            this.context = context;
            this.photos = photos;
        }

        @NonNull
        @Override
        public GalleryPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
            // Replaces the context given to the constructor, so later binds load with the pager's
            // own context.
            context = parent.getContext();
            View rowView = LayoutInflater.from(context).inflate(R.layout.fragment_gallery_view_page, parent, false);
            return new GalleryPageViewHolder(rowView);
        }

        @Override
        public void onRecycleViewHolder(@NonNull GalleryPageViewHolder holder) {
            // Asks Glide to clear whatever it holds for this holder's image view when the page is
            // recycled.
            Glide.with(ActivityGalleryPreview.this).clear(holder.zoomImageView);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public void onBindViewHolder(final GalleryPageViewHolder holder, final int position) {
            // A reused holder may still show the previous page's bitmap and zoom, so both are
            // reset before the new load starts.
            holder.zoomImageView.setImageBitmap(null);
            holder.zoomImageView.setZoom(1.0f);
            // Prefers the content URI and falls back to the file path only when the URI is null.
            String path = photos.get(position).getUri();
            if(path == null ){
                path = photos.get(position).getRealPath();
            }

            // Loads a bitmap sized to 1080 by 1440, which is 3:4 like ASPECT_RATIO. submit()
            // returns a future target that is not bound to the view, so getting the result onto
            // the page rests with the listener that receives the holder and the position.
            Glide.with(context)
                    .asBitmap()
                    .load(path)
                    .listener(new ImageFitRequestListener(holder, position))
                    .submit(1080, 1440);

            // Photos get tap-to-toggle bars and zoom. Videos show the play button, and zoom is
            // pinned by setting both the minimum and the maximum to 1.
            if (photos.get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                holder.videoPlayButton.setVisibility(View.GONE);
                holder.zoomImageView.setOnClickListener((v) -> holder.onImageClicked(v));
                // A holder that showed a video before gets the view's default maximum back.
                holder.zoomImageView.setMaxZoom(3);
            } else {
                holder.videoPlayButton.setVisibility(View.VISIBLE);
                holder.videoPlayButton.setOnClickListener((v) -> holder.onVideoPlayClicked(position, v));
                holder.zoomImageView.setMinZoom(1);
                holder.zoomImageView.setMaxZoom(1);
            }
        }

        /**
         * Holds one page's views. isLandscape is read by the frame-loading switchMap and passed to
         * ActivityFrames; this file never assigns it.
         */
        public class GalleryPageViewHolder extends ViewHolder {
            public boolean isLandscape;
            public ZoomImageView zoomImageView;
            public ImageButton videoPlayButton;
            public RecyclerGalleryAdapter adapter = RecyclerGalleryAdapter.this;

            public GalleryPageViewHolder(View itemView) {
                super(itemView);

                videoPlayButton = itemView.findViewById(R.id.imageButtonVideoPlay);
                zoomImageView = itemView.findViewById(R.id.imageView);
            }

            public void onImageClicked(View v) {
                // A null bar state counts as hidden, so the first tap before any value is set
                // makes the bars visible.
                galleryViewModel.setBarsVisible(!(galleryViewModel.areBarsVisible().getValue() != null && galleryViewModel.areBarsVisible().getValue()));
            }

            /**
             * Starts the player with the URI of the position captured when the listener was
             * attached, under the "videoUri" extra.
             */
            public void onVideoPlayClicked(int position, View v) {
                Intent intent = new Intent(context, ActivityVideoPlayer.class);
                intent.putExtra("videoUri", photos.get(position).getUri());
                startActivity(intent);
            }
        }

        /**
         * Swaps in the new list reference and redraws every page. The delete path passes a fresh
         * copy and the single-photo path passes a one-element list.
         */
        public void updateListImages(List<ImageAlbumsUtils.GalleryPhoto> photos) {
            this.photos = photos;
            notifyDataSetChanged();
        }
    }
   /**
    * A 3:4 ratio, matching the 1080 by 1440 bitmap load size used in onBindViewHolder.
    */
   public static final  Rational ASPECT_RATIO = new Rational(3, 4);

    /**
     * Filled only from saved state in onRestoreInstanceState.
     */
    public String currentBucketName;
    public ImageAlbumsUtils.GalleryPhoto selectedPhoto;
    public GalleryFragment galleryFragment;

    public AppState appState;
    public UserEventReporter userEventReporter;
    public GalleryViewModel galleryViewModel;
    public GalleryCheckinViewModel checkinViewModel;
    public LoadingStatus loadingStatus;
    public LocationStatus locationStatus;
    public PointOfInterest pointOfInterest;
    public boolean menuWasShown;
    public ShareDialogViewModel shareDialogViewModel;
    /**
     * Counter that lets only the most recent page selection's delayed check-in run. Both page
     * selection and a filter tap increment it.
     */
    public AtomicInteger loadSequence;
    public GalleryCheckinController checkinController;
    /**
     * Overlay shown whenever the bars are hidden. Tapping it closes both the menu and the share
     * dialog.
     */
    public View blockingView;
    public RecyclerGalleryAdapter photoAdapter;
    /**
     * From the "isAppetize" extra. When true, back only reports the event, and the back button is
     * hidden with no listener.
     */
    public boolean isAppetize;

    /**
     * A non-null value puts the activity in single-photo mode. onCreate may replace it with the
     * saved value, and onResume may reset it to the first list entry's URI.
     */
    public String photoUri;

    @Override
    public void onResume() {
        super.onResume();

        // Takes the screen size in pixels. In landscape only 60% of the width is passed: for
        // 2400x1080, that is 1440x1080. Both branches pass PORTRAIT as the orientation.
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            checkinViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, (int) (screenSize.x * 0.6), screenSize.y);
        } else {
            checkinViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, screenSize.x, screenSize.y);
        }

        // List mode reloads the gallery on every resume, on the shared thread pool. In
        // single-photo mode, when the shared list holds more than one entry, the current photo,
        // photoUri and the adapter are reset to entry 0 only.
        if (photoUri == null) {
            new GalleryLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            if(ImageAlbumsUtils.getInstance().getListImages().size()>1) {
                ImageAlbumsUtils.getInstance().setCurrentPhoto(ImageAlbumsUtils.getInstance().getListImages().get(0));
                photoUri = ImageAlbumsUtils.getInstance().getCurrentPhoto().getUri();
                photoAdapter.updateListImages(Collections.singletonList(ImageAlbumsUtils.getInstance().getListImages().get(0)));
            }
        }
        // Reports any permission change for the gallery screen, then resumes location tracking.
        // System UI is hidden again because returning to the screen can bring the bars back.
        PermissionChangeReporter.onResume(userEventReporter, new AndroidPermissionChecker(this), Screen.GALLERY);
        locationStatus.onActivityResume();
        hideSystemUi();
    }

    public final void hideSystemUi() {
        // Sticky immersive mode: a swipe reveals the bars only briefly. Callers are onResume,
        // regaining window focus, and each closing of the delete dialog.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    public final void openAlbum() {
        // The event is reported before any branch runs, including the no-content one.
        userEventReporter.reportEvent(new SelectButtonEvent(GalleryButton.ALBUM));
        // An empty shared list shows the dialog. With the gallery selector enabled, this activity
        // just finishes instead of starting ActivityGallery.
        if (ImageAlbumsUtils.getInstance().getListImages().size() <= 0) {
            showNoContentDialog();
        } else if (appState.isShowGallerySelector()) {
            finish();
        } else {
            Intent galleryButtonIntent = new Intent(ActivityGalleryPreview.this, ActivityGallery.class);
            startActivity(galleryButtonIntent);
        }
    }

    public final void showNoContentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGalleryPreview.this);
        builder.setTitle("No Content to display");
        builder.setMessage("Please capture photos to explore more.");

        // The Ok button does nothing beyond the dialog's own dismissal.
        builder.setPositiveButton("Ok", (dialog, which) -> {
        });

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the share dialog fragment found in the layout by id, so the
        // code relies on that fragment being present.
        ShareDialogFragment myDialogFragment =(ShareDialogFragment)getSupportFragmentManager().findFragmentById(R.id.shareDialogFragment);
        myDialogFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Precedence, in order: an Appetize session stops after reporting; then a visible share
        // dialog closes; then a visible menu closes when not launched, or the activity finishes
        // when launched; then, when launched with a photo current, the menu opens; otherwise the
        // activity finishes.
        userEventReporter.reportEvent(new BackEvent());
        if(isAppetize)return;
        if (shareDialogViewModel.isVisible().getValue() != null && shareDialogViewModel.isVisible().getValue()) {
            shareDialogViewModel.hide();
        } else if (checkinViewModel.isMenuVisible().getValue() != null && checkinViewModel.isMenuVisible().getValue()) {
            if (!appState.isLaunched()) {
                checkinViewModel.hideMenu(true);
            } else {
                finish();
            }
        } else if (appState.isLaunched() && ImageAlbumsUtils.getInstance().getCurrentPhoto()!= null && ImageAlbumsUtils.getInstance().getCurrentPhoto().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
            checkinViewModel.showMenu(true);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws. The
        // fullscreen flag is set here too, before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_gallery_preview);
        getSupportActionBar().hide();
        // Created before any listener that increments or compares it is attached.
        loadSequence = new AtomicInteger();

        /*
         * Hack to force showing the overflow menu button.
         */
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // If the private field is missing or can't be written, the exception is only logged
            // and creation continues.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        isAppetize = getIntent().getBooleanExtra("isAppetize", false);
        // Read before the mode branch further down and before saved state can override it.
        photoUri = getIntent().getStringExtra("photoUri");
        galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.galleryFragment);
        blockingView = findViewById(R.id.blockingView);

        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        appState = GoldCamera.getInstance().getAppState();

        userEventReporter = platform.getUserEventReporter();

        // Unless the gallery selector is enabled, the shared album state is released before this
        // screen fills it again.
        if (!appState.isShowGallerySelector()) {
            ImageAlbumsUtils.release();
        }

        loadingStatus = new LoadingStatus();
        galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel.class);
        checkinViewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);
        // The menu starts hidden. This first emission shows the bars but cannot clear the
        // time-travel dot, because menuWasShown is still false.
        checkinViewModel.hideMenu(false);

        // Menu visible hides the bars, and menu hidden shows them. The time-travel dot is cleared
        // in the app state and in both view models only on a hide that follows a real show.
        checkinViewModel.isMenuVisible().observe(this, (visible) -> {
            if (visible != null && visible) {
                Timber.d("Menu visible");
                menuWasShown = true;
                galleryViewModel.setBarsVisible(false);
            } else {
                Timber.d("Menu invisible");
                galleryViewModel.setBarsVisible(true);

                if (menuWasShown && appState.isTimeTravelDotVisible()) {
                    appState.setTimeTravelDotVisible(false);
                    galleryViewModel.setTimeTravelFeatureDotVisible(false);
                    checkinViewModel.setTimeTravelFeatureDotVisible(false);
                }
            }
        });

        // checkinController is assigned later in this method. LiveData delivers values only once
        // the activity is started, which is after onCreate returns, so the field is set by then.
        GoldCamera.getInstance().getLocation().observe(this, (location) -> {
            if (location != null) {
                GeoLocation geoLocation = new GeoLocation();
                geoLocation.setLocation(location);
                checkinController.updateLocation(geoLocation);
            }
        });

        shareDialogViewModel = ViewModelProviders.of(this).get(ShareDialogViewModel.class);
        // In an Appetize session the back button is hidden and gets no handler. Otherwise the dot
        // state is copied into both view models, and the button mirrors the launched branch of
        // onBackPressed.
        if(isAppetize){
            galleryFragment.getBackButton().setVisibility(View.INVISIBLE);
        }else {
            galleryViewModel.setTimeTravelFeatureDotVisible(appState.isTimeTravelDotVisible());
            checkinViewModel.setTimeTravelFeatureDotVisible(appState.isTimeTravelDotVisible());

            galleryFragment.getBackButton().setOnClickListener(v -> {
                if (appState.isLaunched() && ImageAlbumsUtils.getInstance().getCurrentPhoto() != null && ImageAlbumsUtils.getInstance().getCurrentPhoto().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                    userEventReporter.reportEvent(new ViewMenuEvent(false, false));
                    checkinViewModel.showMenu(true);
                } else {
                    userEventReporter.reportEvent(new SelectButtonEvent(GalleryButton.BACK));
                    finish();
                }
            });
        }

        checkinViewModel.getSelectedCell().observe(ActivityGalleryPreview.this, (poiCell) -> {
            //CAREFUL: Observing for two events.
            if (poiCell != null && checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
                pointOfInterest = poiCell.getPoi();
                loadingStatus.startLoadingTimer(poiCell.getTitle());
            }
        });

        AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(ActivityGalleryPreview.this);
        AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(ActivityGalleryPreview.this);
        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        // Combines location, network and the loading state into the alerts that the check-in
        // controller and the alert box use.
        AlertMonitor alertMonitor = new AlertMonitor(locationStatus, platform.getNetworkStatus(), loadingStatus.getLoadingState());

        checkinController = new GalleryCheckinController(platform, checkinViewModel, loadingStatus, alertMonitor);
        FrameLoader frameLoader = platform.getFrameLoader();
        FramePageLoader pageLoader = new FramePageLoader(frameLoader, platform.getFrameCacheRepository(), platform.getStickerCacheRepository(), platform.getFrameRenderer());
        // Each newly selected cell swaps in a new frame-page source. A null cell returns a null
        // source, so nothing is emitted. The landscape flag comes from the holder of the current
        // pager page, and is false when that holder can't be found.
        Transformations.switchMap(checkinViewModel.getSelectedCell(), (poiCell) -> {
            if (poiCell != null) {
                pointOfInterest = poiCell.getPoi();
                boolean landscape = false;

                if(photoAdapter != null && galleryFragment != null && galleryFragment.getPhotoViewPager() != null) {
                    RecyclerGalleryAdapter.GalleryPageViewHolder holder = photoAdapter.getViewHolder(galleryFragment.getPhotoViewPager().getCurrentItem());
                    if(holder != null) landscape = holder.isLandscape;
                }

                return pageLoader.loadFramePages(pointOfInterest, ScreenOrientation.PORTRAIT, checkinController.getSpaceTimeLocation(), landscape);
            } else {
                return null;
            }
        }).observe(this, (framePages) -> {
            if (framePages != null) {
                // The pick is marked handled before ActivityFrames starts, so later emissions from
                // the same source only update the badge and the timer. imageURL is photoUri in
                // single-photo mode, or else the list entry at the current pager index.
                if (checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
                    checkinViewModel.setSelectionHandled(true);
                    Intent frameListButtonIntent = new Intent(ActivityGalleryPreview.this, ActivityFrames.class);
                    frameListButtonIntent.putExtra("imageURL",
                            (photoUri != null)?photoUri:ImageAlbumsUtils.getInstance().getListImages().get(galleryFragment.getPhotoViewPager().getCurrentItem()).getUri());

                    RecyclerGalleryAdapter.GalleryPageViewHolder holder = photoAdapter.getViewHolder(galleryFragment.getPhotoViewPager().getCurrentItem());
                    // The zoom, the zoomed-rect centre, the POI key, the time-travel flag, the
                    // rotation and the landscape flag are added only when the current page's
                    // holder is found.
                    if(holder != null) {
                        frameListButtonIntent.putExtra("zoom", holder.zoomImageView.getCurrentZoom());
                        RectF zoomPosition = holder.zoomImageView.getZoomedRect();
                        frameListButtonIntent.putExtra("scrollX", zoomPosition.centerX());
                        frameListButtonIntent.putExtra("scrollY", zoomPosition.centerY());

                        frameListButtonIntent.putExtra("poiKey", pointOfInterest.getKey());
                        frameListButtonIntent.putExtra("useTimeTravel", checkinController.isShowingTimeTravel());
                        frameListButtonIntent.putExtra("rotation", getWindowManager().getDefaultDisplay().getRotation());
                        frameListButtonIntent.putExtra("landscape", holder.isLandscape);
                    }

                    startActivity(frameListButtonIntent);
                    checkinViewModel.hideMenu(true);
                }
                // The badge shows the number of frame pages, for example 5 pages gives 5, unless
                // the user already dismissed the badge.
                if (!appState.isFilterBadgeHidden() && framePages.size() > 0) {
                    galleryViewModel.setBadgeCount(framePages.size());
                    galleryViewModel.setBadgeVisible(true);
                }

                loadingStatus.finishLoadingTimer();
            }
        });

        // The timer also finishes when the loader reports all pages processed, whichever happens
        // first.
        pageLoader.areAllPagesProcessed().observe(this, (processed) -> {
            if (processed != null && processed) {
                loadingStatus.finishLoadingTimer();
            }
        });

        if (!appState.isLaunched()) {
            // The update dialog is offered only when not launched. getDataIfNotHandled returns the
            // data once per event, so a re-delivered event shows nothing.
            platform.getUpdateViewModel().observe(this, (event) -> {
                if (event != null) {
                    UpdateViewModel updateViewModel = event.getDataIfNotHandled();
                    if (updateViewModel != null) {
                        QuickDialog.show(updateViewModel.getDialogViewModel(this), this);
                    }
                }
            });
        }

        // Made visible when launched. Single-photo mode hides it again below.
        if (appState.isLaunched() ) {
            galleryFragment.getLaunchMoreButton().setVisibility(View.VISIBLE);
        }

        ViewPager photoViewPager = galleryFragment.getPhotoViewPager();
        if(photoUri == null) {
            // Keeps one page loaded on each side of the current one and animates swipes with a
            // depth effect.
            photoViewPager.setOffscreenPageLimit(1);
            photoViewPager.setPageTransformer(true, new DepthPageTransformer());
            photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Guards against positions beyond the shared list. Leaving page 0 hides the
                    // filter badge for good through the app state.
                    if (ImageAlbumsUtils.getInstance().getListImages().size() > position) {
                        if(position!=0) {
                            galleryViewModel.setBadgeVisible(false);
                            appState.setFilterBadgeHidden(true);
                        }

                        ImageAlbumsUtils.getInstance().setCurrentPhoto(ImageAlbumsUtils.getInstance().getListImages().get(position));
                        if (ImageAlbumsUtils.getInstance().getListImages().get(position).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                            galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.VISIBLE);

                            // Debounces check-ins. Swiping 2 to 3 to 4 within a second posts
                            // sequences 1, 2 and 3, and only the run posted with 3 still matches,
                            // so it checks in the photo on page 4. A filter tap also increments
                            // the counter and drops any pending run.
                            int sequence = loadSequence.incrementAndGet();
                            blockingView.postDelayed(() -> {
                                if (loadSequence.get() == sequence) {
                                    checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentPhoto());
                                }
                            }, 1000);
                        } else {
                            // Filter and edit apply only to photos, so they are hidden for videos.
                            galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);
                            galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            // Single-photo mode hides launch-more, edit and delete, and opens the menu right away.
            galleryFragment.getLaunchMoreButton().setVisibility(View.GONE);
            galleryFragment.getEditButton().setVisibility(View.GONE);
            galleryFragment.getDeleteButton().setVisibility(View.GONE);
            checkinViewModel.showMenu(false);
            // A photoUri saved before recreation overrides the intent's value.
            if (savedInstanceState != null) {
                String filePath = savedInstanceState.getString("photoUri");
                if (filePath != null) {
                    photoUri = filePath;
                }
            }
            ImageAlbumsUtils.GalleryPhoto photo = PhotoUtils.loadPhoto(this, Uri.parse(photoUri));
            checkinController.runTimeTravelCheckin(photo);
            // The loaded photo is put first in the shared list, where onResume looks, and made
            // current, so the share, edit and delete actions act on it.
            ImageAlbumsUtils.getInstance().getListImages().add(0, photo);
            ImageAlbumsUtils.getInstance().setCurrentPhoto(photo);

            // The one-element list is fixed in size; updateListImages replaces it as a whole.
            photoAdapter = new RecyclerGalleryAdapter(this, Collections.singletonList(photo));
            photoViewPager.setAdapter(photoAdapter);
        }
        // Both buttons share openAlbum's empty, selector and gallery handling.
        galleryFragment.getAlbumButton().setOnClickListener(v -> openAlbum());
        galleryFragment.getLaunchMoreButton().setOnClickListener(v -> openAlbum());
        galleryFragment.getMoreButton().setOnClickListener(v -> {
            userEventReporter.reportEvent(new SelectButtonEvent(GalleryButton.MORE));
            // Checks the album count, not the image count, before opening ActivityAlbums.
            if (ImageAlbumsUtils.getInstance().getPhotoAlbumSize() <= 0) {
                showNoContentDialog();
            } else {
                Intent albumButtonIntent = new Intent(ActivityGalleryPreview.this, ActivityAlbums.class);
                startActivity(albumButtonIntent);
            }
        });

        // All four option buttons end in onOptionPanelMenuClicked, which picks a branch by view
        // identity. Share, edit and delete report their event first; the filter branch reports a
        // ViewMenuEvent itself.
        galleryFragment.getFilterButton().setOnClickListener(this::onOptionPanelMenuClicked);
        galleryFragment.getShareButton().setOnClickListener((v) -> {
            userEventReporter.reportEvent(new SelectButtonEvent(GalleryButton.SHARE));
            onOptionPanelMenuClicked(v);
        });

        galleryFragment.getEditButton().setOnClickListener((v) -> {
            userEventReporter.reportEvent(new SelectButtonEvent(GalleryButton.EDIT));
            onOptionPanelMenuClicked(v);
        });

        galleryFragment.getDeleteButton().setOnClickListener((v) -> {
            userEventReporter.reportEvent(new SelectButtonEvent(GalleryButton.DELETE));
            onOptionPanelMenuClicked(v);
        });

        // Overlay taps close both panels. Whichever closes last writes the final bar state through
        // the observers above and below.
        blockingView.setOnClickListener((v) -> {
            checkinViewModel.hideMenu(true);
            shareDialogViewModel.hide();
        });

        shareDialogViewModel.isVisible().observe(this, (visible) -> {
            // An open share dialog hides the bars, and a closed one shows them, so it competes
            // with the menu observer for the same value.
            galleryViewModel.setBarsVisible(!(visible != null && visible));
        });

        // The overlay covers the screen exactly while the bars are hidden: with the menu or share
        // dialog open, or after a tap on a photo hides them.
        galleryViewModel.areBarsVisible().observe(this, (visible) -> {
            if (visible != null && visible) {
                Timber.d("Blocking gone");
                blockingView.setVisibility(View.GONE);
            } else {
                Timber.d("Blocking visible");
                blockingView.setVisibility(View.VISIBLE);
            }
        });

        // Besides permission and location handling, a tap can switch time travel off through this
        // callback.
        AlertTapHandler alertTapHandler = new AlertTapHandler(this, permissionRequester, permissionChecker, GoldCamera.getInstance().getLocation(), () -> {
            checkinViewModel.setUseTimeTravel(false);
        });

        AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        alertBoxController.getAlertBox().observe(this, (alertBox) -> {
            if (alertBox != null) {
                alertBox.setOnTapListener((alertType) -> {
                    // A poor-connection tap first pushes the current location again, or an empty
                    // GeoLocation when none is known, before the shared handler runs.
                    if (alertType == AlertType.PoorInternetConnection) {
                        GeoLocation geoLocation = new GeoLocation();
                        Location location = GoldCamera.getInstance().getLocation().getValue();
                        if (location != null) {
                            geoLocation.setLocation(location);
                        }
                        checkinController.updateLocation(geoLocation);
                    }
                    alertTapHandler.handleAlert(alertType);
                });
            }

            // Every emission, including null, is passed on to the check-in view model.
            checkinViewModel.setAlert(alertBox);
        });

        // Tags later user events as coming from the gallery screen.
        userEventReporter.setCurrentScreen(Screen.GALLERY);
    }

    public void onOptionPanelMenuClicked(View view) {
        // The no-content dialog appears only when the list exists, is empty, and there is no
        // single photo.
        if (ImageAlbumsUtils.getInstance().getListImages() != null && ImageAlbumsUtils.getInstance().getListImages().size() <= 0 && photoUri ==null) {
            showNoContentDialog();
        } else if (view == galleryFragment.getFilterButton()) {
            // Cancels any pending delayed check-in, since this branch checks in the current photo
            // immediately and then opens the menu.
            loadSequence.incrementAndGet();
            checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentPhoto());
            checkinViewModel.showMenu(true);
            userEventReporter.reportEvent(new ViewMenuEvent(false, false));

            // Dismisses the badge for good, but only if it currently holds a non-zero count.
            if (!appState.isFilterBadgeHidden() && galleryViewModel.getBadgeCount().getValue() != null && galleryViewModel.getBadgeCount().getValue()!=0){
                galleryViewModel.setBadgeVisible(false);
                appState.setFilterBadgeHidden(true);
            }
        } else if (view == galleryFragment.getShareButton()) {
            // Closes the menu first, then opens the share dialog with the app name as its message
            // and the current item's media type.
            checkinViewModel.hideMenu(true);
            String message = getResources().getString(R.string.app_name);
            shareDialogViewModel.show(ImageAlbumsUtils.getInstance().getCurrentPhoto(), message, ImageAlbumsUtils.getInstance().getCurrentPhoto().getMediaType());

        } else if (view == galleryFragment.getEditButton()) {
            checkinViewModel.hideMenu(true);
            Intent intent = new Intent(Intent.ACTION_EDIT);
            // Grants the chosen editor read access to the content URI. The resolve check avoids
            // starting a chooser that has no targets and shows a toast instead.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse(ImageAlbumsUtils.getInstance().getCurrentPhoto().getUri()), "image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, "Select Application to Edit"));
            } else {
                Toast.makeText(getApplicationContext(), "Your device does not have any application which can perform edit", Toast.LENGTH_SHORT).show();
            }
        } else if (view == galleryFragment.getDeleteButton()) {
            checkinViewModel.hideMenu(true);
            //Delete
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGalleryPreview.this);
            // The message follows the media type. The title is left empty in both cases.
            if (ImageAlbumsUtils.getInstance().getCurrentPhoto().getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                builder.setTitle("");
                builder.setMessage("Image will be deleted.");
            } else if (ImageAlbumsUtils.getInstance().getCurrentPhoto().getMediaType() == ImageAlbumsUtils.MediaType.VIDEO) {
                builder.setTitle("");
                builder.setMessage("Video will be deleted.");
            }

            builder.setPositiveButton("Delete", (dialog, which) -> {
                // The index is taken before removal, because indexOf can't find the photo once it
                // has been removed.
                int pos = ImageAlbumsUtils.getInstance().getListImages().indexOf(ImageAlbumsUtils.getInstance().getCurrentPhoto());
                getContentResolver().delete(Uri.parse(ImageAlbumsUtils.getInstance().getCurrentPhoto().getUri()), null, null);
                ImageAlbumsUtils.getInstance().getListImages().remove(ImageAlbumsUtils.getInstance().getCurrentPhoto());

                // The adapter gets a copy, so later changes to the shared list don't reach it
                // unnoticed.
                photoAdapter.updateListImages(new ArrayList<>(ImageAlbumsUtils.getInstance().getListImages()));

                if (ImageAlbumsUtils.getInstance().getListImages().size() > 0) {
                    // The previous item becomes current. With A, B, C, deleting B at 1 gives pos 0
                    // and A. Deleting A at 0 keeps pos 0, which is now B.
                    if (pos > 0) {
                        pos--;
                    }
                    if (ImageAlbumsUtils.getInstance().getListImages().get(pos).getMediaType() == ImageAlbumsUtils.MediaType.PHOTO) {
                        galleryFragment.getFilterButtonContainer().setVisibility(View.VISIBLE);
                        galleryFragment.getEditButton().setVisibility(View.VISIBLE);
                    } else {
                        galleryFragment.getFilterButtonContainer().setVisibility(View.INVISIBLE);
                        galleryFragment.getEditButton().setVisibility(View.INVISIBLE);
                    }
                    ImageAlbumsUtils.getInstance().setCurrentPhoto(ImageAlbumsUtils.getInstance().getListImages().get(pos));

                    // jump to the next page and back to the current one
                    if (ImageAlbumsUtils.getInstance().getListImages().size() > 1) {
                        // Each move that changes the page fires onPageSelected, which again sets
                        // the current photo, button visibility and a delayed check-in for it.
                        galleryFragment.getPhotoViewPager().setCurrentItem(pos + 1,
                                false);
                        galleryFragment.getPhotoViewPager().setCurrentItem(pos, true);
                    }
                }
                // Both buttons close the same way: dismiss, hide system UI again, and hide the
                // menu.
                dialog.dismiss();
                hideSystemUi();
                checkinViewModel.hideMenu(true);
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
                hideSystemUi();
                checkinViewModel.hideMenu(true);
            });
            builder.setCancelable(true);
            android.app.AlertDialog alert = builder.create();
            alert.show();

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Reads the keys written by onSaveInstanceState. "currentImageUri" holds the whole
            // serialized GalleryPhoto, not a URI string.
            if (savedInstanceState.containsKey("currentBucketName")) {
                currentBucketName = savedInstanceState.getString("currentBucketName");
            }
            if (savedInstanceState.containsKey("currentImageUri")) {
                selectedPhoto = (ImageAlbumsUtils.GalleryPhoto) savedInstanceState.getSerializable("currentImageUri");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value is written only when non-null. onCreate reads "photoUri" back to restore
        // single-photo mode.
        if (ImageAlbumsUtils.getInstance().getCurrentBucketName() != null) {
            outState.putString("currentBucketName", ImageAlbumsUtils.getInstance().getCurrentBucketName());
        }
        if (ImageAlbumsUtils.getInstance().getCurrentPhoto() != null) {
            outState.putSerializable("currentImageUri", ImageAlbumsUtils.getInstance().getCurrentPhoto());
        }
        if(photoUri!=null)outState.putString("photoUri", photoUri);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or system panels, which may have shown the bars again.
        if (hasFocus)
            hideSystemUi();
    }
}
