/*
 * Tests the SDK platform against a local stub API server: registration and session refresh, config
 * loading and its file cache, frame image downloads through signed URLs, failures without
 * credentials or a connection, the update prompt for code 102, log uploads and the APM upload
 * handler. setUp starts a new server and builds a new platform for every test. Most replies arrive
 * on the main looper, so results are read through await, which idles it until the listener has set
 * its AtomicReference.
 */
package com.pelvovel.cameraplus.sdk.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.config.AppConfig;
import com.pelvovel.cameraplus.sdk.config.ConfigLoader;
import com.pelvovel.cameraplus.sdk.config.VideoConfig;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.goldcamera.root.R;
import com.talrazo.android.apm.Apm;
import com.talrazo.android.apm.Component;
import com.talrazo.android.apm.Transaction;
import com.talrazo.android.apm.UploadHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * The SDK core as the app builds it (CameraPlusPlatform) against the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
// The SDK alone: the app's Application would build its own platform and call the server too.
@Config(application = android.app.Application.class)
public class CameraPlusPlatformTest {
    StubServer server;
    Context context;
    CameraPlusPlatform platform;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8089);
        context = RuntimeEnvironment.getApplication();
        initFirebase(context);
        platform = new CameraPlusPlatform(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Without the app's start, Firebase comes up as GoldCameraApplication brings it up (AppInfo reads
    // the instance-id token).
    public static void initFirebase(Context context) {
        // Guarded by getApps, so a second call in the same process, from another setUp, does not
        // initialise the default app again.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
    }

    // Runs the main looper (where Volley delivers) until the listener has a result.
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no reply", result.get());
        return result.get();
    }

    @Test
    public void newDeviceRegistersAndLaterRefreshesItsSession() throws Exception {
        // Credentials come first; without them the call answers "401" at once, as the credentials
        // test below shows.
        platform.setApiCredentials(context);
        AtomicReference<Resource<User>> result = new AtomicReference<>();
        platform.getUserRepository().registerUser(new GeoLocation(), result::set);
        String registered = await(result).getData().getSessionId();
        assertEquals(Resource.Status.SUCCESS, result.get().getStatus());
        assertNotNull(registered);

        // The reference is cleared so await waits for the refresh's reply and not the
        // registration's.
        result.set(null);
        platform.getUserRepository().refreshToken(new GeoLocation(), result::set);
        assertEquals(Resource.Status.SUCCESS, await(result).getStatus());
        String refreshed = platform.getUserRepository().getUser().getSessionId();
        assertNotEquals(registered, refreshed);
        // A second platform built on the same context reads the refreshed session id, so the
        // refresh is persisted and not only held in memory.
        assertEquals(refreshed, new CameraPlusPlatform(context).getUserRepository().getUser().getSessionId());
        assertEquals(1, server.registrationCount());
        assertEquals(1, server.refreshCount());
    }

    @Test
    public void configLandsInVideoConfigAndTheConfigCache() throws Exception {
        platform.setApiCredentials(context);
        AtomicReference<Resource<AppConfig>> result = new AtomicReference<>();
        platform.configLoader.loadConfig(result::set);
        VideoConfig video = await(result).getData().getVideoConfig();
        assertEquals(1280, video.getHeight());
        assertEquals(720, video.getWidth());
        assertEquals(30, video.getFps());
        assertEquals(2500000, video.getBitrate());
        assertNotNull(result.get().getData().getCloudFrontPK());
        // The cache file is written and read back by a fresh loader.
        assertTrue(new File(context.getFilesDir(), "cameraplus/config/config.json").exists());
        // A new loader built on the same client reads the cache file and sees the time-travel
        // default that came in the reply.
        assertTrue(new ConfigLoader(context, platform.cameraPlusClient).getConfigCache().isTimeTravelDefaultEnabled());
    }

    @Test
    public void frameImageIsFetchedThroughASignedUrl() throws Exception {
        platform.setApiCredentials(context);
        AtomicReference<Resource<AppConfig>> config = new AtomicReference<>();
        platform.configLoader.loadConfig(config::set);
        // The config is set on the CloudFront client before the image load, so the image URL is
        // signed for the CDN path; the S3 test further down relies on the opposite order.
        platform.cloudFrontClient.setAppConfig(await(config).getData());

        FrameInfo frame = new FrameInfo();
        frame.setId(100);
        frame.setRetailerId(9);
        frame.setCampaignId(92);
        AtomicReference<Resource<File>> image = new AtomicReference<>();
        platform.frameImageRepository.loadFrameImage(frame, FrameInfo.ContentType.DEFAULT, image::set);
        assertEquals(Resource.Status.SUCCESS, await(image).getStatus());
        // The downloaded file must equal the stub's image for frame 100 byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/frames/100/tb.png").toPath()),
                Files.readAllBytes(image.get().getData().toPath()));
        // One request on the CDN path and none on the S3 path shows which kind of URL was used.
        assertEquals(1, server.requestCount("/cdn/"));
        assertEquals(0, server.requestCount("/s3/"));
    }

    @Test
    public void callWithoutCredentialsIs401WithoutTouchingTheNetwork() {
        AtomicReference<Resource<User>> result = new AtomicReference<>();
        platform.getUserRepository().registerUser(new GeoLocation(), result::set);
        // Read without await: the "401" error reaches the listener inside registerUser, before it
        // returns.
        assertEquals("401", result.get().getCode());
        assertEquals(Resource.Status.ERROR, result.get().getStatus());
        // Zero requests under "/" shows the call never reached the server.
        assertEquals(0, server.requestCount("/"));
    }

    @Test
    public void withoutAConnectionTheListenerGetsTheTransportsCode() throws Exception {
        platform.setApiCredentials(context);
        // The server is stopped after credentials are set, so the request fails in transport
        // rather than at the credentials check.
        server.stop();
        AtomicReference<Resource<User>> result = new AtomicReference<>();
        platform.getUserRepository().registerUser(new GeoLocation(), result::set);
        assertEquals(Resource.Status.ERROR, await(result).getStatus());
        assertEquals("503", result.get().getCode());
        assertEquals("No connection", result.get().getMessage());
        // A new server is started so the field holds a live one for tearDown.
        server = StubServer.start(8089);
    }

    @Test
    public void corruptConfigCacheFallsBackToTheDefaultConfig() throws Exception {
        File cache = new File(context.getFilesDir(), "cameraplus/config/config.json");
        // A truncated JSON document: the value and the closing brace are cut off, so parsing
        // cannot succeed.
        Files.write(cache.toPath(), "{\"timeTravelDefaultEnabled\": tr".getBytes());
        AppConfig config = new ConfigLoader(context, platform.cameraPlusClient).getConfigCache();
        // The fallback is compared with a freshly built AppConfig's value, so the test holds
        // whatever that default is.
        assertEquals(new AppConfig().isTimeTravelDefaultEnabled(), config.isTimeTravelDefaultEnabled());
    }

    @Test
    public void logFileGoneBeforeItsUploadIsReadFailsTheUpload() throws Exception {
        platform.setApiCredentials(context);
        // Deleted after the existence check, as when another pass removed it meanwhile.
        File log = new File(context.getFilesDir(), "2020-01-02-log.txt") {
            @Override
            public boolean exists() {
                return true;
            }
        };
        String key = "logs/mobile/" + context.getPackageName() + "/0/2020-01-02-log.txt";
        // The presigned URL comes from the logger's own generator, for a key built the same way as
        // the key in the log upload test below.
        String url = platform.sdkLogger.urlGenerator.generateUploadPresignedUrl(key, "text/plain");
        AtomicReference<Resource<byte[]>> result = new AtomicReference<>();
        platform.restClient.uploadFile(url, log, new HashMap<>(), "text/plain", result::set);
        assertEquals(Resource.Status.ERROR, await(result).getStatus());
        // Nothing is stored under the key, so no partial or empty body reached the server.
        assertNull(server.uploads().get(key));
    }

    @Test
    public void code102RaisesTheUpdatePrompt() throws Exception {
        // A minimum version above the app's makes the stub answer registration with code 102.
        server.setMinAppVersion("99.0.0");
        platform.setApiCredentials(context);
        AtomicReference<Resource<User>> result = new AtomicReference<>();
        platform.getUserRepository().registerUser(new GeoLocation(), result::set);
        assertEquals("102", await(result).getCode());
        // The looper is idled once more so work posted after the reply runs before the prompt is
        // read.
        ShadowLooper.idleMainLooper();
        Event<UpdateViewModel> prompt = platform.getUpdateViewModel().getValue();
        assertNotNull(prompt);
        assertTrue(prompt.getDataIfNotHandled().unsupported);
    }

    @Test
    public void withoutCloudFrontKeysAssetsAndLogUploadsUseS3PresignedUrls() throws Exception {
        // The config reply is only delivered when the main looper runs, so the frame image URL
        // below is made before CloudFront can sign.
        platform.setApiCredentials(context);
        FrameInfo frame = new FrameInfo();
        frame.setId(100);
        frame.setRetailerId(9);
        frame.setCampaignId(92);
        AtomicReference<Resource<File>> image = new AtomicReference<>();
        platform.frameImageRepository.loadFrameImage(frame, FrameInfo.ContentType.DEFAULT, image::set);
        assertEquals(Resource.Status.SUCCESS, await(image).getStatus());
        assertEquals(0, server.requestCount("/cdn/"));
        assertEquals(1, server.requestCount("/s3/"));

        File log = new File(context.getFilesDir(), "2020-01-01-log.txt");
        Files.write(log.toPath(), "line".getBytes());
        // The loop below treats the log file's removal as the sign the upload finished, with a
        // 15-second cap.
        platform.getSdkLogger().uploadLogFile(log);
        long end = System.currentTimeMillis() + 15000;
        while (log.exists() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        String key = "logs/mobile/" + context.getPackageName() + "/0/2020-01-01-log.txt";
        // The uploaded bytes are looked up under the key built from the package name and matched
        // byte for byte.
        assertArrayEquals("line".getBytes(), server.uploads().get(key));
    }

    @Test
    public void apmUploadsStoppedTransactionsToTheCollector() throws Exception {
        // The app key and collector URL are read from the app's string resources.
        UploadHandler handler = new UploadHandler(context, context.getString(R.string.apm_app_key), 60L,
                context.getString(R.string.apm_collector_url));
        Transaction transaction = Apm.startTransaction("capture");
        transaction.stopComponent(transaction.startComponent(Component.TYPE_UI));
        transaction.stop();
        // The transaction goes as message 1 with the transaction as its object, then message 2
        // without one; the handler processes them in that order on its looper.
        handler.sendMessage(handler.obtainMessage(1, transaction));
        handler.sendMessage(handler.obtainMessage(2));
        long end = System.currentTimeMillis() + 15000;
        while (server.apmUploadCount() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        String body = server.apmUploads().get(0);
        assertTrue(body, body.contains("\"name\":\"capture\"") && body.contains("goldcamera-apm"));
        // The handler's looper is quit so its thread does not outlive the test.
        handler.getLooper().quit();
    }
}
