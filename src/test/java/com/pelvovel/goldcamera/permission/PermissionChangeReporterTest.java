/*
 * Calls PermissionChangeReporter.onResume three times on the camera screen, around a camera grant.
 * It then counts the stored permission_intro_camera events valued granted and expects exactly one
 * more than before.
 */
package com.pelvovel.goldcamera.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.SessionEventDao;
import com.pelvovel.cameraplus.sdk.userevent.SessionEventEntity;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.GalleryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Permission change reports as a screen's onResume makes them, into the app platform's session
 * event store.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionChangeReporterTest {

    @Test
    public void cameraGrantedInSettingsIsReportedOnceOnTheNextResume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        SessionEventDao dao = platform.sessionEventRepository.sessionEventDao;
        // Counted first, so events left in the shared store by other tests don't upset the final
        // check.
        long before = grantedCameraEvents(dao);

        // First resume only records the denied camera; then the user grants it in settings.
        PermissionChangeReporter.onResume(platform.getUserEventReporter(), new AndroidPermissionChecker(app), Screen.CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The resume after the grant sees a change and should add one granted event.
        PermissionChangeReporter.onResume(platform.getUserEventReporter(), new AndroidPermissionChecker(app), Screen.CAMERA);
        // A third resume with nothing changed must add none; this is the duplicate the final count
        // guards against.
        PermissionChangeReporter.onResume(platform.getUserEventReporter(), new AndroidPermissionChecker(app), Screen.CAMERA);

        // Waits for the store to show the one expected event before the final checks.
        GalleryTest.waitFor(() -> grantedCameraEvents(dao) == before + 1);
        // Gives any late extra write time to land, so a second event would show up in the equality
        // below.
        Thread.sleep(300);
        assertEquals(before + 1, grantedCameraEvents(dao));
    }

    // Stored events (waiting or reserved by a sync) named for the camera permission and granted.
    static long grantedCameraEvents(SessionEventDao dao) {
        // The DAO reads run on a pool thread through supplyAsync, and join blocks until the count
        // is ready.
        return CompletableFuture.supplyAsync(() -> Stream.concat(Stream.of(dao.getUnprocessedEvents()),
                        Stream.of(dao.getInProcessEvents()))
                .filter(e -> "permission_intro_camera".equals(e.getEventName()) && "granted".equals(e.getEventValue()))
                .count()).join();
    }
}
