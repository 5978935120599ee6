package com.pelvovel.goldcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.root.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start: the stub API server, then the app as a user opens it (the Application, then the
 * camera screen through its lifecycle). What the screen shows is saved as target/camera-screen.png.
 * Run with `mvn -q -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {
    public static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Opens the launcher with its permissions granted and lets the stub server's replies arrive.
     */
    public static ActivityController<ActivityCamera> openCameraScreen() throws Exception {
        loadNativeGraphicsClasses();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        ActivityCamera activity = controller.get();
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(activity.framePagerViewModel.areAllPagesProcessed().getValue()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return controller;
    }

    /**
     * Robolectric's native graphics look up their JNI classes (java.nio buffers, FileDescriptor)
     * once, on first use; on a pool thread (the frames' and venue icons' decoding) that aborts the
     * VM, so one decode from a file descriptor runs on the test's thread first.
     */
    public static void loadNativeGraphicsClasses() throws Exception {
        try (FileInputStream empty = new FileInputStream(File.createTempFile("empty", ".png"))) {
            BitmapFactory.decodeFileDescriptor(empty.getFD());
        }
    }

    @Test
    public void start() throws Exception {
        ActivityCamera activity = openCameraScreen().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        for (int id : new int[]{R.id.fragment_camera_topbar, R.id.fragment_camera_bottombar,
                R.id.fragment_camera_framepager, R.id.fragment_camera_checkinmenu}) {
            assertTrue(activity.getSupportFragmentManager().findFragmentById(id).isAdded());
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/camera-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Camera screen saved to " + png.getAbsolutePath());
    }
}
