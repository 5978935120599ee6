/*
 * Runs the main camera screen. onCreate builds the preview, focus, zoom, hint, alert and check-in
 * helpers and wires LiveData observers: check-ins fill the check-in menu, the chosen place feeds
 * the frame pager, and the current page and the bar states drive the preview mode and settings.
 * Settings changes copy the controller's current PreviewConfig through its Builder, and
 * onPreviewReady then refreshes the flash button. Captures start in onClick; photos are rotated,
 * scaled, framed and saved on a single-thread executor, then recorded as posts. onResume starts
 * the preview, and onPause stops it, first ending a running recording.
 */
package com.pelvovel.goldcamera.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.config.VideoConfig;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.ar.ARController;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.CaptureRequest;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.camera.preview.PreviewMode;
import com.pelvovel.goldcamera.camera2.cameraview.FocusController;
import com.pelvovel.goldcamera.camera2.cameraview.ZoomController;
import com.pelvovel.goldcamera.camerabottombar.BottomBarFragment;
import com.pelvovel.goldcamera.camerabottombar.BottomBarViewModel;
import com.pelvovel.goldcamera.cameratopbar.HdrController;
import com.pelvovel.goldcamera.cameratopbar.TimerController;
import com.pelvovel.goldcamera.cameratopbar.TopBarFragment;
import com.pelvovel.goldcamera.cameratopbar.TopBarViewModel;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.common.OrientationListener;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.components.DrawingView;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerViewModel;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.hint.HintController;
import com.pelvovel.goldcamera.http.ConnectionSpeedTask;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.permission.PermissionChangeReporter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.BitmapUtils;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.LastCapturedImageAsync;
import com.pelvovel.goldcamera.util.PermissionHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * The launcher: the live camera preview with the frame carousel over it, the top and bottom bars
 * and the check-in menu. It owns the preview and answers the bars' buttons.
 */
public class ActivityCamera extends AbstractAppPauseActivity implements OnCameraButtonListener {
    /**
     * Shared objects from the GoldCamera singleton, read once in onCreate.
     */
    public CameraPlusPlatform platform;
    public AppState appState;
    public UserEventReporter userEventReporter;

    public AutoFitSurfaceView surfaceView;
    public DrawingView drawingView;
    public BottomBarFragment bottomBarFragment;

    public TopBarViewModel topBarViewModel;
    public BottomBarViewModel bottomBarViewModel;
    public FramePagerViewModel framePagerViewModel;
    public CheckinMenuViewModel checkinMenuViewModel;

    public ARController arController;
    public PreviewConfig previewConfig;
    public PreviewController previewController;
    public FocusController focusController;
    public ZoomController zoomController;
    public OrientationListener orientationListener;
    public HintController hintController;
    public LoadingStatus loadingStatus;
    public LocationStatus locationStatus;
    public ConnectionSpeedTask connectionSpeedTask;
    public CheckinRequest checkinRequest;

    /**
     * Stays false when the manifest has no key or the package lookup fails; it decides whether the
     * check-in menu offers AR venues.
     */
    public boolean hasDeepArLicense;
    /**
     * Makes sure the first-filter hint fires only once for each activity instance, even though the
     * processed flag can turn true many times.
     */
    public boolean firstFilterLoaded;
    /**
     * Goes IDLE, then STARTING, then RECORDING or back to IDLE, then STOPPING, then IDLE.
     * toggleRecording acts only in IDLE or RECORDING, so taps during a transition are ignored.
     */
    public RecordState recordState = RecordState.IDLE;
    /**
     * Set when a recording starts and read by the stop callback to register the file in the media
     * store.
     */
    public File videoFile;
    /**
     * Runs photo compositing and saving off the UI thread, one job at a time.
     */
    public Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // GoldCamera must already be initialised, because these calls read its platform and app
        // state.
        platform = GoldCamera.getInstance().getPlatform();
        appState = GoldCamera.getInstance().getAppState();
        userEventReporter = platform.getUserEventReporter();

        surfaceView = findViewById(R.id.surfaceview_camera_preview);
        drawingView = findViewById(R.id.drawingview_camera_focus);
        // The focus marker takes the preview's place and size: FocusController measures taps against it.
        surfaceView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The focus view copies the preview's height and top after each layout, so tap
            // coordinates line up when the preview is resized to fit.
            drawingView.getLayoutParams().height = v.getHeight();
            drawingView.setY(v.getY());
            drawingView.requestLayout();
        });
        bottomBarFragment = (BottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_camera_bottombar);
        // The top bar leaves its effect and mode buttons to the screen: each picks from what the camera offers.
        TopBarFragment topBarFragment = (TopBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_camera_topbar);
        // The picker hands back the SparseArray key of the chosen option, and that key becomes the
        // new effect (or mode) in a copy of the current config.
        topBarFragment.getEffectButton().setOnClickListener(v -> pick(previewController.getEffects(),
                effect -> updatePreview(new PreviewConfig.Builder(previewController.getPreviewConfig()).setEffect(effect).build())));
        topBarFragment.getModeButton().setOnClickListener(v -> pick(previewController.getModes(),
                mode -> updatePreview(new PreviewConfig.Builder(previewController.getPreviewConfig()).setMode(mode).build())));

        // ViewModels come from this activity's provider, so they outlive configuration changes and
        // are shared with anything else asking this activity for them.
        topBarViewModel = ViewModelProviders.of(this).get(TopBarViewModel.class);
        bottomBarViewModel = ViewModelProviders.of(this).get(BottomBarViewModel.class);
        framePagerViewModel = ViewModelProviders.of(this).get(FramePagerViewModel.class);
        checkinMenuViewModel = ViewModelProviders.of(this).get(CheckinMenuViewModel.class);

        // AR venues are offered only when the manifest carries a DeepAR licence key.
        try {
            // GET_META_DATA is needed for metaData to be filled. A null bundle or a missing or
            // empty key leaves the licence flag false.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String key = ai.metaData != null ? ai.metaData.getString("DeepARKey") : null;
            hasDeepArLicense = key != null && !key.isEmpty();
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }

        // Sizes are given in display orientation; the camera config swaps them for the sensor.
        arController = new ARController(this);
        previewConfig = new PreviewConfig.Builder(false, new Size(1080, 1440), new Size(1080, 1440),
                getWindowManager().getDefaultDisplay().getRotation(), 30, FlashState.AUTO, 6000000).build();
        // The preview and the AR controller share one DeepAR instance, so switching to AR mode
        // renders through the same surface.
        previewController = new PreviewController(this, previewConfig, surfaceView, arController.getDeepAR(), arController);
        focusController = new FocusController(previewController, drawingView);
        zoomController = new ZoomController(previewController);

        hintController = new HintController(findViewById(R.id.container_camera_hint), findViewById(R.id.imageview_camera_hint),
                this, platform.getUserRepository(), userEventReporter);
        // A tap anywhere on the hint container dismisses the hints.
        findViewById(R.id.container_camera_hint).setOnClickListener(v -> hintController.hideHints());

        loadingStatus = new LoadingStatus();
        AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        // Alerts come from three sources: location permission and state, network status, and the
        // loading timer's state.
        AlertMonitor alertMonitor = new AlertMonitor(locationStatus, platform.getNetworkStatus(), loadingStatus.getLoadingState());
        AlertTapHandler alertTapHandler = new AlertTapHandler(this, new AndroidPermissionRequester(this), permissionChecker,
                GoldCamera.getInstance().getLocation());
        // The observer sets a tap handler only on a non-null alert, but passes null on to the menu
        // too, so it can clear an alert that is shown.
        new AlertBoxController(this, alertMonitor).getAlertBox().observe(this, alertBox -> {
            if (alertBox != null) {
                alertBox.setOnTapListener(alertTapHandler::handleAlert);
            }
            checkinMenuViewModel.setAlert(alertBox);
        });

        // A poor bandwidth sample shows the poor-internet alert, as a slow load does.
        connectionSpeedTask = new ConnectionSpeedTask(getString(R.string.speed_probe_url), quality -> {
            // The latest sample is kept on the task itself. A POOR result reports the current
            // loading timer as slow.
            connectionSpeedTask.quality = quality;
            if (quality == ConnectionQuality.POOR) {
                loadingStatus.onSlowConnection(loadingStatus.currentTimer);
            }
        });

        // Check-ins: a first one without a place, then one per location fix.
        requestCheckin(new GeoLocation());
        // Null location values are skipped; each real fix is wrapped in a GeoLocation and can
        // produce a new check-in request.
        GoldCamera.getInstance().getLocation().observe(this, location -> {
            if (location != null) {
                GeoLocation geoLocation = new GeoLocation();
                geoLocation.setLocation(location);
                requestCheckin(geoLocation);
            }
        });

        // Choosing a cell times the load under the cell's title and replaces any space-time
        // location with the cell's place. The menu closes and the hint advances only when the user
        // made the choice, not for an automatic selection.
        checkinMenuViewModel.getSelectedCell().observe(this, cell -> {
            if (cell != null) {
                loadingStatus.startLoadingTimer(cell.getTitle());
                framePagerViewModel.setSpaceTimeLocation(null);
                framePagerViewModel.setPoi(cell.getPoi());
                if (checkinMenuViewModel.isUserSelected()) {
                    checkinMenuViewModel.hideMenu(true);
                    hintController.onPoiSelected();
                }
            }
        });

        framePagerViewModel.getPages().observe(this, pages -> {
            // Lists with fewer than three pages are treated as not yet loaded and ignored. The
            // first user selection not yet handled jumps to index 2, and the handled flag stops
            // later page updates from jumping again.
            if (pages != null && pages.size() >= 3) {
                if (checkinMenuViewModel.isUserSelected() && !checkinMenuViewModel.hasSelectionBeenHandled()) {
                    checkinMenuViewModel.setSelectionHandled(true);
                    framePagerViewModel.setCurrentIndex(2);
                }
                int frames = 0;
                // The first page is skipped, and MENU and EMPTY pages are not counted. For
                // example, five pages where the second is EMPTY and the rest are frames give a
                // badge of 3, hidden if the user already dismissed it.
                for (FramePage page : pages.subList(1, pages.size())) {
                    if (page.getFrameType() != FramePage.FrameType.MENU && page.getFrameType() != FramePage.FrameType.EMPTY) {
                        frames++;
                    }
                }
                bottomBarViewModel.setBadgeCount(frames);
                bottomBarViewModel.setBadgeVisible(frames > 0 && !appState.isFilterBadgeHidden());
                loadingStatus.finishLoadingTimer();
            }
        });
        framePagerViewModel.areAllPagesProcessed().observe(this, processed -> {
            if (processed != null && processed) {
                loadingStatus.finishLoadingTimer();
                if (!firstFilterLoaded) {
                    firstFilterLoaded = true;
                    hintController.onFirstFilterLoad();
                }
            }
        });

        // The menu page hides the bars; an AR page switches the preview to DeepAR.
        framePagerViewModel.isMenuVisible().observe(this, visible -> {
            // The bars are shown exactly when the menu page is not.
            topBarViewModel.setBarVisible(!visible);
            bottomBarViewModel.setBarVisible(!visible);
        });
        framePagerViewModel.getCurrentPage().observe(this, page -> {
            // Only an AR page loads its scene. The mode changes only when the AR flag differs from
            // the top bar's value, where null counts as false, so moving between two non-AR pages
            // does not restart the preview.
            boolean ar = page != null && page.getFrameType() == FramePage.FrameType.AR;
            if (ar) {
                arController.loadScene(page.getFrame().getFrameInfo());
            }
            if (ar != Boolean.TRUE.equals(topBarViewModel.getARMode().getValue())) {
                topBarViewModel.setARMode(ar);
                previewController.changePreviewMode(currentMode(), this::onPreviewReady);
            }
        });

        bottomBarViewModel.isPhotoMode().observe(this, photoMode -> {
            topBarViewModel.setPhotoMode(photoMode);
            // Switching between photo and video changes the preview only if it is running (mode
            // set and not OFF) and its mode differs from the new one. A null or OFF mode is left
            // for onResume to start.
            if (previewController.getPreviewMode() != null && previewController.getPreviewMode() != PreviewMode.OFF
                    && previewController.getPreviewMode() != currentMode()) {
                // Videos are recorded at the remote config's frame rate and bitrate.
                VideoConfig video = platform.getAppConfig().getVideoConfig();
                previewController.changePreviewMode(currentMode(), new PreviewConfig.Builder(previewController.getPreviewConfig())
                        .setFps(video.getFps()).setBitrate(video.getBitrate()).build(), this::onPreviewReady);
            }
        });

        // Flash and HDR from the top bar go into the preview settings; the timer is read at capture.
        topBarViewModel.getFlashState().observe(this, state -> {
            if (state != null) {
                // The top bar's flash state is mapped onto the camera's FlashState by enum name,
                // so the two enums must keep matching constant names.
                updatePreview(new PreviewConfig.Builder(previewController.getPreviewConfig())
                        .setFlashState(FlashState.valueOf(state.name())).build());
            }
        });
        topBarViewModel.getHdrState().observe(this, state -> {
            if (state != null) {
                // Any HDR state other than OFF enables HDR.
                updatePreview(new PreviewConfig.Builder(previewController.getPreviewConfig())
                        .setEnableHdr(state != HdrController.State.OFF).build());
            }
        });

        // The feature dots and badge start from the stored app state, and both bars start visible.
        bottomBarViewModel.setGeoFeatureDotVisible(appState.isGeoFeatureDotVisible());
        bottomBarViewModel.setGalleryFeatureDotVisible(appState.isTimeTravelDotVisible());
        topBarViewModel.setBarVisible(true);
        bottomBarViewModel.setBarVisible(true);

        orientationListener = new OrientationListener(this);
        // Each orientation change updates the bars, the frame pager and the menu through
        // setOrientation.
        orientationListener.getOrientation().observe(this, this::setOrientation);

        // The frame sits over the 3:4 preview, centred on the screen.
        surfaceView.post(() -> {
            int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();
            // Centres a 3:4 area on the screen. For example, a 1080 by 2340 decor view gives 1080
            // * 4 / 3 = 1440 and a margin of (2340 - 1440) / 2 = 450.
            framePagerViewModel.setFrameTopMargin((height - width * 4 / 3) / 2);
            // Posted to run after layout, because before that the decor width is 0 and
            // setOrientation would skip the frame pager and the menu.
            setOrientation(orientationListener.getOrientation().getValue());
        });

        // The grant comes back through onRequestPermissionsResult with REQUEST_CAMERA, which
        // restarts the preview once the camera is allowed.
        PermissionHelper.checkMultiplePermissions(this, this, PermissionHelper.REQUEST_CAMERA, new ArrayList<>(Arrays.asList(
                PermissionHelper.CAMERA, PermissionHelper.ACCESS_FINE_LOCATION, PermissionHelper.ACCESS_COARSE_LOCATION,
                PermissionHelper.WRITE_EXTERNAL_STORAGE)));

        userEventReporter.setCurrentScreen(Screen.CAMERA);
    }

    /**
     * updateCheckin may return the request already being watched. The identity check stops that
     * case from restarting the timer, resetting the menu to placeholders or adding another
     * observer.
     */
    public final void requestCheckin(GeoLocation geoLocation) {
        CheckinRequest request = platform.getCheckinController().updateCheckin(geoLocation);
        if (request != checkinRequest) {
            checkinRequest = request;
            loadingStatus.startLoadingTimer("Checkin");
            checkinMenuViewModel.showPlaceholders();
            // The menu may show a partial check-in while the request is incomplete; the last
            // argument reports that it is still loading.
            request.getCheckin().observe(this, checkin -> {
                if (checkin != null) {
                    loadingStatus.finishLoadingTimer();
                    platform.getTimeTravelController().setCurrentCheckin(true, checkin, null);
                    checkinMenuViewModel.updateCheckin(checkin, hasDeepArLicense, !request.isComplete());
                }
            });
        }
    }

    public final void setOrientation(ScreenOrientation orientation) {
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        topBarViewModel.setOrientation(orientation);
        bottomBarViewModel.setOrientation(orientation);
        // Before the first layout the width is 0, and only the bars get the orientation; the pager
        // and the menu need real dimensions.
        if (width > 0) {
            framePagerViewModel.setOrientation(orientation, width, height);
            checkinMenuViewModel.setScreenOrientation(orientation, width, height);
        }
    }

    /**
     * A list dialog of the camera's named options; the chosen one's key goes to the callback.
     */
    public final void pick(SparseArray<String> options, Callback<Integer> chosen) {
        // names follows the SparseArray's index order, so the dialog position `which` maps back to
        // the key through keyAt.
        String[] names = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            names[i] = options.valueAt(i);
        }
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> chosen.onComplete(options.keyAt(which)))
                .show();
    }

    public final PreviewMode currentMode() {
        // AR takes precedence over the bottom bar. A null photo-mode value counts as video.
        if (Boolean.TRUE.equals(topBarViewModel.getARMode().getValue())) {
            return PreviewMode.AR;
        }
        return Boolean.TRUE.equals(bottomBarViewModel.isPhotoMode().getValue()) ? PreviewMode.PHOTO : PreviewMode.VIDEO;
    }

    public final void onPreviewReady(Boolean success) {
        Timber.d("Preview ready: %s", success);
        // The callback may arrive off the UI thread, so the flash button's visibility is set on
        // it. The answer depends on the camera now open.
        runOnUiThread(() -> topBarViewModel.setFlashVisible(previewController.isFlashAvailable()));
    }

    public final void updatePreview(PreviewConfig config) {
        // The field is kept in step with the last config sent, though later changes read their
        // base from previewController.getPreviewConfig().
        previewConfig = config;
        // An update may change the camera (Flip), and with it whether the flash button shows.
        previewController.updatePreview(config, this::onPreviewReady);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Taps focus and pinches zoom the preview, while the carousel under the finger still swipes.
        if (!Boolean.TRUE.equals(framePagerViewModel.isMenuVisible().getValue())) {
            // Focus and zoom see each event first, but the event always goes on to super, so the
            // carousel under the finger still gets it. While the menu page shows, focus and zoom
            // are skipped.
            focusController.handleTouch(event);
            Rect zoomRect = zoomController.handleTouch(event);
            if (zoomRect != null) {
                updatePreview(new PreviewConfig.Builder(previewController.getPreviewConfig()).setZoomRect(zoomRect).build());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(Fragment source, CameraButton button) {
        switch (button) {
            case ACTION:
                // In video mode the button starts or stops recording. Otherwise the photo waits
                // for the timer: for example a 3-second timer posts takePhoto after 3000 ms, and
                // no timer state posts it with a 0 ms delay.
                if (currentMode() == PreviewMode.VIDEO) {
                    toggleRecording();
                } else {
                    TimerController.State timer = topBarViewModel.getTimerState().getValue();
                    int delay = timer == null ? 0 : timer.getDuration() * 1000;
                    surfaceView.postDelayed(this::takePhoto, delay);
                }
                break;
            case SWITCH_CAMERA:
                // Flipping camera resets the zoom level and clears the zoom rectangle, so the
                // other camera starts unzoomed.
                zoomController.resetZoomLevel();
                updatePreview(new PreviewConfig.Builder(previewController.getPreviewConfig())
                        .setFrontFacing(!previewController.getPreviewConfig().isFrontFacing()).setZoomRect(null).build());
                break;
            case FILTER:
                // Opening the filter menu hides the badge and the geo dot both in stored app
                // state, so they stay hidden next time, and on screen now.
                checkinMenuViewModel.showMenu(true);
                appState.setFilterBadgeHidden(true);
                appState.setGeoFeatureDotVisible(false);
                bottomBarViewModel.setBadgeVisible(false);
                bottomBarViewModel.setGeoFeatureDotVisible(false);
                break;
            case GALLERY:
                // The bottom bar opens the gallery itself.
                appState.setTimeTravelDotVisible(false);
                bottomBarViewModel.setGalleryFeatureDotVisible(false);
                break;
            case OPEN:
                break;
        }
    }

    /**
     * Captures the photo, burns the current frame or sticker into it and saves it to the gallery.
     */
    public final void takePhoto() {
        // Location, orientation, frame page, facing and AR flag are all recorded before capture,
        // so later changes on screen do not affect this photo.
        Location location = GoldCamera.getInstance().getLocation().getValue();
        GeoLocation geoLocation = new GeoLocation();
        if (location != null) {
            geoLocation.setLocation(location);
        }
        CaptureRequest request = new CaptureRequest(orientationListener.getOrientation().getValue(), geoLocation,
                framePagerViewModel.getCurrentPage().getValue(), previewController.getPreviewConfig().isFrontFacing(),
                currentMode() == PreviewMode.AR);

        previewController.capturePhoto(jpeg -> {
            // A null JPEG means the capture failed, and nothing is saved.
            if (jpeg == null) {
                return;
            }
            // An AR screenshot is upright already; a camera JPEG comes in sensor orientation.
            int sensorOrientation = request.isArMode() ? 0
                    : previewController.previewContext.cameraController.getCurrentCameraInfo().getSensorOrientation();
            // The JPEG is rotated by the sensor angle and, for the front camera outside AR,
            // mirrored horizontally. The result is then scaled to 1080 by 1440 whatever its aspect
            // ratio.
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(sensorOrientation);
            if (request.isFrontCamera() && !request.isArMode()) {
                matrix.postScale(-1, 1);
            }
            Bitmap upright = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            Bitmap image = Bitmap.createScaledBitmap(upright, 1080, 1440, true);

            FramePage page = request.getFramePage();
            // Only IMAGE and STICKER pages are rendered and composed. The render runs at the
            // capture-time orientation, with landscape requested when that orientation is not
            // portrait, and its result goes to the executor. Other pages save the plain image.
            if (page != null && (page.getFrameType() == FramePage.FrameType.IMAGE || page.getFrameType() == FramePage.FrameType.STICKER)) {
                platform.getFrameRenderer().add(new FrameRenderTask(page.getFrame(), request.getScreenOrientation(), true, false,
                        !request.getScreenOrientation().isPortrait(),
                        result -> executor.execute(() -> savePhoto(composePhoto(image, page, result), request))));
            } else {
                executor.execute(() -> savePhoto(image, request));
            }
        });
    }

    public final Bitmap composePhoto(Bitmap image, FramePage page, FrameRenderResult result) {
        Bitmap merged = image;
        // A null result or a missing path skips that layer. The template goes on first, and the
        // sticker goes on top only for STICKER pages.
        if (result != null && result.getFilterPath() != null) {
            merged = GeoFilterHelper.mergeImageAndTemplate(merged, BitmapFactory.decodeFile(result.getFilterPath()));
        }
        if (page.getFrameType() == FramePage.FrameType.STICKER && result != null && result.getStickerPath() != null) {
            merged = GeoFilterHelper.mergeImageAndSticker(merged, BitmapFactory.decodeFile(result.getStickerPath()), (StickerFramePage) page, 0);
        }
        return merged;
    }

    public final void savePhoto(Bitmap image, CaptureRequest request) {
        // A photo held sideways is turned upright.
        if (!request.getScreenOrientation().isPortrait()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-request.getScreenOrientation().getAngle());
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
        }
        // The display name carries a local timestamp down to the second, and both the taken and
        // modified times are set to the same moment.
        String name = String.format("Camera_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
        long now = System.currentTimeMillis();
        new MediaSaver(getContentResolver()).addImage(BitmapUtils.getByteDataFromBitmap(image), name, now, now,
                request.getGeoLocation().getLocation(), "Created by Camera+", image.getWidth(), image.getHeight(), 0,
                uri -> runOnUiThread(() -> onPhotoSaved(uri, request)));
    }

    public final void onPhotoSaved(Uri uri, CaptureRequest request) {
        // A null URI means the save failed: no toast, EXIF or post.
        if (uri == null) {
            return;
        }
        Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();
        FramePage page = request.getFramePage();
        // EXIF tags and a new post are added only when the photo was taken on a page with a frame.
        // The gallery thumbnail refreshes either way.
        if (page != null && page.getFrame() != null) {
            ExifUtil.applyExifToPhoto(uri, page.getFrame().getFrameInfo(), request.getGeoLocation(), this);
            platform.getPostRepository().addNewPost(uri.toString(), page.getFrame().getFrameInfo(), 0,
                    true, true, false);
        }
        refreshGalleryThumbnail();
    }

    /**
     * Starts a recording when idle and stops it when recording; the bars follow the record state.
     */
    public final void toggleRecording() {
        if (recordState == RecordState.IDLE) {
            // Without audio permission the state stays IDLE and no recording starts.
            if (!PermissionHelper.checkAudioPermission(this)) {
                return;
            }
            setRecordState(RecordState.STARTING);
            // The file goes in the app's own external movies folder, named VID_ plus a timestamp
            // down to the second.
            File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            videoFile = new File(dir, String.format("VID_%s.mp4",
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())));
            // With the video config enabled, the current frame's portrait render goes over the recording.
            FramePage page = framePagerViewModel.getCurrentPage().getValue();
            // The overlay is always rendered portrait. A render without a filter path starts the
            // recording with no overlay; recording starts on the UI thread once the render
            // returns.
            if (platform.getAppConfig().getVideoConfig().isEnabled() && page != null
                    && (page.getFrameType() == FramePage.FrameType.IMAGE || page.getFrameType() == FramePage.FrameType.STICKER)) {
                platform.getFrameRenderer().add(new FrameRenderTask(page.getFrame(), ScreenOrientation.PORTRAIT, true, false,
                        result -> runOnUiThread(() -> startRecording(result != null && result.getFilterPath() != null
                                ? new File(result.getFilterPath()) : null))));
            } else {
                startRecording(null);
            }
        } else if (recordState == RecordState.RECORDING) {
            setRecordState(RecordState.STOPPING);
            // When the recorder stops, the file is registered in the media store with its path,
            // title, type, time and reported duration. The state then returns to IDLE and the
            // thumbnail refreshes on the UI thread.
            previewController.stopRecording(duration -> {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
                values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.DURATION, duration);
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                setRecordState(RecordState.IDLE);
                runOnUiThread(this::refreshGalleryThumbnail);
            });
        }
    }

    public final void startRecording(File overlayFile) {
        // The recording uses the orientation at start. A failed start drops the state back to
        // IDLE.
        previewController.startRecording(videoFile, overlayFile, orientationListener.getOrientation().getValue(),
                started -> setRecordState(started ? RecordState.RECORDING : RecordState.IDLE));
    }

    public final void setRecordState(RecordState state) {
        // The field and both bars always change together, so the buttons match what
        // toggleRecording will do next.
        recordState = state;
        topBarViewModel.setRecordState(state);
        bottomBarViewModel.setRecordState(state);
    }

    public final void refreshGalleryThumbnail() {
        ImageView galleryButton = bottomBarFragment.getGalleryButton();
        // Posted to the button's queue, then loaded on the shared thread pool, so the thumbnail
        // lookup does not block the UI thread.
        galleryButton.post(() -> new LastCapturedImageAsync(this, galleryButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission changes made while away, for example in system settings, are reported and the
        // location alert is re-checked on every return.
        PermissionChangeReporter.onResume(userEventReporter, new AndroidPermissionChecker(this), Screen.CAMERA);
        locationStatus.onActivityResume();
        orientationListener.enable();
        connectionSpeedTask.test();
        // The preview restarts with the config it held before the pause, so flash, HDR, facing and
        // zoom settings carry over.
        previewController.start(currentMode(), previewController.getPreviewConfig(), this::onPreviewReady);
        refreshGalleryThumbnail();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationListener.disable();
        // Only a recording already in the RECORDING state is stopped, so the file gets registered
        // before the preview stops.
        if (recordState == RecordState.RECORDING) {
            toggleRecording();
        }
        previewController.stop(success -> Timber.d("Preview stopped: %s", success));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission answer may change the location alert, so location status is re-checked for
        // any request code.
        locationStatus.onActivityResume();
        // The camera opens only with its permission, so a grant restarts the preview.
        if (requestCode == PermissionHelper.REQUEST_CAMERA) {
            List<String> granted = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                }
            }
            if (granted.contains(PermissionHelper.CAMERA)) {
                // start runs in stop's callback, so the camera is fully released before it is
                // opened again with the newly granted permission.
                previewController.stop(stopped -> previewController.start(currentMode(), previewController.getPreviewConfig(), this::onPreviewReady));
            }
        }
    }
}
