/*
 * Runs the app's check-in path end to end against a local stub server under Robolectric with
 * native graphics. setUp starts the server, grants fine location and subscribes to the app's
 * location data so that each fix triggers updateCheckin, whose check-in then fills a
 * CheckinMenuViewModel. Tests push fixes through checkInAt, then read venue titles, load and
 * render frames, run time-travel requests, age the session or drive the frame page loader. Most
 * asynchronous results are read through await, which idles the main looper between reads and gives
 * up after 30 seconds.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.provider.Settings;

import androidx.lifecycle.LiveData;

import com.google.android.gms.location.LocationResult;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelController;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelRequest;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelResult;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.GoldCameraApplication;
import com.pelvovel.goldcamera.StartApp;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePageLoader;
import com.pelvovel.goldcamera.location.LocationLiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubserver.StubServer;

/**
 * The nearby check-in, frame and time-travel jobs against the stub server: a location fix handed in
 * where the fused provider delivers it, then the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyFramesTest {

    /**
     * Coordinates of the two places checked in at; the venue titles and the city the tests expect
     * follow from which pair is used.
     */
    static final double TIMES_SQUARE_LAT = 40.7580, TIMES_SQUARE_LNG = -73.9855;
    static final double EIFFEL_TOWER_LAT = 48.8584, EIFFEL_TOWER_LNG = 2.2945;

    /**
     * A new server for every test, stopped in tearDown; the registration and refresh counts
     * asserted below are this instance's.
     */
    StubServer server;
    Application app;
    CameraPlusPlatform platform;
    /**
     * The app's own location data; checkInAt reaches into its provider's callback to deliver
     * fixes.
     */
    LocationLiveData locationData;
    /**
     * A menu model of the test's own, filled only by the observer set up below.
     */
    CheckinMenuViewModel menu;

    @Before
    public void setUp() throws Exception {
        // Prepared before the app's code runs, as the render and bitmap checks below use native
        // graphics mode.
        StartApp.loadNativeGraphicsClasses();
        server = StubServer.start(8089);
        app = RuntimeEnvironment.getApplication();
        // The location permission and high-accuracy mode are in place before any fix is handed in.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The app's process start (GoldCameraApplication) built the platform and the location data.
        platform = GoldCamera.getInstance().getPlatform();
        locationData = GoldCamera.getInstance().getLocation();
        menu = new CheckinMenuViewModel();
        // The camera screen's join: each fix becomes a check-in whose result fills the menu.
        locationData.observeForever(location -> {
            GeoLocation geoLocation = new GeoLocation();
            geoLocation.setLocation(location);
            // A new observer is attached to each fix's check-in, and none is removed within the
            // test.
            platform.getCheckinController().updateCheckin(geoLocation).getCheckin()
                    .observeForever(checkin -> menu.updateCheckin(checkin, false));
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void locationFixListsTheVenuesNearItNearestFirst() {
        // checkInAt returns only once the menu holds a new non-empty list, so these titles come
        // from this fix's check-in.
        List<String> titles = checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);

        // Empire State's only frame is an AR frame, left out without the DeepAR licence.
        assertEquals(List.of("Times Square", "Central Park"), titles);
        assertEquals(1, server.registrationCount());
        // locatedRequest holds the latest located check-in; its city is the one the frame test
        // below expects in the frame's city text.
        assertEquals("New York", platform.getCheckinController().locatedRequest.getCheckin().getValue().getGeoLocation().getCity());
    }

    @Test
    public void secondPlaceListsOtherVenues() {
        // The second fix comes while a check-in for the first place is already held; the expected
        // list has no venue from the first place, so the menu's list is replaced, not extended.
        checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);
        List<String> titles = checkInAt(EIFFEL_TOWER_LAT, EIFFEL_TOWER_LNG);

        // A partner venue's cell shows its campaign's name.
        assertEquals(List.of("Eiffel Tower", "Louvre Stickers", "Notre-Dame de Paris"), titles);
    }

    @Test
    public void venueFrameLoadsAndRendersWithThePlaceTextForBothOrientations() {
        checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);
        // poiFrame needs the menu filled by the check-in above and takes the named venue's first
        // frame.
        Frame frame = loadFrame(poiFrame("Times Square"));

        assertNotNull(frame.getImageFile());
        assertFalse(frame.getFontMap().isEmpty());
        assertEquals("New York", frame.getFrameProperties().getCity().getText());

        // The unrendered frame image is decoded once and compared against each orientation's
        // render.
        Bitmap source = BitmapFactory.decodeFile(frame.getImageFile().getPath());
        for (ScreenOrientation orientation : new ScreenOrientation[]{ScreenOrientation.PORTRAIT, ScreenOrientation.LANDSCAPE}) {
            FrameRenderResult result = render(frame, orientation);
            // The render error is the assertion message, so a failed render shows why.
            assertTrue(result.getError(), result.isSuccess());
            Bitmap rendered = BitmapFactory.decodeFile(result.getFilterPath());
            // Equal widths matter for differingPixels, which walks the source's width and reads
            // the same coordinates from both bitmaps.
            assertEquals(source.getWidth(), rendered.getWidth());
            // More than 100 differing pixels in the band around the city text's y shows the text
            // was drawn there rather than somewhere else.
            assertTrue("city text drawn at its place", differingPixels(source, rendered, frame.getFrameProperties().getCity()) > 100);
            assertNotNull(BitmapFactory.decodeFile(result.getThumbnailPath()));
        }
    }

    @Test
    public void frameWithAnInvalidDatePatternLoadsAsNoFrame() throws Exception {
        checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);
        FrameInfo info = poiFrame("Times Square");
        // Loading once first leaves the properties file in place for the edit below.
        loadFrame(info);
        // The stored properties now show a date whose pattern has an unquoted 'T'.
        File stored = platform.framePropertiesRepository.fileDao.getFile(info.getId() + "_frame_properties.json");
        FrameProperties properties = JsonUtil.fromJson(new String(Files.readAllBytes(stored.toPath())), FrameProperties.class);
        // A frame without a date gets a new TextProperties, so the edit works whichever frame the
        // venue has.
        TextProperties date = properties.getDate() != null ? properties.getDate() : new TextProperties();
        date.setFormat("yyyy-MM-ddTHH:mm");
        date.setVisible(true);
        properties.setDate(date);
        // The edited properties overwrite the stored file, so the next load reads the changed
        // date.
        Files.write(stored.toPath(), JsonUtil.toJson(properties).getBytes());

        // loadedFrame, unlike loadFrame, does not assert non-null, so a null handed to the
        // callback can be checked here.
        assertNull(loadedFrame(info));
    }

    @Test
    public void stickerFrameRendersWithItsRenderInfo() {
        checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);
        Frame frame = loadFrame(poiFrame("Central Park"));
        assertNotNull(frame.getStickerFile());

        FrameRenderResult result = render(frame, ScreenOrientation.PORTRAIT);
        assertTrue(result.getError(), result.isSuccess());
        // The sticker render is its own file apart from the filter render; its decoded size, not
        // the frame's, sets the centre point below.
        Bitmap sticker = BitmapFactory.decodeFile(result.getStickerPath());
        float stickerX = frame.getFrameProperties().getStickerX();
        float stickerY = frame.getFrameProperties().getStickerY();
        // The render is cropped to its content, and the info places the crop in the frame.
        assertTrue(result.getStickerRenderInfo().getX() >= stickerX);
        assertTrue(result.getStickerRenderInfo().getY() >= stickerY);

        // Placed on a canvas of the frame's size, the movable sticker is hit where it was rendered.
        Layer layer = new Layer(frame.getFrameProperties(), result.getStickerRenderInfo());
        // The canvas passed is the frame's own width and height, the same space the render info's
        // x and y were checked against above.
        ImageEntity entity = new ImageEntity(layer, sticker, frame,
                frame.getFrameProperties().getWidth(), frame.getFrameProperties().getHeight());
        // The centre of the rendered crop is its top-left from the render info plus half the
        // decoded sticker size; a 200 by 100 sticker at (300, 400) gives (400, 450).
        float cx = result.getStickerRenderInfo().getX() + sticker.getWidth() / 2f;
        float cy = result.getStickerRenderInfo().getY() + sticker.getHeight() / 2f;
        assertTrue(entity.pointInLayerRect(new PointF(cx, cy)));
        // A point 2000 pixels to the right must miss, so the hit test is not simply true
        // everywhere.
        assertFalse(entity.pointInLayerRect(new PointF(cx + 2000, cy)));
    }

    @Test
    public void timeTravelReturnsThatDatesFrames() {
        checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);
        TimeTravelController timeTravel = platform.getTimeTravelController();
        GeoLocation place = new GeoLocation();
        place.setLocation(fix(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG));
        // A fixed instant, so the frames returned depend on the stub's data for that time and not
        // on the test's clock.
        Date june2020 = new Date(1591012800000L); // 2020-06-01T12:00Z
        // The request carries the place, the instant and the place's zone; runRequest starts it
        // and the result appears later on the request's LiveData.
        TimeTravelRequest request = timeTravel.createRequest(new SpaceTimeLocation(place, june2020, TimeZone.getTimeZone("America/New_York")));
        timeTravel.runRequest(request);

        // await polls the result LiveData, idling the main looper, until a value is set.
        TimeTravelResult result = await(() -> request.getResult().getValue());
        assertTrue(result.getError(), result.isSuccess());
        List<Integer> frameIds = new ArrayList<>();
        for (PointOfInterest poi : result.getCheckin().getPois()) {
            for (FrameInfo info : poi.getFrameInfoList()) {
                frameIds.add(info.getId());
            }
        }
        // The collected frame id list is the assertion message, so a failure shows which frames
        // came back.
        assertTrue(frameIds.toString(), frameIds.contains(201));
        assertFalse(frameIds.toString(), frameIds.contains(202));
    }

    @Test
    public void aCheckinAfterHalfAnHourInTheBackgroundRefreshesTheSession() {
        checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);
        // The last screen stops: the app goes to the background.
        GoldCameraApplication gold = (GoldCameraApplication) app;
        // A start is delivered before the stop, so the stop follows a started state as it would in
        // the app.
        gold.onStart();
        gold.onStop();
        // Its clock moves on 31 minutes: its last use and the last check-in are that much older.
        UserRepository users = platform.getUserRepository();
        // 31 * 60 * 1000 ms is 1,860,000 ms, one minute past the half hour the test is about.
        users.updateLastUsedAt(new Date(users.getUser().getLastUsedAt().getTime() - 31 * 60 * 1000L));
        platform.getCheckinController().locatedRequest.requestTime -= 31 * 60 * 1000L;

        // No refresh has happened before this second check-in, so the one counted after it comes
        // from that check-in.
        assertEquals(0, server.refreshCount());
        checkInAt(TIMES_SQUARE_LAT, TIMES_SQUARE_LNG);
        assertEquals(1, server.refreshCount());
        // The new session is in use: it has not expired (time travel waits while it has).
        assertFalse(users.getUser().isSessionExpired());
    }

    @Test
    public void pagesAreDoneOnlyWhenTheNewestLoadSettlesAndAtOnceForAVenueWithoutFrames() {
        // Frame loads that the test settles.
        List<Callback<Frame>> loads = new ArrayList<>();
        // A loader with all four dependencies null whose loadFrame only records the callback, so
        // the test decides when and with what each load completes.
        FrameLoader frameLoader = new FrameLoader(null, null, null, null) {
            @Override
            public void loadFrame(FrameInfo frame, SpaceTimeLocation location, Callback<Frame> callback) {
                loads.add(callback);
            }
        };
        // The cache repositories and renderer are the platform's real ones; only the frame loading
        // is replaced.
        FramePageLoader loader = new FramePageLoader(frameLoader, platform.getFrameCacheRepository(),
                platform.getStickerCacheRepository(), platform.getFrameRenderer());
        PointOfInterest venue = new PointOfInterest();
        // One frame info, so each loadFramePages call is expected to add one callback, the first
        // call's at index 0 and the second's at index 1.
        venue.setFrameInfoList(new ArrayList<>(List.of(new FrameInfo())));

        // The venue loads, then loads again ignoring the cache files; the first load settles first.
        loader.loadFramePages(venue, ScreenOrientation.PORTRAIT, null, false);
        loader.loadFramePages(venue, ScreenOrientation.PORTRAIT, null, true);
        // The older load settles with a null frame; the pages must stay not done because the newer
        // load is still open.
        loads.get(0).onComplete(null);
        // The main looper is idled so posted updates reach areAllPagesProcessed before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(false, loader.areAllPagesProcessed().getValue());
        loads.get(1).onComplete(null);
        ShadowLooper.idleMainLooper();
        assertEquals(true, loader.areAllPagesProcessed().getValue());

        // A venue without frames: its empty list comes, and the pages are done.
        PointOfInterest noFrames = new PointOfInterest();
        noFrames.setFrameInfoList(new ArrayList<>());
        // The pages LiveData of this call is kept to check that the empty list is delivered rather
        // than left unset.
        LiveData<List<FramePage>> pages = loader.loadFramePages(noFrames, ScreenOrientation.PORTRAIT, null, false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), pages.getValue());
        assertEquals(true, loader.areAllPagesProcessed().getValue());
    }

    // --- helpers ---

    List<String> checkInAt(double lat, double lng) {
        // The list held before the fix is kept by reference; a result counts only once the menu
        // holds a different, non-empty list object, so a list left from an earlier check-in is not
        // taken as this fix's answer.
        List<CheckinMenuCell> before = menu.getCells().getValue();
        // The fix is handed to the provider's callback wrapped in a one-element LocationResult.
        locationData.locationProvider.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(fix(lat, lng))));
        List<CheckinMenuCell> cells = await(() -> {
            List<CheckinMenuCell> now = menu.getCells().getValue();
            return now != null && now != before && !now.isEmpty() ? now : null;
        });
        List<String> titles = new ArrayList<>();
        for (CheckinMenuCell cell : cells) {
            titles.add(cell.getTitle());
        }
        return titles;
    }

    /**
     * Takes the first frame of the first cell whose title equals the venue name; a missing venue
     * fails the test with its name.
     */
    FrameInfo poiFrame(String venueName) {
        for (CheckinMenuCell cell : menu.getCells().getValue()) {
            if (venueName.equals(cell.getTitle())) {
                return cell.getPoi().getFrameInfoList().get(0);
            }
        }
        throw new AssertionError("no cell " + venueName);
    }

    Frame loadFrame(FrameInfo info) {
        Frame frame = loadedFrame(info);
        // The frame id goes into the message, so a failed load shows which frame it was.
        assertNotNull("frame " + info.getId() + " loaded", frame);
        return frame;
    }

    /** What the frame loader hands its callback for the frame, null included. */
    Frame loadedFrame(FrameInfo info) {
        AtomicReference<Frame> loaded = new AtomicReference<>();
        // A separate done flag, since a null frame is a valid answer and loaded alone could not
        // tell "not yet" from null.
        AtomicReference<Boolean> done = new AtomicReference<>();
        platform.getFrameLoader().loadFrame(info, frame -> {
            loaded.set(frame);
            done.set(true);
        });
        // done::get stays null until the callback runs, which is what keeps await polling.
        await(done::get);
        return loaded.get();
    }

    FrameRenderResult render(Frame frame, ScreenOrientation orientation) {
        AtomicReference<FrameRenderResult> result = new AtomicReference<>();
        // The task is queued on the platform's renderer; its callback sets the result that await
        // polls for.
        platform.getFrameRenderer().add(new FrameRenderTask(frame, orientation, true, true, result::set));
        return await(result::get);
    }

    /**
     * Counts pixels that differ between the two bitmaps in a band from 20 rows above to 20 rows
     * below the text's y, across the full width of a. With y at 10 the band is clamped to rows 0
     * to 29, so 30 rows. b must cover that band at a's width, or getPixel throws.
     */
    static int differingPixels(Bitmap a, Bitmap b, TextProperties text) {
        int count = 0;
        int y0 = Math.max(0, (int) text.getY() - 20), y1 = Math.min(a.getHeight(), (int) text.getY() + 20);
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) count++;
            }
        }
        return count;
    }

    public static Location fix(double lat, double lng) {
        // Only latitude and longitude are set; accuracy, time and the other fields stay at
        // Location's defaults.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Polls value every 20 ms for up to 30 seconds, idling the main looper before each read so
     * posted work runs, and returns the first non-null value. On timeout fail throws, so the null
     * return is never reached.
     */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null) return v;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so the Supplier-based signature needs no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        return null;
    }
}
