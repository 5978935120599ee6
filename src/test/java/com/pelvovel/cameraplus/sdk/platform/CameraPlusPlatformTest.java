package com.pelvovel.cameraplus.sdk.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Event;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.config.AppConfig;
import com.pelvovel.cameraplus.sdk.config.ConfigLoader;
import com.pelvovel.cameraplus.sdk.config.VideoConfig;
import com.pelvovel.cameraplus.sdk.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * The SDK core as the app builds it (CameraPlusPlatform) against the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPlusPlatformTest {
    StubServer server;
    Context context;
    CameraPlusPlatform platform;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8089);
        context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("local").setProjectId("goldcamera-local").build());
        }
        platform = new CameraPlusPlatform(context);
    }

    @After
    public void tearDown() {
        server.stop();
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
        platform.setApiCredentials(context);
        AtomicReference<Resource<User>> result = new AtomicReference<>();
        platform.getUserRepository().registerUser(new GeoLocation(), result::set);
        String registered = await(result).getData().getSessionId();
        assertEquals(Resource.Status.SUCCESS, result.get().getStatus());
        assertNotNull(registered);

        result.set(null);
        platform.getUserRepository().refreshToken(new GeoLocation(), result::set);
        assertEquals(Resource.Status.SUCCESS, await(result).getStatus());
        String refreshed = platform.getUserRepository().getUser().getSessionId();
        assertNotEquals(registered, refreshed);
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
        assertTrue(new ConfigLoader(context, platform.cameraPlusClient).getConfigCache().isTimeTravelDefaultEnabled());
    }

    @Test
    public void frameImageIsFetchedThroughASignedUrl() throws Exception {
        platform.setApiCredentials(context);
        AtomicReference<Resource<AppConfig>> config = new AtomicReference<>();
        platform.configLoader.loadConfig(config::set);
        platform.cloudFrontClient.setAppConfig(await(config).getData());

        FrameInfo frame = new FrameInfo();
        frame.setId(100);
        frame.setRetailerId(9);
        frame.setCampaignId(92);
        AtomicReference<Resource<File>> image = new AtomicReference<>();
        platform.frameImageRepository.loadFrameImage(frame, FrameInfo.ContentType.DEFAULT, image::set);
        assertEquals(Resource.Status.SUCCESS, await(image).getStatus());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/frames/100/tb.png").toPath()),
                Files.readAllBytes(image.get().getData().toPath()));
        assertEquals(1, server.requestCount("/cdn/"));
        assertEquals(0, server.requestCount("/s3/"));
    }

    @Test
    public void callWithoutCredentialsIs401WithoutTouchingTheNetwork() {
        AtomicReference<Resource<User>> result = new AtomicReference<>();
        platform.getUserRepository().registerUser(new GeoLocation(), result::set);
        assertEquals("401", result.get().getCode());
        assertEquals(Resource.Status.ERROR, result.get().getStatus());
        assertEquals(0, server.requestCount("/"));
    }

    @Test
    public void code102RaisesTheUpdatePrompt() throws Exception {
        server.setMinAppVersion("99.0.0");
        platform.setApiCredentials(context);
        AtomicReference<Resource<User>> result = new AtomicReference<>();
        platform.getUserRepository().registerUser(new GeoLocation(), result::set);
        assertEquals("102", await(result).getCode());
        ShadowLooper.idleMainLooper();
        Event<UpdateViewModel> prompt = platform.getUpdateViewModel().getValue();
        assertNotNull(prompt);
        assertTrue(prompt.getDataIfNotHandled().unsupported);
    }
}
