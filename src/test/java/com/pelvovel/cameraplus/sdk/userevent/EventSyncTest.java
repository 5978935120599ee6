/*
 * Tests the SDK's user-event pipeline against a stub API server on port 8089, using a
 * CameraPlusPlatform built on a plain Application that registers a user before each test so a
 * session id exists. Tests report events through the platform's UserEventReporter, then check
 * either the server's received payloads and the Room DAO's rows, or a recording
 * SessionEventRepository that shows which events the reporter passes on. await drives the main
 * looper, where Volley delivers, and offMain runs DAO queries on a pool thread.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatformTest;
import com.pelvovel.cameraplus.sdk.post.PostDatabase;
import com.pelvovel.cameraplus.sdk.venue.Venue;
import com.pelvovel.cameraplus.sdk.venue.VenueDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.StubServer;

/**
 * Session and post events as the platform wires them, synced to the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
// The SDK alone: the app's Application would build its own platform and report its own events.
@Config(application = android.app.Application.class)
public class EventSyncTest {
    /**
     * Reassigned inside a test that stops the server and starts a new one, so tearDown stops
     * whichever instance is current.
     */
    StubServer server;
    Context context;
    CameraPlusPlatform platform;

    @Before
    public void setUp() throws Exception {
        // Started before the platform exists, so the user registration in setUp gets an answer.
        server = StubServer.start(8089);
        context = RuntimeEnvironment.getApplication();
        CameraPlusPlatformTest.initFirebase(context);
        // Each test's application has its own files: no database of an earlier test.
        SessionEventDatabase.INSTANCE = null;
        PostEventDatabase.INSTANCE = null;
        PostDatabase.INSTANCE = null;
        VenueDatabase.INSTANCE = null;
        // Built only after the static database singletons are cleared, so it opens databases in
        // this test's application files.
        platform = new CameraPlusPlatform(context);
        platform.setApiCredentials(context);
        platform.getUserRepository().registerUser(new GeoLocation(), r -> { });
        // Registration answers through Volley on the main looper, so the session id appears only
        // once await idles that looper; events reported earlier would have no sid to send.
        await(() -> platform.getUserRepository().getUser().getSessionId() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Runs the main looper (where Volley delivers) until the condition holds.
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds; the final assertTrue then fails the test instead of letting
        // it loop forever.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the main-looper tasks that are due, then sleeps 20 ms so background
            // threads for the database and network can progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Room refuses queries on the main thread.
    static <T> T offMain(Supplier<T> query) {
        // supplyAsync runs the query on the common ForkJoinPool; join blocks the test thread and
        // rethrows any failure wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(query).join();
    }

    @Test
    public void sessionEventStaysAfterAFailedSyncAndIsGoneAfterTheNext() throws Exception {
        SessionEventRepository repository = platform.sessionEventRepository;
        SessionEventDao dao = repository.sessionEventDao;
        // With the server down, the first sync after the event is stored fails on connection.
        server.stop();

        platform.getUserEventReporter().reportEvent(new BackEvent());
        // Stored, then the sync finds no server: the row is back to unprocessed and the next sync
        // waits for the interval.
        await(() -> repository.scheduled && offMain(() -> dao.getUnprocessedEvents().length) == 1);
        // The failed sync must not leave the row marked in-process; it is counted only as
        // unprocessed.
        assertEquals(0, (int) offMain(() -> dao.getInProcessEvents().length));

        server = StubServer.start(8089);
        // Runs sync at once on the repository's executor instead of waiting out the scheduled
        // interval.
        repository.getExecutor().execute(repository::sync);
        await(() -> server.sessionEventCount() == 1);
        JsonObject sent = server.sessionEvents().get(0);
        assertEquals("back_pressed", sent.get("event_name").getAsString());
        // The payload's sid is the registered user's session id.
        assertEquals(platform.getUserRepository().getUser().getSessionId(), sent.get("sid").getAsString());
        // Both counts reaching zero shows the row was deleted after the server accepted it, not
        // just moved back to unprocessed.
        await(() -> offMain(() -> dao.getUnprocessedEvents().length + dao.getInProcessEvents().length) == 0);
    }

    @Test
    public void savedPhotoGetsItsPostAndTheStickerPositionReachesIt() throws Exception {
        FrameInfo frame = new FrameInfo();
        frame.setId(105);
        String uri = "content://media/external/images/media/7";

        // The post is keyed by the photo's content URI; the sticker event names the same URI, so
        // it can only go out with the post id the server assigns.
        platform.getPostRepository().addNewPost(uri, frame, 0, false, true, false);
        platform.getUserEventReporter().reportEvent(new StickerPostEvent(uri, 0.5f, 0.25f, 1080, 1440));

        // Waiting for the post event, which needs the post id, implies the post upload has already
        // finished.
        await(() -> server.postEventCount() == 1);
        assertEquals(1, server.postCount());
        long postId = server.posts().get(0).get("postId").getAsLong();
        // The post id the server assigned is stored locally against the URI.
        assertEquals(postId, offMain(() -> platform.getPostRepository().getPost(uri)).getPostId());
        JsonObject event = server.postEvents().get(0);
        assertEquals(postId, event.get("post_id").getAsLong());
        assertEquals(PostEvent.Names.STICKER_POSITION, event.get("event_name").getAsString());
        // Worked numbers: the relative position 0.5 × width 1080 = 540 and 0.25 × height 1440 =
        // 360, so the event carries the sticker's pixel position "540,360".
        assertEquals("540,360", event.get("event_value").getAsString());
    }

    // The events the reporter hands on for storage, as "name=value".
    List<String> recordStoredEvents() {
        List<String> stored = new ArrayList<>();
        // The subclass's addEvent only records "name=value", so nothing is stored or synced; it is
        // built with the platform's client, user repository and venue repository.
        platform.getUserEventReporter().sessionEventRepository = new SessionEventRepository(context,
                platform.cameraPlusClient, platform.getUserRepository(), platform.venueRepository) {
            @Override
            public void addEvent(SessionEvent event) {
                stored.add(event.getEventName() + "=" + event.getEventValue());
            }
        };
        return stored;
    }

    @Test
    public void aFilterSeenAgainOnTheSameScreenIsReportedOnce() {
        List<String> stored = recordStoredEvents();
        UserEventReporter reporter = platform.getUserEventReporter();
        FrameInfo past = new FrameInfo();
        past.setId(105);
        past.setVenue(new Venue());
        FrameInfo frame = new FrameInfo();
        frame.setId(106);
        frame.setVenue(new Venue());

        // Trace: the first past-filter sighting of 105 is kept and its repeat dropped; the
        // sighting of 106 is kept and its repeat dropped; the final TTFilterEvent(true) is a use
        // rather than a sighting, so it is kept although 105 was already seen.
        reporter.reportEvent(new TTFilterEvent(false, past));
        reporter.reportEvent(new TTFilterEvent(false, past));
        reporter.reportEvent(new FilterEvent(false, false, true, frame));
        reporter.reportEvent(new FilterEvent(false, false, true, frame));
        reporter.reportEvent(new TTFilterEvent(true, past));
        assertEquals(Arrays.asList("past_filter_seen_gallery=105", "filters_seen_on_gallery=106",
                "past_filter_used_gallery=105"), stored);
    }

    @Test
    public void eventValuesAreTheSameInATurkishLocale() {
        List<String> stored = recordStoredEvents();
        UserEventReporter reporter = platform.getUserEventReporter();
        Locale locale = Locale.getDefault();
        // In a Turkish locale, default-locale case mapping turns "I" into a dotless i, so any name
        // or value cased with the default locale would differ from the expected list.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            reporter.reportEvent(new PermissionSessionEvent(PermissionType.CAMERA, PermissionSessionEvent.Action.DENIED));
            reporter.reportEvent(new SelectButtonEvent(GalleryButton.EDIT));
            reporter.reportEvent(new BackEvent());
            reporter.reportEvent(new SwipeEvent());
            reporter.reportEvent(new AppStateEvent(AppStateEvent.State.OPEN));
        } finally {
            // Restored in finally so later tests in the same JVM do not run under the Turkish
            // default.
            Locale.setDefault(locale);
        }
        // Enum-based values come out in lower case, and events that have no value of their own
        // carry "intro" here.
        assertEquals(Arrays.asList("permission_intro_camera=denied", "button_selected_on_gallery=edit",
                "back_pressed=intro", "filter_swiped=intro", "app_open=intro"), stored);
    }
}
