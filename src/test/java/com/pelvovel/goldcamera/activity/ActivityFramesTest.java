/*
 * Runs ActivityFrames and ActivityGalleryPreview under Robolectric with native graphics, against a
 * stub server and a fake media store rooted in a temporary folder. Each test seeds one photo
 * through addTimesSquarePhoto, which writes its place and time both into the JPEG's EXIF and into
 * a media store row. openFrames then fills the ImageAlbumsUtils singleton's list and current photo
 * before it builds the activity, so that state has to be in place first. Tests poll with
 * GalleryTest.waitFor, which advances the main looper between checks. Outcomes are read from three
 * places: the number of rows in the store, the toast text, and the posts and refreshes the stub
 * server counted.
 */
package com.pelvovel.goldcamera.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelResult;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.StartApp;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.testutil.FakeMediaStore;
import com.pelvovel.goldcamera.util.FileUtils;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

import static com.pelvovel.goldcamera.activity.GalleryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Applying a venue's frame to a saved photo: a photo taken at Times Square in 2020 opens in
 * ActivityFrames with the venue picked in the preview, whose Places button time-travels to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityFramesTest {
    /**
     * A fresh folder for each test, so every test's store and Camera folder start empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own stub server on the
     * default port.
     */
    public StubServer server;
    /**
     * Installed over the temporary folder's root; inserts made through the content resolver land
     * here and can be counted per URI.
     */
    public FakeMediaStore store;

    @Before
    public void setUp() throws Exception {
        // Called first in setUp, ahead of the server, the store and any bitmap work in the tests.
        StartApp.loadNativeGraphicsClasses();
        server = StubServer.start(StubServer.DEFAULT_PORT);
        store = FakeMediaStore.install(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A photo taken at Times Square at the given time, as EXIF and as the media store write it. */
    public Uri addTimesSquarePhoto(String exifDate, long dateTaken) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so this helper can run
        // only once per test.
        File file = new File(folder.newFolder("Camera"), "times-square.jpg");
        // A 90×120 dark gray bitmap compressed at quality 90 gives a real JPEG file that
        // ExifInterface can then rewrite.
        Bitmap bitmap = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF date uses the "yyyy:MM:dd HH:mm:ss" layout, and saveAttributes writes the tags
        // back into the same file.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setLatLong(40.7580, -73.9855);
        exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
        exif.saveAttributes();

        // The media store row repeats the EXIF place and time, so code reading either source sees
        // the same photo. DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, hence the
        // division by 1000.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.LATITUDE, 40.7580);
        values.put(MediaStore.Images.Media.LONGITUDE, -73.9855);
        // The insert goes through the application's content resolver into the fake store; the
        // returned URI names the new row.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Opens the photo in ActivityFrames as the preview does: the album list loaded and the photo current. */
    public ActivityFrames openFrames(Uri photo, String poiKey) {
        // The timeline is read from the store, copied into the singleton's list, and its first
        // entry made current. photos.get(0) throws if the store holds nothing.
        List<ImageAlbumsUtils.GalleryPhoto> photos = ImageAlbumsUtils.getInstance().getGalleryTimelineImages();
        ImageAlbumsUtils.getInstance().getListImages().addAll(photos);
        ImageAlbumsUtils.getInstance().setCurrentPhoto(photos.get(0));

        // poiKey may be null, as in the time-travel test, which leaves the venue unpicked;
        // imageURL carries the URI as a string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFrames.class)
                .putExtra("imageURL", photo.toString())
                .putExtra("poiKey", poiKey)
                .putExtra("useTimeTravel", true);
        // setup() takes the activity through create, start, resume and visible before the test
        // touches it.
        return Robolectric.buildActivity(ActivityFrames.class, intent).setup().get();
    }

    /** The current page is there and is an image frame. */
    static boolean showsAnImageFrame(ActivityFrames frames) {
        // The current page's LiveData value is null until pages load, so both conditions must hold
        // before this returns true.
        FramePage page = frames.framePagerViewModel.getCurrentPage().getValue();
        return page != null && page.getFrameType() == FramePage.FrameType.IMAGE;
    }

    @Test
    public void framesOfTheVenueShowTheDateStampTogglesAndSaveWritesAFramedPhotoAndAPost() throws Exception {
        // The EXIF string and the millisecond value are passed separately, so the file and the
        // store row each get their own form of the time.
        Uri photo = addTimesSquarePhoto("2020:07:04 12:00:00", 1_593_864_000_000L);
        // The key is used as given and compared verbatim with the picked venue's key below.
        ActivityFrames frames = openFrames(photo, "Times Square4a1c0001");

        // The venue is picked and its frames become pages, the first frame shown.
        waitFor(() -> frames.framePagerViewModel.getPoi().getValue() != null
                && showsAnImageFrame(frames));
        // Reached only once waitFor has seen a non-null venue, so getValue() cannot be null here.
        assertEquals("Times Square4a1c0001", frames.framePagerViewModel.getPoi().getValue().getKey());

        // The photo has a date, so the stamp can be switched on and off.
        assertTrue(frames.dateStampButton.isEnabled());
        // The test does not fix the stamp's starting visibility. So the click is checked as a
        // flip: VISIBLE must become GONE, and anything else must become VISIBLE.
        int stampShown = frames.dateStampView.getVisibility();
        frames.dateStampButton.performClick();
        assertEquals(stampShown == View.VISIBLE ? View.GONE : View.VISIBLE, frames.dateStampView.getVisibility());

        // Read before Save, because the server post checked at the end must carry this frame's id.
        int savedFrameId = frames.framePagerViewModel.getCurrentPage().getValue().getFrame().getFrameInfo().getId();
        // Counting before and after proves that Save added exactly one image row.
        int before = store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        frames.saveButton.performClick();
        // The activity finishing marks the end of a successful save; waitFor fails after its 200
        // rounds.
        waitFor(frames::isFinishing);

        assertEquals(before + 1, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // The saved photo is expected at the front of the singleton's list. Its file path,
        // resolved through FileUtils, is reopened to check that a user comment was written into
        // its EXIF.
        Uri saved = Uri.parse(ImageAlbumsUtils.getInstance().getListImages().get(0).getUri());
        ExifInterface savedExif = new ExifInterface(FileUtils.getRealPathFromUri(saved, frames));
        assertNotNull(savedExif.getAttribute(ExifInterface.TAG_USER_COMMENT));

        // Awaited on its own, since the post may reach the server after the activity has already
        // finished.
        waitFor(() -> server.postCount() == 1);
        // The post names the frame the photo got.
        assertEquals(savedFrameId, server.posts().get(0).get("frame_id").getAsInt());
    }

    @Test
    public void saveWithTheStampWhoseFontIsStillToComeDrawsTheViewOnTheMainThreadAndSaves() throws Exception {
        Uri photo = addTimesSquarePhoto("2020:07:04 12:00:00", 1_593_864_000_000L);
        ActivityFrames frames = openFrames(photo, "Times Square4a1c0001");
        // Waits for a BitmapDrawable as well as a frame, because the cast just below depends on
        // it.
        waitFor(() -> frames.imageView.getDrawable() instanceof BitmapDrawable
                && showsAnImageFrame(frames));
        // The photo as the screen shows it, noting the threads it is drawn on.
        List<Thread> drawnOn = new ArrayList<>();
        // Swaps in a drawable over the same bitmap that records the thread of every draw. The loop
        // at the end then requires each draw during Save to run on the main looper's thread.
        frames.imageView.setImageDrawable(new BitmapDrawable(frames.getResources(),
                ((BitmapDrawable) frames.imageView.getDrawable()).getBitmap()) {
            @Override
            public void draw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
                super.draw(canvas);
            }
        });
        // The stamp's picture and its font are not on disk yet: the font comes from the server.
        File cameraplus = new File(frames.getFilesDir(), "cameraplus");
        // listFiles returns null for a missing folder, so this loop needs text-render to exist
        // once the screen has opened; each delete must succeed.
        for (File stamp : new File(cameraplus, "text-render").listFiles()) {
            assertTrue(stamp.delete());
        }
        // The font's delete result is not checked, so the file may or may not have been there.
        new File(cameraplus, "font/Arial.ttf").delete();
        // Clicks only when the stamp is off, so the stamp is on whatever state the screen opened
        // in.
        if (!frames.dateStampEnabled) {
            frames.dateStampButton.performClick();
        }

        int before = store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        frames.saveButton.performClick();
        waitFor(frames::isFinishing);
        assertEquals(before + 1, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // Guards the loop below: with no draws recorded, it would pass without checking anything.
        assertFalse(drawnOn.isEmpty());
        for (Thread thread : drawnOn) {
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void aSaveWhoseFrameCannotBeLoadedSaysSoAndLeavesTheScreenOpen() throws Exception {
        Uri photo = addTimesSquarePhoto("2020:07:04 12:00:00", 1_593_864_000_000L);
        ActivityFrames frames = openFrames(photo, "Times Square4a1c0001");
        waitFor(() -> showsAnImageFrame(frames));
        // The frame's files are gone from the device when Save is tapped (the log stays).
        for (File files : new File(frames.getFilesDir(), "cameraplus").listFiles()) {
            // Removes everything under the cameraplus folder except the entry named "logs", each
            // entry recursively.
            if (!files.getName().equals("logs")) {
                deleteTree(files);
            }
        }

        int before = store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        frames.saveButton.performClick();
        // The failure is seen only through the toast, polled by its exact text; the screen staying
        // open and the unchanged row count are checked after it.
        waitFor(() -> "Photo could not be saved".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(frames.isFinishing());
        assertEquals(before, store.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void aSaveThatTheGalleryCannotStoreIsNotReportedAsSaved() throws Exception {
        Uri photo = addTimesSquarePhoto("2020:07:04 12:00:00", 1_593_864_000_000L);
        ActivityFrames frames = openFrames(photo, "Times Square4a1c0001");
        waitFor(() -> showsAnImageFrame(frames));
        // The gallery's camera folder cannot be written.
        File dcim = new File(folder.getRoot(), "DCIM");
        // A plain file named Camera sits where the gallery expects a folder, so nothing can be
        // written into it; mkdirs and createNewFile must both succeed.
        assertTrue(dcim.mkdirs() && new File(dcim, "Camera").createNewFile());

        frames.saveButton.performClick();
        // Unlike the unloadable-frame case, the screen still finishes here, and the latest toast
        // reports the failure.
        waitFor(frames::isFinishing);
        assertEquals("Photo could not be saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Deletes children before the folder itself, since File.delete cannot remove a non-empty
     * folder. listFiles gives null for a plain file, which ends the recursion; delete results are
     * ignored.
     */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void timeTravelBeforeTheRecordsBeginComesBackWithTheCurrentCheckinsDate() throws Exception {
        // The current check-in is in when the screen opens.
        CheckinRequest current = GoldCamera.getInstance().getPlatform().getCheckinController().updateCheckin(new GeoLocation());
        // The current check-in has to exist before the screen opens, because its date is what the
        // result is compared with.
        waitFor(() -> current.getCheckin().getValue() != null);
        // The earlier photo has no venue key. Opening it with useTimeTravel still starts a
        // time-travel request on the screen's check-in controller.
        ActivityFrames frames = openFrames(addTimesSquarePhoto("2018:07:04 12:00:00", 1_530_705_600_000L), null);

        waitFor(() -> frames.checkinController.timeTravelRequest.getResult().getValue() != null);
        TimeTravelResult result = frames.checkinController.timeTravelRequest.getResult().getValue();
        // The result's error text is the failure message, so a failed time travel explains itself.
        assertTrue(result.getError(), result.isSuccess());
        assertEquals(current.getCheckin().getValue().getDate(), result.getCheckin().getDate());
    }

    @Test
    public void placesAfterTheSessionExpiredInThePreviewRefreshesItAndTimeTravels() throws Exception {
        // The returned URI goes unused; the preview finds the photo by reading the store itself.
        addTimesSquarePhoto("2020:07:04 12:00:00", 1_593_864_000_000L);
        // The controller is kept so the screen's lifecycle can be driven by hand below.
        ActivityController<ActivityGalleryPreview> screen = Robolectric.buildActivity(ActivityGalleryPreview.class).setup();
        ActivityGalleryPreview preview = screen.get();
        waitFor(() -> preview.checkinController.checkinRequest.getCheckin().getValue() != null);
        // Home and back: the last use is recorded; then the clock moves on 32 minutes, the check-in
        // made on the return being 12 minutes old.
        screen.pause().stop().restart().start().resume();
        UserRepository users = GoldCamera.getInstance().getUserRepository();
        // The clock is moved by pushing stored times back instead: 32 × 60 × 1000 = 1,920,000 ms
        // off the last-used time.
        users.updateLastUsedAt(new Date(users.getUser().getLastUsedAt().getTime() - 32 * 60 * 1000L));
        CheckinController checkins = GoldCamera.getInstance().getPlatform().getCheckinController();
        // Likewise 12 × 60 × 1000 = 720,000 ms off the kept request's time, so the request looks
        // 12 minutes old.
        checkins.unlocatedRequest.requestTime -= 12 * 60 * 1000L;

        // Clicking the gallery fragment's filter button starts the time travel whose result is
        // awaited next.
        preview.galleryFragment.getFilterButton().performClick();
        waitFor(() -> preview.checkinController.timeTravelRequest.getResult().getValue() != null);
        // Exactly one session refresh reached the stub server before the time travel finished.
        assertEquals(1, server.refreshCount());
        TimeTravelResult result = preview.checkinController.timeTravelRequest.getResult().getValue();
        assertTrue(result.getError(), result.isSuccess());
        List<String> venues = new ArrayList<>();
        for (PointOfInterest poi : result.getCheckin().getPois()) venues.add(poi.getName());
        assertTrue(venues.toString(), venues.contains("Times Square"));

        // With the session valid, a check-in in the same place reuses the kept request.
        CheckinRequest kept = checkins.unlocatedRequest;
        // assertSame requires the very same request object back, not an equal new one.
        assertSame(kept, checkins.updateCheckin(new GeoLocation()));
    }
}
