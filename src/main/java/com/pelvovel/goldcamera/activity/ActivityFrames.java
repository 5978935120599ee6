/*
 * Shows one gallery photo full screen under a swipeable frame pager, then saves the framed result
 * back to the device gallery. onCreate reads the launch extras and wires the check-in view model,
 * frame pager view model, alert box and location feed together as LiveData observers. It also
 * measures a 3:4 frame area once the window has been laid out. onResume loads the photo off the
 * main thread into the zoomable view and applies any zoom passed in. Tapping save queues a frame
 * render; its result, and when enabled a freshly rendered date stamp, reach saveFrame on a single
 * background executor, which composites, crops, rotates and writes the image, then returns to the
 * main thread to record the post and finish.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.cameraplus.sdk.userevent.DateStampEvent;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.StickerPostEvent;
import com.pelvovel.cameraplus.sdk.userevent.TTFilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.userevent.ViewMenuEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.components.ZoomImageView;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.permission.PermissionChangeReporter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.BitmapUtils;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.FileUtils;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import app.gallery.RotateBitmapTransformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import timber.log.Timber;

/**
 * State sits in public fields shared by onCreate's observers, the save work on the executor and
 * the main-thread layout helpers. orientation and landscape are set early in onCreate, before
 * anything reads them, while frameTopMargin and frameHeight are filled in only by the posted
 * measurement.
 */
public class ActivityFrames extends AbstractAppPauseActivity {
    public ZoomImageView imageView;
    public ImageButton dateStampButton;
    public ImageView dateStampView;
    public Button cancelButton;
    public Button saveButton;

    /**
     * Comes from the "imageURL" extra; onResume loads it with Glide, and saveFrame parses it as
     * the URI whose EXIF is copied into the saved file.
     */
    public String imageUrl;

    /**
     * Built by the no-argument constructor during activity construction, so it is bound to the
     * main looper and hideSystemUi posted through it runs on the UI thread.
     */
    public Handler handler = new Handler();
    public CameraPlusPlatform platform;
    public UserEventReporter userEventReporter;
    /**
     * A single-thread executor, so photo loads from onResume and saves run one at a time in
     * submission order; the blocking Glide and FutureTask waits happen here, never on the main
     * thread.
     */
    public Executor executor;
    public GalleryFramePagerViewModel framePagerViewModel;

    /**
     * True when the source photo is landscape; together with orientation it chooses the save crop,
     * the view's scale type and where the date stamp is placed.
     */
    public boolean landscape;
    /**
     * The stamp is shown and saved only when hasDateTaken and dateStampEnabled are both true; the
     * page observer and the stamp button flip dateStampEnabled, while hasDateTaken is set once in
     * onCreate.
     */
    public boolean dateStampEnabled;
    public boolean hasDateTaken;
    public String dateStampText;

    public LoadingStatus loadingStatus;
    public LocationStatus locationStatus;
    public GalleryCheckinController checkinController;

    /**
     * Makes the POI lookup in the selected-cell observer run only for the first non-null cell;
     * every later cell goes straight to loading.
     */
    public boolean selectionHandled;

    /**
     * Stay zero until the measurement posted in onCreate runs; positionDateStamp reads both values
     * to place the stamp inside the frame.
     */
    public int frameTopMargin;
    public int frameHeight;

    /**
     * Pending zoom for the loaded bitmap; onResume takes it and sets the field to null, so it is
     * applied once and later resumes keep the view's current zoom.
     */
    public ZoomState zoomState;

    public ScreenOrientation orientation;

    /**
     * scrollX and scrollY are fractions of the image with 0.5 as the centre, already remapped by
     * onCreate into the view's portrait axes; zoom defaults to 1.
     */
    public class ZoomState {
        public float zoom;
        public float scrollX;
        public float scrollY;
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; the visibility listener set
     * in onCreate reposts this runnable whenever the bars reappear.
     */
    public final Runnable hideSystemUi = () -> {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frames);
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        executor = Executors.newSingleThreadExecutor();

        imageUrl = getIntent().getStringExtra("imageURL");
        String selectedPoi = getIntent().getStringExtra("poiKey");
        // Defaults to true when the extra is missing, so time travel is on unless the caller turns
        // it off.
        boolean timeTravel = getIntent().getBooleanExtra("useTimeTravel", true);

        landscape = getIntent().getBooleanExtra("landscape", false);
        // Only ROTATION_90 and ROTATION_270 map to landscape orientations; ROTATION_0,
        // ROTATION_180 and a missing extra (default 0) all count as portrait.
        int rotation = getIntent().getIntExtra("rotation", 0);
        if (rotation == Surface.ROTATION_90) {
            orientation = ScreenOrientation.LANDSCAPE;
        } else if (rotation == Surface.ROTATION_270) {
            orientation = ScreenOrientation.REVERSE_LANDSCAPE;
        } else {
            orientation = ScreenOrientation.PORTRAIT;
        }

        dateStampButton = findViewById(R.id.button_frames_stamp);
        dateStampView = findViewById(R.id.imageview_frames_date_stamp);

        zoomState = new ZoomState();
        if (getIntent().hasExtra("zoom")) {
            zoomState.zoom = getIntent().getFloatExtra("zoom", 1.0f);
            float scrollX = getIntent().getFloatExtra("scrollX", 0.5f);
            float scrollY = getIntent().getFloatExtra("scrollY", 0.5f);
            // The scroll fractions are rotated into the portrait-drawn view. For example,
            // REVERSE_LANDSCAPE with scrollX 0.2 and scrollY 0.7 gives scrollX 0.7 and scrollY 1 -
            // 0.2 = 0.8, while LANDSCAPE with the same input gives scrollX 0.3 and scrollY 0.2.
            if (orientation == ScreenOrientation.PORTRAIT) {
                zoomState.scrollX = scrollX;
                zoomState.scrollY = scrollY;
            } else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                zoomState.scrollX = scrollY;
                zoomState.scrollY = 1f - scrollX;
            } else /* ScreenOrientation.LANDSCAPE */ {
                zoomState.scrollX = 1f - scrollY;
                zoomState.scrollY = scrollX;
            }
        } else {
            zoomState.zoom = 1.0f;
            zoomState.scrollX = 0.5f;
            zoomState.scrollY = 0.5f;
        }
        imageView = findViewById(R.id.imageViewRaw);
        // A minimum below 1 lets the user zoom out past the fitted size.
        imageView.setMinZoom(0.75f);

        cancelButton = findViewById(R.id.buttonCancel);
        saveButton = findViewById(R.id.buttonSave);
        cancelButton.setOnClickListener(v -> {
            finish();
        });

        platform = GoldCamera.getInstance().getPlatform();
        userEventReporter = platform.getUserEventReporter();

        // Both view models are scoped to this activity through ViewModelProviders.of(this), so
        // they outlive configuration changes for as long as the activity does.
        GalleryCheckinViewModel checkinViewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);

        framePagerViewModel = ViewModelProviders.of(this).get(GalleryFramePagerViewModel.class);
        framePagerViewModel.setLandscapePhoto(landscape);
        loadingStatus = new LoadingStatus();
        AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);
        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        // The monitor combines location status, network status and loading state, so the alert box
        // below can react to any of the three.
        AlertMonitor alertMonitor = new AlertMonitor(locationStatus, platform.getNetworkStatus(), loadingStatus.getLoadingState());
        checkinController = new GalleryCheckinController(platform, checkinViewModel, loadingStatus, alertMonitor);

        // Each change of the time-travel flag refreshes the pager's space-time location from the
        // check-in controller.
        checkinViewModel.shouldUseTimeTravel().observe(this, shouldUseTimeTravel ->
                framePagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation()));
        checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentPhoto());

        // Null locations are ignored; each non-null fix is wrapped in a GeoLocation and passed to
        // the check-in controller.
        GoldCamera.getInstance().getLocation().observe(this, location -> {
            if (location != null) {
                GeoLocation geoLocation = new GeoLocation();
                geoLocation.setLocation(location);
                checkinController.updateLocation(geoLocation);
            }
        });
        // Sets the space-time location now, before setUseTimeTravel, so the pager has it even
        // before the observer above fires.
        if (timeTravel) {
            framePagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation());
        }
        checkinViewModel.setUseTimeTravel(timeTravel);

        // The stamp text is rendered to a file only when the gallery photo has a date taken;
        // otherwise hasDateTaken stays false and the stamp button is disabled by
        // updateDateStampState.
        if (ImageAlbumsUtils.getInstance().getCurrentPhoto().getDateTaken() != null) {
            hasDateTaken = true;
            // A three-letter month, two-digit day and four-digit year in US English, upper-cased.
            dateStampText = new SimpleDateFormat("MMM dd yyyy", Locale.US)
                    .format(ImageAlbumsUtils.getInstance().getCurrentPhoto().getDateTaken()).toUpperCase();
            platform.getDateStampRenderer().render(dateStampText, path -> {
                dateStampView.setImageURI(Uri.fromFile(path));
                // Posting lets the view take on the new image before positionDateStamp reads its
                // width and height.
                dateStampView.post(this::positionDateStamp);
            });
        }

        // Only the first non-null cell can be replaced by a cell whose POI key matches the
        // "poiKey" extra. If one is found, it is selected and the method returns without loading;
        // the POI reaches the pager only when a cell is handled after selectionHandled is already
        // set.
        checkinViewModel.getSelectedCell().observe(this, cell -> {
            if (cell != null) {
                if (!selectionHandled) {
                    // Handle the initial selection, looking up the POI to see
                    // whether we have something that can be pre-selected.

                    selectionHandled = true;
                    if (checkinViewModel.getCells().getValue() == null) {
                        // Shouldn't happen if the above selected cell has happened.
                        return;
                    }
                    int initialSelection = -1;
                    List<CheckinMenuCell> cells = checkinViewModel.getCells().getValue();
                    // The loop stops at the first match; a null selectedPoi never matches, so
                    // initialSelection stays -1 and the current cell is loaded instead.
                    for (int i = 0; i < cells.size() && initialSelection == -1; i++) {
                        if (selectedPoi != null && selectedPoi.equals(cells.get(i).getPoi().getKey())) {
                            initialSelection = i;
                        }
                    }
                    if (initialSelection != -1) {
                        checkinViewModel.selectCell(initialSelection, true);
                        return;
                    }
                }

                // The timer is labelled with the cell's title and is stopped by the pages and
                // processed observers below.
                loadingStatus.startLoadingTimer(cell.getTitle());
                framePagerViewModel.setPoi(cell.getPoi());
            }
        });

        // A visible menu hides the controls; see setControlsVisible.
        framePagerViewModel.isMenuVisible().observe(this, this::setControlsVisible);

        // MENU pages only report a menu view. IMAGE and STICKER pages disable the stamp without
        // time travel; with time travel the stamp is enabled only when the frame has no date or
        // time of its own. Any other page type enables the stamp.
        framePagerViewModel.getCurrentPage().observe(this, page -> {
            if (page != null) {
                if (page.getFrameType() == FramePage.FrameType.MENU) {
                    userEventReporter.reportEvent(new ViewMenuEvent(false, true));
                } else {
                    if (page.getFrameType() == FramePage.FrameType.IMAGE ||
                            page.getFrameType() == FramePage.FrameType.STICKER) {
                        if (!checkinController.isUsingTimeTravelCheckin()) {
                            dateStampEnabled = false;
                            userEventReporter.reportEvent(new FilterEvent(false, false,
                                    true, page.getFrame().getFrameInfo()));
                        } else {
                            userEventReporter.reportEvent(new TTFilterEvent(false, page.getFrame().getFrameInfo()));
                            dateStampEnabled = !page.getFrame().getFrameProperties().containsDateOrTime();
                        }
                    } else {
                        dateStampEnabled = true;
                    }

                    updateDateStampState();
                }
            }
        });
        framePagerViewModel.getPages().observe(this, framePages -> {
            // Pages are acted on only once at least three exist. A user-chosen cell moves the
            // pager to index 2, and only once, because the selection is marked handled first.
            if (framePages != null && framePages.size() >= 3) {
                if (checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
                    checkinViewModel.setSelectionHandled(true);
                    framePagerViewModel.setCurrentIndex(2);
                }

                // The loading timer can be stopped both here and when every page has been
                // processed, whichever comes first.
                loadingStatus.finishLoadingTimer();
            }
        });
        framePagerViewModel.areAllPagesProcessed().observe(this, allProcessed -> {
            if (allProcessed != null && allProcessed) {
                loadingStatus.finishLoadingTimer();
            }
        });

        // The last argument is the callback the handler can use to turn time travel off in the
        // check-in view model.
        AlertTapHandler alertTapHandler = new AlertTapHandler(this,
                permissionRequester, permissionChecker, GoldCamera.getInstance().getLocation(),
                () -> checkinViewModel.setUseTimeTravel(false));
        AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        alertBoxController.getAlertBox().observe(this, newAlert -> {
            if (newAlert != null) {
                newAlert.setOnTapListener(type -> {
                    // A poor connection tap retries the check-in with the current location, or
                    // with an empty GeoLocation when no fix is known, before the shared tap
                    // handling runs.
                    if (type == AlertType.PoorInternetConnection) {
                        GeoLocation geoLocation = new GeoLocation();
                        Location location = GoldCamera.getInstance().getLocation().getValue();
                        if (location != null) {
                            geoLocation.setLocation(location);
                        }
                        checkinController.updateLocation(geoLocation);
                    }
                    alertTapHandler.handleAlert(type);
                });
            }
            // Runs for null alerts too, so a cleared alert reaches the view model.
            checkinViewModel.setAlert(newAlert);
        });

        saveButton.setOnClickListener(v -> {
            FramePage page = framePagerViewModel.getCurrentPage().getValue();
            // Only IMAGE and STICKER pages are rendered and saved; a null page or any other type
            // just closes the screen.
            if (page != null &&
                    (page.getFrameType() == FramePage.FrameType.IMAGE ||
                            page.getFrameType() == FramePage.FrameType.STICKER)) {

                if (checkinController.isUsingTimeTravelCheckin()) {
                    userEventReporter.reportEvent(new TTFilterEvent(true, page.getFrame().getFrameInfo()));
                } else {
                    userEventReporter.reportEvent(new FilterEvent(true, false,
                            true, page.getFrame().getFrameInfo()));
                }

                // The first DateStampEvent argument records whether the stamp was on; no event is
                // sent when the photo has no date taken.
                if (hasDateTaken) {
                    if (dateStampEnabled) {
                        userEventReporter.reportEvent(new DateStampEvent(true,
                                page.getFrame().getFrameProperties().containsDateOrTime()));
                    } else {
                        userEventReporter.reportEvent(new DateStampEvent(false,
                                page.getFrame().getFrameProperties().containsDateOrTime()));
                    }
                }

                // The render callback's thread is not fixed here, so its work is moved onto the
                // executor, where saveFrame can block on the UI thread and on Glide.
                FrameRenderTask task = new FrameRenderTask(
                        page.getFrame(), orientation, true, false, landscape,
                        result -> {
                            executor.execute(() -> {
                                // Finish the save on the background executor.

                                if (hasDateTaken && dateStampEnabled) {
                                    // The stamp is rendered again at save time, and saving waits
                                    // for that file. Its callback can come on the main thread (a
                                    // font download), so the save goes back to the executor.
                                    platform.getDateStampRenderer().render(dateStampText, dateStampPath -> {
                                        executor.execute(() -> saveFrame(page, result, dateStampPath));
                                    });
                                } else {
                                    saveFrame(page, result, null);
                                }
                            });
                        });
                // The task is queued on the platform frame renderer; nothing else happens on the
                // main thread after this.
                platform.getFrameRenderer().add(task);
            } else {
                finish();
            }
        });

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // Fires when neither the immersive sticky flag nor the hide-navigation flag remains
            // set, meaning the bars are back.
            if ((visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
                handler.removeCallbacks(hideSystemUi);
                // Removing the pending runnable first keeps repeated changes from stacking several
                // hide calls; the 10 ms delay defers the re-hide to a later message.
                handler.postDelayed(hideSystemUi, 10);
            }
        });

        dateStampButton.setOnClickListener(v -> {
            // Toggles the stamp; updateDateStampState shows it only if the photo also has a date
            // taken.
            dateStampEnabled = !dateStampEnabled;
            updateDateStampState();
        });

        // Show the controls initially.
        setControlsVisible(false);

        // Measure the frame.
        dateStampButton.post(() -> {
            // Runs after layout, once the decor view has a real size.
            int screenWidth = getWindow().getDecorView().getWidth();
            int screenHeight = getWindow().getDecorView().getHeight();
            // The frame is 3:4 and vertically centred: a 1080-wide, 2340-tall screen gives
            // frameHeight 1440 and frameTopMargin (2340 - 1440) / 2 = 450.
            frameHeight = (int) (screenWidth * 4f / 3f);
            frameTopMargin = (screenHeight - frameHeight) / 2;
            framePagerViewModel.setOrientation(orientation, screenWidth, screenHeight);
            framePagerViewModel.setFrameTopMargin(frameTopMargin);
        });
    }

    /**
     * Runs on the executor. A null dateStampPath means no stamp is drawn. The method blocks on the
     * UI thread for the capture and on Glide for the filter, writes the image, and finishes the
     * activity from the save callback; on an interrupted or failed wait it only shows an error
     * toast and the screen stays open.
     */
    public final void saveFrame(FramePage page, FrameRenderResult frameResult, File dateStampPath) {
        try {
            // Captures the view as drawn, so the saved photo keeps the user's zoom and scroll
            // rather than the source file's framing. The view is drawn on the UI thread, which
            // this thread waits for.
            FutureTask<Bitmap> capture = new FutureTask<>(() -> {
                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache(true);
                return Bitmap.createBitmap(imageView.getDrawingCache(true));
            });
            // runOnUiThread runs the task on the main thread, and get() below waits for its
            // bitmap.
            runOnUiThread(capture);
            Bitmap originPhoto = capture.get();
            // The capture is centred on a 1080×1440 canvas, so a larger capture is cropped evenly:
            // a capture 1920 tall is drawn at y = (1440 - 1920) / 2 = -240, losing 240 pixels at
            // the top and at the bottom.
            Bitmap croppedPhoto = Bitmap.createBitmap(1080, 1440, originPhoto.getConfig());

            Canvas canvas = new Canvas(croppedPhoto);
            canvas.drawBitmap(originPhoto, (1080 - originPhoto.getWidth()) / 2.0f, (1440 - originPhoto.getHeight()) / 2.0f, null);

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name is the prefix plus the local time as yyyyMMdd_HHmmss.
            String photoName = String.format("Camera_%s", timeStamp);

            MediaSaver saver = new MediaSaver(getContentResolver());

            GeoLocation userLocation = new GeoLocation();

            // GET metadata data exif
            ImageAlbumsUtils.GalleryPhoto currentImage = ImageAlbumsUtils.getInstance().getCurrentPhoto();
            // The source photo's date taken becomes the saved image's date taken.
            long dateTaken = currentImage.getDateTaken().getTime();

            ExifMetadata metadata = null;
            // Location comes first from the source photo's EXIF coordinates; city, state and
            // country are added only when those coordinates exist and the user-comment tag
            // deserialises into metadata.
            ExifInterface exif = ImageAlbumsUtils.getInstance().getExifInterface(currentImage);
            boolean notfoundMetadata = true;
            if (exif != null) {
                String closestPoiMetadata = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                metadata = ExifMetadata.deserialize(closestPoiMetadata);
                double[] latLong = exif.getLatLong();
                if (latLong != null) {
                    userLocation.setLatitude(latLong[0]);
                    userLocation.setLongitude(latLong[1]);
                    if (metadata != null) {
                        userLocation.setCity(metadata.getCity());
                        userLocation.setState(metadata.getState());
                        userLocation.setCountry(metadata.getCountry());
                    }
                }
            }

            // Falls back to the gallery record's coordinates when EXIF supplied none.
            if (!userLocation.isLocationSet()) {
                userLocation.setLatitude(currentImage.getLatitude());
                userLocation.setLongitude(currentImage.getLongitude());
            }
            // True when there was no EXIF or the user comment did not deserialise; it decides
            // below whether frame info and location are written into the saved file's EXIF.
            notfoundMetadata = metadata == null;

            //save origin image post path
            Uri originImagePostUri = Uri.parse(imageUrl);
            Bitmap mergedImageFinal;

            if (page.getFrameType() == FramePage.FrameType.IMAGE) {
                // get() blocks this executor thread until Glide delivers the filter sized to the
                // 1080×1440 canvas it is merged with.
                Bitmap filterImage = Glide.with(this).asBitmap().load(frameResult.getFilterPath()).into(1080, 1440).get();
                mergedImageFinal = GeoFilterHelper.mergeImageAndTemplate(croppedPhoto, filterImage);
                // In portrait, a landscape photo is cut to a 4:3 band centred vertically: for
                // width 1080 the band is 810 tall, starting at y = (1440 - 810) / 2 = 315.
                if (orientation.isPortrait()) {
                    if (landscape) {
                        int targetHeight = mergedImageFinal.getWidth() * 3 / 4;
                        mergedImageFinal = Bitmap.createBitmap(
                                mergedImageFinal, 0, (mergedImageFinal.getHeight() - targetHeight) / 2,
                                mergedImageFinal.getWidth(), targetHeight);
                    }
                } else {
                    // In landscape orientations the bitmap is rotated by minus the orientation
                    // angle; a landscape photo keeps the full 1080×1440, while a portrait photo
                    // keeps the 1080×810 band from y = 315, the same centred band as above.
                    Matrix rotation = new Matrix();
                    rotation.postRotate(-orientation.getAngle());
                    final int offset;
                    final int targetHeight;
                    if (landscape) {
                        offset = 0;
                        targetHeight = 1440;
                    } else {
                        offset = 315;
                        targetHeight = 810;
                    }
                    mergedImageFinal = Bitmap.createBitmap(
                            mergedImageFinal,
                            0, offset,
                            1080, targetHeight,
                            rotation, false);
                }

                // The stamp goes at the bottom-left with a 16 dp margin (48 pixels at density 3);
                // a file that fails to decode is skipped.
                if (dateStampPath != null) {
                    Bitmap dateStampBitmap = BitmapFactory.decodeFile(dateStampPath.getAbsolutePath());
                    if (dateStampBitmap != null) {
                        Canvas dateStampCanvas = new Canvas(mergedImageFinal);
                        float margin = 16 * getResources().getDisplayMetrics().density;
                        dateStampCanvas.drawBitmap(dateStampBitmap, margin,
                                mergedImageFinal.getHeight() - dateStampBitmap.getHeight() - margin, null);
                    }
                }


                // An effectively final copy is needed because the lambda below captures it.
                boolean finalNotfoundMetadata = notfoundMetadata;
                // The current time is passed as the second timestamp and the orientation argument
                // is 0, because the pixels are already rotated; the callback gets a null URI when
                // the write fails.
                saver.addImage(BitmapUtils.getByteDataFromBitmap(mergedImageFinal),
                        photoName,
                        dateTaken, System.currentTimeMillis(),
                        userLocation.getLocation(),
                        "Created by Camera+",
                        mergedImageFinal.getWidth(),
                        mergedImageFinal.getHeight(),
                        0,
                        uri -> {
                            // The callback's thread is not fixed, so the toast and the activity
                            // changes are posted to the main thread.
                            runOnUiThread(() -> {
                                Toast.makeText(this, uri != null ? "Photo saved to gallery" : "Photo could not be saved", Toast.LENGTH_SHORT).show();
                                if (uri != null) {
                                    // The source photo's EXIF is always copied; frame info and
                                    // location are applied on top only when no metadata was found.
                                    ExifUtil.copyExifData(originImagePostUri, uri, this);
                                    if (finalNotfoundMetadata) {
                                        ExifUtil.applyExifToPhoto(uri, page.getFrame().getFrameInfo(), userLocation, this);
                                    }
                                    platform.getPostRepository().addNewPost(uri.toString(),
                                            page.getFrame().getFrameInfo(), 0, false,
                                            true, checkinController.isShowingTimeTravel());
                                    // The new photo is prepended to the cached list only for the
                                    // camera bucket, case-insensitive, or when no bucket is set.
                                    // The current image is then cleared, so later
                                    // getCurrentPhoto() calls return null.
                                    if (ImageAlbumsUtils.getInstance().getCurrentBucketName() == null
                                            || ImageAlbumsUtils.getInstance().getCurrentBucketName().equalsIgnoreCase("camera")) {
                                        {
                                            ImageAlbumsUtils.GalleryPhoto photo = new ImageAlbumsUtils.GalleryPhoto();
                                            photo.setUri(uri.toString());
                                            photo.setDescription("Created by Camera+");
                                            photo.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                                            photo.setDateTaken(currentImage.getDateTaken());
                                            photo.setLongitude(userLocation.getLongitude());
                                            photo.setLatitude(userLocation.getLatitude());
                                            photo.setRealPath(FileUtils.getRealPathFromUri(uri, this));
                                            ImageAlbumsUtils.getInstance().getListImages().add(0, photo);
                                            ImageAlbumsUtils.getInstance().setCurrentPhoto(null);
                                        }
                                    }
                                }
                                // The screen closes after every save attempt, whether or not a URI
                                // came back.
                                finish();
                            });
                        });
            } else if (page.getFrameType() == FramePage.FrameType.STICKER) {
                // Unlike IMAGE pages, a sticker page may have no filter, in which case the sticker
                // is drawn straight onto the centred capture.
                if (frameResult.getFilterPath() != null) {
                    Bitmap filterImage = Glide.with(this).asBitmap().load(frameResult.getFilterPath()).into(1080, 1440).get();
                    mergedImageFinal = GeoFilterHelper.mergeImageAndTemplate(croppedPhoto, filterImage);
                } else {
                    mergedImageFinal = croppedPhoto;
                }

                Bitmap sticker = BitmapFactory.decodeFile(frameResult.getStickerPath());
                // The sticker is drawn before the crop and rotation, so it moves with the photo
                // through the same steps as the IMAGE branch.
                mergedImageFinal = GeoFilterHelper.mergeImageAndSticker(mergedImageFinal, sticker, (StickerFramePage) page, 0);

                if (orientation.isPortrait()) {
                    if (landscape) {
                        int targetHeight = mergedImageFinal.getWidth() * 3 / 4;
                        mergedImageFinal = Bitmap.createBitmap(
                                mergedImageFinal, 0, (mergedImageFinal.getHeight() - targetHeight) / 2,
                                mergedImageFinal.getWidth(), targetHeight);
                    }
                } else {
                    Matrix rotation = new Matrix();
                    rotation.postRotate(-orientation.getAngle());
                    final int offset;
                    final int targetHeight;
                    if (landscape) {
                        offset = 0;
                        targetHeight = 1440;
                    } else {
                        offset = 315;
                        targetHeight = 810;
                    }
                    mergedImageFinal = Bitmap.createBitmap(
                            mergedImageFinal,
                            0, offset,
                            1080, targetHeight,
                            rotation, false);
                }

                if (dateStampPath != null) {
                    Bitmap dateStampBitmap = BitmapFactory.decodeFile(dateStampPath.getAbsolutePath());
                    if (dateStampBitmap != null) {
                        Canvas dateStampCanvas = new Canvas(mergedImageFinal);
                        float margin = 16 * getResources().getDisplayMetrics().density;
                        dateStampCanvas.drawBitmap(dateStampBitmap, margin,
                                mergedImageFinal.getHeight() - dateStampBitmap.getHeight() - margin, null);
                    }
                }


                boolean finalNotfoundMetadata = notfoundMetadata;
                saver.addImage(BitmapUtils.getByteDataFromBitmap(mergedImageFinal),
                        photoName,
                        dateTaken, System.currentTimeMillis(),
                        userLocation.getLocation(),
                        "Created by Camera+",
                        mergedImageFinal.getWidth(),
                        mergedImageFinal.getHeight(),
                        0,
                        uri -> {
                            runOnUiThread(() -> {
                                Toast.makeText(this, uri != null ? "Photo saved to gallery" : "Photo could not be saved", Toast.LENGTH_SHORT).show();
                                if (uri != null) {
                                    ExifUtil.copyExifData(originImagePostUri, uri, this);
                                    if (finalNotfoundMetadata) {
                                        ExifUtil.applyExifToPhoto(uri, page.getFrame().getFrameInfo(), userLocation, this);
                                    }
                                    platform.getPostRepository().addNewPost(uri.toString(),
                                            page.getFrame().getFrameInfo(), 0, false,
                                            true, checkinController.isShowingTimeTravel());
                                    StickerFramePage stickerFramePage = (StickerFramePage) page;
                                    // The sticker's position is reported together with the
                                    // 1080×1440 canvas size it was placed on.
                                    userEventReporter.reportEvent(new StickerPostEvent(uri.toString(),stickerFramePage.getX(),stickerFramePage.getY(),1080,1440));
                                    // The new photo is added to the cached list only for the
                                    // camera bucket (ignoring case) or when no bucket is set, and
                                    // the current photo is cleared afterwards.
                                    if (ImageAlbumsUtils.getInstance().getCurrentBucketName() == null
                                            || ImageAlbumsUtils.getInstance().getCurrentBucketName().equalsIgnoreCase("camera")) {
                                        {
                                            ImageAlbumsUtils.GalleryPhoto photo = new ImageAlbumsUtils.GalleryPhoto();
                                            photo.setUri(uri.toString());
                                            photo.setDescription("Created by Camera+");
                                            photo.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                                            photo.setDateTaken(currentImage.getDateTaken());
                                            photo.setLongitude(userLocation.getLongitude());
                                            photo.setLatitude(userLocation.getLatitude());
                                            photo.setRealPath(FileUtils.getRealPathFromUri(uri, this));
                                            ImageAlbumsUtils.getInstance().getListImages().add(0, photo);
                                            ImageAlbumsUtils.getInstance().setCurrentPhoto(null);
                                        }
                                    }
                                }

                                finish();
                            });
                        });
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(this, "Photo could not be saved", Toast.LENGTH_SHORT).show());
        }
    }


    /**
     * On regaining focus only the fullscreen flags are set, without the navigation and immersive
     * flags that hideSystemUi adds.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * The argument is the menu's visibility, so true hides the controls. Buttons become INVISIBLE
     * and keep their layout space, while the stamp becomes GONE. Showing the controls rotates them
     * by the orientation angle and lets updateDateStampState decide whether the stamp shows.
     */
    public final void setControlsVisible(boolean menuVisible) {
        if (menuVisible) {
            cancelButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            dateStampButton.setVisibility(View.INVISIBLE);
            dateStampView.setVisibility(View.GONE);

        } else {
            cancelButton.setRotation(orientation.getAngle());
            saveButton.setRotation(orientation.getAngle());
            dateStampButton.setRotation(orientation.getAngle());
            cancelButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            dateStampButton.setVisibility(View.VISIBLE);
            updateDateStampState();
        }
    }

    /**
     * Places the stamp at the frame's bottom-left as the user sees it, using frameTopMargin and
     * frameHeight from the posted measurement. Rotated views turn about their centre, so offsets
     * of half the width and half the height line the rotated box up with the margin.
     */
    public final void positionDateStamp() {
        Point point = new Point();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(point);
        // The decor view height minus the display size gives the offset that is subtracted in the
        // landscape branches.
        int statusBarHeight = getWindow().getDecorView().getHeight() - point.y;

        float margin = 16 * getResources().getDisplayMetrics().density;

        if (orientation.isPortrait()) {
            dateStampView.setX(margin);
            if (landscape) {
                // For a 1440-pixel frame, .78125 gives 1125, which is 315 + 810, the bottom of the
                // centred band that saveFrame keeps for landscape photos.
                dateStampView.setY(frameTopMargin + (frameHeight * .78125f) - dateStampView.getHeight() - margin);
            } else {
                dateStampView.setY(frameTopMargin + frameHeight - dateStampView.getHeight() - margin);
            }
        } else if (orientation == ScreenOrientation.LANDSCAPE) {
            dateStampView.setRotation(90);
            // After a 90° turn about the centre, the left edge sits at x + width/2 - height/2, so
            // shifting by -width/2 + height/2 puts it at the margin.
            dateStampView.setX(margin - dateStampView.getWidth() / 2f + dateStampView.getHeight() / 2f);
            if (landscape) {
                dateStampView.setY(frameTopMargin + margin +
                        dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - statusBarHeight);
            } else {
                // .21875 of a 1440-pixel frame is 315, the top of the same centred band.
                dateStampView.setY(frameTopMargin + (frameHeight * .21875f) + margin +
                        dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - statusBarHeight);
            }
        } else {
            dateStampView.setRotation(270);
            // point.x is the display width, so this puts the rotated box's right edge one margin
            // in from the right side.
            dateStampView.setX(point.x - dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - margin);
            if (landscape) {
                dateStampView.setY(
                        frameTopMargin + frameHeight - dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - margin - statusBarHeight);
            } else {
                dateStampView.setY(
                        frameTopMargin + (frameHeight * .78125f) - dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - margin - statusBarHeight);
            }
        }
        dateStampView.requestLayout();
    }

    /**
     * Only the disabled branch sets the button's enabled state; it follows hasDateTaken.
     */
    public final void updateDateStampState() {
        if (hasDateTaken && dateStampEnabled) {
            dateStampButton.setImageResource(R.drawable.ic_date_stamp_selected);
            dateStampView.setVisibility(View.VISIBLE);
        } else {
            dateStampButton.setImageResource(R.drawable.ic_date_stamp);
            dateStampButton.setEnabled(hasDateTaken);
            dateStampView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, so the back event is still reported once the activity has started
        // finishing.
        userEventReporter.reportEvent(new BackEvent());
    }

    @Override
    public void onResume() {
        // Resume work runs in this order: permission changes are reported for the gallery screen,
        // location status is resumed, then the photo is loaded.
        super.onResume();

        PermissionChangeReporter.onResume(userEventReporter, new AndroidPermissionChecker(this),
                Screen.GALLERY);

        locationStatus.onActivityResume();
        dateStampButton.post(() -> {
            // The pending zoom is captured and cleared on the main thread, so only this resume
            // applies it.
            final ZoomState state = zoomState;
            zoomState = null;
            executor.execute(() -> {
                try {
                    // A blocking load on the executor, rotated by RotateBitmapTransformation and
                    // sized to 1080×1440.
                    Bitmap bitmap = Glide.with(this)
                            .asBitmap()
                            .load(imageUrl)
                            .transform(new RotateBitmapTransformation(this))
                            .submit(1080, 1440)
                            .get();
                    imageView.post(() -> {
                        imageView.setImageBitmap(bitmap);
                        // CENTER_CROP when the photo's shape matches the orientation (a landscape
                        // photo in landscape, or a portrait photo in portrait); FIT_CENTER
                        // otherwise.
                        imageView.setScaleType(
                                (landscape ? !orientation.isPortrait() : orientation.isPortrait()) ?
                                        ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                        if (state != null) {
                            // A second post defers setZoom to a later message, after the new
                            // bitmap has been set.
                            imageView.post(() -> {
                                imageView.setZoom(state.zoom, state.scrollX, state.scrollY);
                            });
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    // The failure is only logged, and the view keeps whatever it showed before.
                    Timber.e(e);
                }
            });
            // Repositions the stamp on each resume, using the frame values from the measurement
            // posted in onCreate.
            positionDateStamp();
        });
    }
}
