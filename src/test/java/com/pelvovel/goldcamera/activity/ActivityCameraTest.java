/*
 * Drives the real ActivityCamera under Robolectric, with the DeviceCaptureSession and DeviceImage
 * shadows, a FakeMediaStore in a temporary folder and the stub API server on its default port.
 * open() registers a back and a front camera, starts the screen through StartApp.openCameraScreen,
 * gives the preview surface its size and signals the session ready. After that, tests press
 * buttons and play the device's part by posting onReady, capture-started and capture-completed
 * callbacks to the camera handler through sessionReady, captureStarted and result. idle() pumps
 * the camera, processing and main loopers in turn so that work passed between them settles. Some
 * tests build FramePagerAdapter or CheckinMenuAdapter on their own to check how a reused view
 * holder treats a render or icon load that arrives late.
 */
package com.pelvovel.goldcamera.activity;

import static com.pelvovel.cameraplus.sdk.checkin.NearbyFramesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.goldcamera.StartApp;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.camera.preview.DeviceCaptureSession;
import com.pelvovel.goldcamera.camera.preview.DeviceImage;
import com.pelvovel.goldcamera.camera.preview.VideoPreviewState;
import com.pelvovel.goldcamera.cameratopbar.FlashController;
import com.pelvovel.goldcamera.cameratopbar.TopBarFragment;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuAdapter;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerAdapter;
import com.pelvovel.goldcamera.framepager.FramePagerFragment;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.testutil.FakeMediaStore;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.camera.capture.CameraSessionHolder;
import stubserver.StubServer;

/**
 * The camera screen as the manifest starts it, with the stub server up, on a phone with a back
 * camera that has a flash and a front camera that has none: the device's side (session, results,
 * images) is answered by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCaptureSession.class, DeviceImage.class}, qualifiers = "w360dp-h740dp-xhdpi")
public class ActivityCameraTest {
    // Gives each test a fresh directory, deleted afterwards, for the fake media store and any
    // sticker files.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public StubServer server;
    public ActivityCamera activity;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so postCount and the payload lists hold only this test's uploads.
        server = StubServer.start(StubServer.DEFAULT_PORT);
        // The fake media store lives under the temporary folder, so gallery queries see only what
        // this test saved.
        FakeMediaStore.install(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shutterTapSavesThePhotoWithItsFrameToTheGalleryAndPostsItAsACameraPhoto() throws Exception {
        open();
        // The frame id of the first IMAGE page, matched later against the uploaded post's
        // frame_id.
        int frameId = showFramePage().getFrame().getFrameInfo().getId();

        // A 4:3 sensor picture as the device's JPEG.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // 1440x1080 pixels compressed at JPEG quality 90; DeviceImage hands these bytes out as the
        // device's captured picture.
        Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        DeviceImage.jpeg = jpeg.toByteArray();

        activity.bottomBarFragment.cameraButton.performClick();
        idle();
        // A result with auto-exposure converged and autofocus focused-locked, fed wherever the
        // capture sequence waits for a settled camera.
        TotalCaptureResult settled = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .build();
        // Each captureStarted answers the latest capture the session received, and each result
        // goes to the repeating callback; the pattern follows the requests that the shutter tap
        // queues.
        captureStarted();
        result(settled);
        result(settled);
        captureStarted();
        result(settled);
        sessionReady();
        // Posting a canvas to the image reader's surface makes one image available on it, as the
        // device would after the capture.
        holder().imageReader.getSurface().unlockCanvasAndPost(holder().imageReader.getSurface().lockCanvas(null));

        // Saving runs on background threads, so the query is retried inside await, with the
        // loopers idled each time, until a row exists; await returns the lambda's first non-null
        // value.
        Cursor photos = await(() -> {
            idle();
            Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT}, null, null, null);
            return cursor != null && cursor.getCount() > 0 ? cursor : null;
        });
        assertEquals(1, photos.getCount());
        photos.moveToFirst();
        // The frame goes on at its own size (the camera's picture comes 1080x1440).
        assertEquals(720, photos.getInt(0));
        assertEquals(960, photos.getInt(1));

        // The upload is asynchronous too; the lambda returns null until the server has one post.
        await(() -> server.postCount() == 1 ? true : null);
        // "camera" is the source value for a photo taken with the shutter.
        assertEquals("camera", server.posts().get(0).get("source").getAsString());
        assertEquals(frameId, server.posts().get(0).get("frame_id").getAsInt());
    }

    @Test
    public void videoButtonShowsAndTheShutterThenRecordsAnMp4IntoTheGallery() throws Exception {
        open();
        // The EMPTY page carries no frame; the video mode button must show on it.
        showPage(FramePage.FrameType.EMPTY);
        assertTrue(activity.bottomBarFragment.videoModeButton.isShown());

        File video = record();
        assertTrue(video.length() > 0);
        Cursor videos = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        assertEquals(1, videos.getCount());
        videos.moveToFirst();
        // The gallery row's DATA column holds the recording file's absolute path.
        assertEquals(video.getAbsolutePath(), videos.getString(0));
        // The camera's grey frames come through untouched.
        assertEquals(0, pixelsOffGrey(video));
    }

    @Test
    public void withAFrameChosenTheRecordingCarriesItAtTheVideoConfigsBitrate() throws Exception {
        open();
        showFramePage();

        File video = record();
        // More than 1000 pixels off the grey means the frame was drawn over the camera's pictures.
        assertTrue(pixelsOffGrey(video) > 1000);
        // The recorder's bitrate comes from the app config's video settings.
        assertEquals(activity.platform.getAppConfig().getVideoConfig().getBitrate(),
                activity.previewController.getPreviewConfig().getBitrate());
    }

    @Test
    public void flipToTheFrontCameraHidesTheFlashButton() throws Exception {
        open();
        View flash = topBar().flashButton;
        // Camera "0" is the back camera, registered with a flash, so the button shows at start.
        assertEquals(View.VISIBLE, flash.getVisibility());

        activity.bottomBarFragment.toggleButton.performClick();
        // Two ready signals let the switch to the other camera finish setting up its session
        // before the checks.
        sessionReady();
        sessionReady();

        assertEquals("1", holder().cameraController.getDevice().getId());
        // Camera "1" was registered with no flash; INVISIBLE, unlike GONE, keeps the button's
        // space in the bar.
        assertEquals(View.INVISIBLE, flash.getVisibility());
    }

    @Test
    public void afterAVideoThePhotoFlashFollowsTheIcon() throws Exception {
        open();
        activity.bottomBarFragment.videoModeButton.performClick();
        sessionReady();
        sessionReady();
        // The preview is in its video state only once the mode switch has gone through both
        // readies.
        assertTrue(activity.previewController.currentState instanceof VideoPreviewState);

        activity.bottomBarFragment.cameraModeButton.performClick();
        sessionReady();
        sessionReady();

        // AUTO is the icon's starting state; the icon, the preview config and the device request
        // must all agree after returning from video.
        assertEquals(FlashController.State.AUTO, topBar().flashController.getCurrentState());
        assertEquals(FlashState.AUTO, activity.previewController.getPreviewConfig().getFlashState());
        // The repeating request last handed to the shadow session must use auto-flash exposure,
        // matching FlashState.AUTO.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH,
                (int) DeviceCaptureSession.repeatingRequest.get(CaptureRequest.CONTROL_AE_MODE));
    }

    /** AR locks the flash to OFF and video then makes it unavailable: back in photo mode the user's AUTO returns. */
    @Test
    public void theFlashChoiceSurvivesARThenVideo() throws Exception {
        open();
        assertEquals(FlashController.State.AUTO, topBar().flashController.getCurrentState());

        // The three calls walk the bar through the AR, video and photo states named in the
        // Javadoc; the first forces the flash to OFF.
        topBar().updateModeButtons(true, true);
        assertEquals(FlashController.State.OFF, topBar().flashController.getCurrentState());
        topBar().updateModeButtons(false, false);
        topBar().updateModeButtons(true, false);

        assertEquals(FlashController.State.AUTO, topBar().flashController.getCurrentState());
    }

    @Test
    public void theSettingsButtonSlidesInThePrivacyPolicy() throws Exception {
        open();

        topBar().settingsButton.performClick();

        assertEquals(ActivityPrivacyPolicy.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The privacy screen enters with slide_in_right, and the camera screen leaves with no
        // animation (0).
        assertEquals(R.anim.slide_in_right, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(0, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void aTapOnTheBarsLeavesTheFocusAndATapOnThePreviewFocusesTheSensorPointUnderIt() throws Exception {
        open();
        // Taps on each bar button must not reach the preview's focus handling: no metering
        // rectangle is set and no focus mark is drawn.
        for (View button : new View[]{topBar().flashButton, activity.bottomBarFragment.videoModeButton,
                activity.bottomBarFragment.cameraModeButton, activity.bottomBarFragment.cameraButton}) {
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            // The button's centre in screen coordinates, because the tap is dispatched through the
            // whole window.
            tap(at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
            // Some of these buttons change the mode or start a capture; the ready signal lets that
            // finish before the checks.
            sessionReady();
            assertNull(activity.previewController.getPreviewConfig().getMeteringRectangle());
            assertFalse(activity.drawingView.haveFocusTouch);
        }

        // The sensor's long side (1440) runs down the portrait preview.
        int[] preview = new int[2];
        activity.surfaceView.getLocationOnScreen(preview);
        // A point 10 px below the preview's top: with the back sensor at 90°, the sensor's x axis
        // runs down the screen, so a point this near the top gives a rectangle starting at sensor
        // x 0.
        tap(preview[0] + activity.surfaceView.getWidth() / 2, preview[1] + 10);
        MeteringRectangle top = activity.previewController.getPreviewConfig().getMeteringRectangle();
        assertEquals(0, top.getX());
        assertTrue(activity.drawingView.haveFocusTouch);
        // A point near the bottom maps to the far end, so the rectangle reaches the active array's
        // 1440 width.
        tap(preview[0] + activity.surfaceView.getWidth() / 2, preview[1] + activity.surfaceView.getHeight() - 10);
        MeteringRectangle bottom = activity.previewController.getPreviewConfig().getMeteringRectangle();
        assertEquals(1440, bottom.getX() + bottom.getWidth());
    }

    /**
     * Drawn natively; the device's pictures that start a recording need the legacy ImageReader, so
     * the recording's start comes in as the screen's start callback hands it on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theVideoShutterShowsRecordAtRestAndStopWhileRecording() throws Exception {
        open();
        activity.bottomBarFragment.videoModeButton.performClick();
        sessionReady();
        sessionReady();
        // In video mode at rest, the shutter must show the red record circle.
        assertTrue(shutterShowsTheRecordCircle());

        // STARTING, then RECORDING, each followed by idle, in the order the screen's start
        // callback sets them.
        activity.setRecordState(RecordState.STARTING);
        idle();
        activity.setRecordState(RecordState.RECORDING);
        idle();
        // A software drawing starts the animation, as the screen's next frame would.
        shutterShowsTheRecordCircle();
        // 400 ms of main-looper time lets the animation to the stop state run, so the sampled
        // point is no longer red.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(shutterShowsTheRecordCircle());
    }

    @Test
    public void aNewStickerPageOfTheFrameWhileItsRenderIsPendingTakesThatRender() {
        List<FramePagerAdapter.RenderTask> requests = new ArrayList<>();
        // Every RenderTask the adapter asks for is collected, so the test can complete one by
        // hand; the other two constructor arguments are null.
        FramePagerAdapter adapter = new FramePagerAdapter(requests::add, null, null);
        adapter.forceUpdatePages(new ArrayList<>(List.of(stickerPage(7))));
        FramePagerAdapter.FrameViewHolder holder = (FramePagerAdapter.FrameViewHolder)
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 2);
        // Binding the sticker page queues a render request.
        adapter.onBindViewHolder(holder, 0);

        // The frame's pages are loaded again before its render is in.
        adapter.forceUpdatePages(new ArrayList<>(List.of(stickerPage(7))));
        // Binding the new page object for frame 7 queues another request while the first is still
        // open.
        adapter.onBindViewHolder(holder, 0);
        StickerRenderInfo rendered = new StickerRenderInfo(10, 20);
        // Completing the latest request must reach the holder even though its page object was
        // replaced by one for the same frame.
        requests.get(requests.size() - 1).setRenderedPath(null, null, rendered);

        // assertSame requires the exact render info object, not an equal copy.
        assertSame(rendered, holder.stickerInfo);
    }

    @Test
    public void aStickerRenderedForAHolderSinceBoundToAnImagePageIsNotShown() throws Exception {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Hosting the parent in a real activity window attaches the holder's views, as they would
        // be in the pager.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        List<FramePagerAdapter.RenderTask> requests = new ArrayList<>();
        FramePagerAdapter adapter = new FramePagerAdapter(requests::add, null, null);
        FramePage image = new FramePage(new com.pelvovel.cameraplus.sdk.frame.Frame(new FrameInfo()), FramePage.FrameType.IMAGE);
        adapter.forceUpdatePages(new ArrayList<>(List.of(stickerPage(7), image)));
        FramePagerAdapter.FrameViewHolder holder = (FramePagerAdapter.FrameViewHolder) adapter.onCreateViewHolder(parent, 2);
        parent.addView(holder.itemView);
        adapter.onBindViewHolder(holder, 0);

        // The sticker comes in, and before its entity is made the holder shows the image page.
        File sticker = folder.newFile("sticker.png");
        // An 8x8 PNG serves as the rendered sticker file.
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        requests.get(0).setRenderedPath(null, sticker.getPath(), new StickerRenderInfo(10, 20));
        adapter.onBindViewHolder(holder, 1);
        // The main looper runs the work the render posted only here, after the holder was rebound
        // to the image page, which is the order under test.
        ShadowLooper.idleMainLooper();

        // No entity on the motion view means the late sticker was dropped, not shown over the
        // image page.
        assertNull(holder.motionView.entity);
    }

    @Test
    public void turningThePhoneKeepsThePagersMenusAndItsScrollLock() throws Exception {
        open();
        // The pager fragment owns the adapter and layout manager whose state must survive the
        // turns.
        FramePagerFragment pager = (FramePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_framepager);
        showPage(FramePage.FrameType.MENU);
        idle();
        // Counts the menus made from here on; each one observes the check-in menu's data.
        int[] menusMade = {0};
        // Wraps the adapter's listener so each menu creation is counted but still made by the
        // original listener.
        FramePagerAdapter.CheckinMenuListener makeMenu = pager.adapter.checkinMenuListener;
        pager.adapter.checkinMenuListener = (menuView, blockingView) -> {
            menusMade[0]++;
            return makeMenu.getCheckinMenuController(menuView, blockingView);
        };
        // Movement disabled is the scroll lock that must survive the turns.
        activity.framePagerViewModel.setMovementEnabled(false);
        idle();

        // Four turns that end back in portrait, each followed by idle so the layout changes are
        // applied.
        for (ScreenOrientation turned : new ScreenOrientation[]{ScreenOrientation.LANDSCAPE, ScreenOrientation.PORTRAIT,
                ScreenOrientation.REVERSE_LANDSCAPE, ScreenOrientation.PORTRAIT}) {
            activity.setOrientation(turned);
            idle();
        }

        // No menus made: the turns kept the existing menu instead of rebuilding it and observing
        // the data again.
        assertEquals(0, menusMade[0]);
        // The layout manager must still refuse scrolling after the turns.
        assertFalse(pager.layoutManager.isScrollable());
    }

    @Test
    public void aMenuRowReusedForAPartnerVenueWhileTheLastIconLoadsKeepsThePartnerIcon() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CheckinMenuAdapter adapter = new CheckinMenuAdapter(screen);
        PointOfInterest park = new PointOfInterest();
        // Only the first cell has an icon URL, served by the stub server; the second cell's point
        // of interest has none.
        park.setIconUrl("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/icons/park.png");
        adapter.update(List.of(new CheckinMenuCell(park), new CheckinMenuCell(new PointOfInterest())));
        ListView list = new ListView(screen);

        // Making the row for the park starts loading its icon.
        View row = adapter.getView(0, null, list);
        // Passing that row as convertView for position 1 reuses it for the second cell, whose icon
        // is set during getView.
        ImageView icon = adapter.getView(1, row, list).findViewById(R.id.iconImageView);
        Drawable partnerIcon = icon.getDrawable();
        assertNotNull(partnerIcon);
        // The park's icon has had time to come.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 20 ms, about a second of real time with the main looper idled, give
            // the park icon's request time to complete and post.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // The park icon arriving late must not replace the reused row's drawable.
        assertSame(partnerIcon, icon.getDrawable());
    }

    /** A sticker page of frame id, 1080x1440. */
    public static StickerFramePage stickerPage(int id) {
        FrameInfo info = new FrameInfo();
        info.setId(id);
        info.setContentType(FrameInfo.ContentType.STICKER);
        FrameProperties properties = new FrameProperties();
        properties.setWidth(1080);
        properties.setHeight(1440);
        // The Frame gets the info, the 1080x1440 properties and an empty map, with its other three
        // arguments null; every page built here has the same StickerRenderInfo(10, 20).
        return new StickerFramePage(new com.pelvovel.cameraplus.sdk.frame.Frame(info, properties, new HashMap<>(), null, null, null),
                new StickerRenderInfo(10, 20));
    }

    public final void tap(float x, float y) {
        // DOWN then UP at the same point with zero times and meta state forms a tap, dispatched
        // through the activity so it passes the whole view tree, bars included.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Whether the shutter shows the red record circle (a point inside it but outside the stop square is red). */
    public final boolean shutterShowsTheRecordCircle() {
        Bitmap shutter = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        ImageView button = activity.bottomBarFragment.cameraButton;
        // Drawing the drawable alone at 72x72 checks its current state without depending on the
        // view's layout.
        button.getDrawable().setBounds(0, 0, 72, 72);
        button.getDrawable().draw(new Canvas(shutter));
        // (16, 36) lies midway down near the left edge, inside the circle but outside the stop
        // square; the pixel must equal the circle's exact ARGB value.
        return shutter.getPixel(16, 36) == 0xFFE53935;
    }

    /** Opens the screen as StartApp does, then the device fixes the preview's surface and readies the session. */
    public final void open() throws Exception {
        // Clears what the shadow session recorded in an earlier test.
        DeviceCaptureSession.reset();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Back camera "0" has its sensor at 90° with a flash; front camera "1" has 270° and no
        // flash.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, true));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, false));
        // Grants the permissions, sets up the activity and waits until its frame pages are
        // processed.
        activity = StartApp.openCameraScreen().get();
        idle();
        // The window gives the surface the size the preview fixed.
        Size best = holder().cameraConfig.getBestSize();
        ((ShadowSurfaceView.FakeSurfaceHolder) activity.surfaceView.getHolder())
                .emitSurfaceChanged(PixelFormat.RGBA_8888, best.getWidth(), best.getHeight());
        // Once the surface has its size, the ready signal lets the session start its repeating
        // request.
        sessionReady();
    }

    public static CameraCharacteristics camera(int facing, int sensorOrientation, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // One 640x480 mode: with 1440x1080 the recorder's scaler (FFmpeg swscale) crashed this
        // host's JVM on the 1080-wide portrait pictures.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        map.addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480));
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // A single fixed 30 fps range.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(30, 30)});
        // A 1440x1080 active array, the coordinate space that metering rectangles use and that the
        // tap test checks against.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1440, 1080));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // Allows one autofocus and one auto-exposure metering region.
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        return characteristics;
    }

    public final TopBarFragment topBar() {
        return (TopBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_camera_topbar);
    }

    /** Swipes to the first page of the type; that page. */
    public final FramePage showPage(FramePage.FrameType type) {
        // Pages are searched in order; only the first one of the type is shown.
        List<FramePage> pages = activity.framePagerViewModel.getPages().getValue();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getFrameType() == type) {
                activity.framePagerViewModel.setCurrentIndex(i);
                FramePage page = pages.get(i);
                // Waits until the view model reports that exact page object as current, because
                // the index change is applied asynchronously.
                return await(() -> activity.framePagerViewModel.getCurrentPage().getValue() == page ? page : null);
            }
        }
        // A missing page type fails the test instead of returning null.
        throw new AssertionError("no " + type + " page");
    }

    public final FramePage showFramePage() {
        return showPage(FramePage.FrameType.IMAGE);
    }

    /** Video button, shutter, a second of camera frames and sound, shutter: the recording. */
    public final File record() throws Exception {
        activity.bottomBarFragment.videoModeButton.performClick();
        sessionReady();
        // Two ready signals let the switch to video mode finish its session setup.
        sessionReady();
        // The microphone hands over samples in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size/44100 seconds per read, for example 100 ms for 4410 samples, so
                    // audio arrives at 44.1 kHz in real time instead of as fast as the recorder
                    // reads.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return size;
            }
        });
        activity.bottomBarFragment.cameraButton.performClick();
        // Frames are fed only once the record task and its recorder exist; earlier frames would
        // have nowhere to go.
        await(() -> {
            idle();
            VideoPreviewState state = (VideoPreviewState) activity.previewController.currentState;
            return state.recordTask != null && state.recordTask.recorder != null ? true : null;
        });
        // Thirty frames about 30 ms apart, plus idle time, make roughly a second of video.
        for (int i = 0; i < 30; i++) {
            // Each lock and post on the second reader's surface gives one camera frame to the
            // recording path.
            holder().secondImageReader.getSurface().unlockCanvasAndPost(holder().secondImageReader.getSurface().lockCanvas(null));
            idle();
            Thread.sleep(30);
        }
        assertEquals(RecordState.RECORDING, activity.recordState);
        activity.bottomBarFragment.cameraButton.performClick();
        // Stopping finishes asynchronously; videoFile is read only after the screen is back to
        // IDLE.
        await(() -> {
            idle();
            return activity.recordState == RecordState.IDLE ? true : null;
        });
        return activity.videoFile;
    }

    /** Pixels of the recording's last picture whose brightness is off the camera's grey. */
    public static int pixelsOffGrey(File video) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        // Decoding to GRAY8 gives one brightness byte per pixel in image[0].
        grabber.setPixelFormat(avutil.AV_PIX_FMT_GRAY8);
        grabber.start();
        try {
            Frame last = null;
            for (Frame frame; (frame = grabber.grabImage()) != null; ) {
                // The frame is cloned because the grabber may reuse its Frame buffers on the next
                // grab.
                last = frame.clone();
            }
            assertNotNull(last);
            ByteBuffer luma = (ByteBuffer) last.image[0];
            int count = 0;
            for (int y = 0; y < last.imageHeight; y++) {
                for (int x = 0; x < last.imageWidth; x++) {
                    // Indexes by imageStride because rows may be padded; & 0xff turns the signed
                    // byte into 0–255. A pixel counts when it is more than 24 from 0x80: 160 is 32
                    // away and counts, 110 is 18 away and does not.
                    if (Math.abs((luma.get(y * last.imageStride + x) & 0xff) - 0x80) > 24) count++;
                }
            }
            return count;
        } finally {
            // Stopped in finally so the decoder is released even when the assertion fails.
            grabber.stop();
        }
    }

    public final CameraSessionHolder holder() {
        // The preview controller's session context holds the handlers, image readers and session
        // controller that the tests drive.
        return activity.previewController.previewContext;
    }

    /** Runs what is due on the main, camera and processing threads. */
    public final void idle() {
        // Repeated so that work one looper posts to another is run in a later round.
        for (int i = 0; i < 5; i++) {
            // The handlers are null before a camera opens, so they are skipped until then.
            for (Handler handler : new Handler[]{holder().cameraHandler, holder().processingHandler}) {
                try {
                    if (handler != null) shadowOf(handler.getLooper()).idle();
                } catch (IllegalStateException quit) {
                    // Quit while we waited: the camera is being switched.
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The session has no requests in flight: the device calls its onReady (once the camera has one). */
    public final void sessionReady() {
        idle();
        // Up to 100 tries, until the camera handler and the session both exist.
        for (int i = 0; i < 100 && (holder().cameraHandler == null || holder().sessionController.getSession() == null); i++) {
            Thread.yield();
            idle();
        }
        CameraCaptureSession session = holder().sessionController.getSession();
        // Posted to the camera handler so onReady runs on the camera thread, as the device's
        // callback would; the session is read before posting.
        holder().cameraHandler.post(() -> holder().sessionController.onReady(session));
        idle();
    }

    public final void result(TotalCaptureResult result) {
        // Delivers the result to the callback registered with the last repeating request, on the
        // camera thread.
        holder().cameraHandler.post(() -> DeviceCaptureSession.repeatingCallback.onCaptureCompleted(
                holder().sessionController.getSession(), DeviceCaptureSession.repeatingRequest, result));
        idle();
    }

    public final void captureStarted() {
        // Answers only the latest capture the session received; its index also serves as the frame
        // number, with timestamp 0.
        int last = DeviceCaptureSession.captures.size() - 1;
        holder().cameraHandler.post(() -> DeviceCaptureSession.captureCallbacks.get(last).onCaptureStarted(
                holder().sessionController.getSession(), DeviceCaptureSession.captures.get(last), 0L, last));
        idle();
    }
}
