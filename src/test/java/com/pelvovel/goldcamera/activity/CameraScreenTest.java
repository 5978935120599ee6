/*
 * Runs ActivityCamera under Robolectric at a fixed screen size, against the stub server. Location
 * mode is set to high accuracy before any screen opens. Most tests go through openAtTimesSquare:
 * it opens the screen through StartApp and takes the check-in menu's controller from its fragment.
 * It then feeds a single location fix straight into the location provider's callback. Finally it
 * polls with NearbyFramesTest.await, which returns once its supplier gives a non-null value, until
 * the menu lists the venue. The tests then check the frame pager, the selected menu cell, the
 * settings popup, or the connection-quality alert that follows bandwidth samples.
 */
package com.pelvovel.goldcamera.activity;

import static com.pelvovel.cameraplus.sdk.checkin.NearbyFramesTest.await;
import static com.pelvovel.cameraplus.sdk.checkin.NearbyFramesTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.google.android.gms.location.LocationResult;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.StartApp;
import com.pelvovel.goldcamera.cameratopbar.TopBarFragment;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuFragment;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.root.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The camera screen's jobs as the screen joins them, with the stub server up: choosing a venue,
 * the settings popup and the poor-internet alert.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class CameraScreenTest {
    /**
     * Started per test in setUp and stopped in tearDown.
     */
    StubServer server;
    /**
     * Set by openAtTimesSquare or directly by a test; never reset between the two.
     */
    ActivityCamera activity;
    /**
     * Set only by openAtTimesSquare, so tests that skip it leave this null.
     */
    CheckinMenuController menu;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
        // Written into the secure settings before any screen opens, so the screen starts with
        // high-accuracy location mode.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen, hands in a fix at Times Square and waits until the menu lists the venue; its row. */
    int openAtTimesSquare() throws Exception {
        activity = StartApp.openCameraScreen().get();
        menu = ((CheckinMenuFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_camera_checkinmenu)).controller;
        // The fix goes straight into the provider's callback as a location result holding one
        // location, so no location service is needed.
        GoldCamera.getInstance().getLocation().locationProvider.locationCallback
                .onLocationResult(LocationResult.create(Collections.singletonList(fix(40.7580, -73.9855))));
        // Returns the venue's index in the adapter; returning null keeps await polling.
        return await(() -> {
            for (int i = 0; i < menu.adapter.getCount(); i++) {
                if ("Times Square".equals(menu.adapter.getItem(i).getTitle())) return i;
            }
            return null;
        });
    }

    @Test
    public void choosingAVenueLoadsItsFramePages() throws Exception {
        int row = openAtTimesSquare();
        // The cell is fetched before the click so it can be compared with the selected cell
        // afterwards.
        CheckinMenuCell venue = menu.adapter.getItem(row);
        // The list's row 0 is the "around me" header.
        menu.menuListView.performItemClick(null, row + 1, 0);

        // The ids of every frame the venue offers; each must turn up among the pager's pages.
        List<Integer> venueFrames = new ArrayList<>();
        for (FrameInfo info : venue.getPoi().getFrameInfoList()) venueFrames.add(info.getId());
        // Pages may be null before they load, so an empty list is used then. Pages without a frame
        // are skipped, and polling continues until every venue frame id is present.
        List<Integer> pageFrames = await(() -> {
            List<Integer> ids = new ArrayList<>();
            List<FramePage> pages = activity.framePagerViewModel.getPages().getValue();
            for (FramePage page : pages == null ? new ArrayList<FramePage>() : pages) {
                if (page.getFrame() != null) ids.add(page.getFrame().getFrameInfo().getId());
            }
            return ids.containsAll(venueFrames) ? ids : null;
        });
        assertTrue(pageFrames.toString(), pageFrames.containsAll(venueFrames));
        // The click must also make this venue the menu's selected cell.
        assertEquals(venue, activity.checkinMenuViewModel.getSelectedCell().getValue());
    }

    @Test
    public void settingsButtonOpensThePopupWithItsEntries() throws Exception {
        // Marks the app as launched before the screen opens.
        GoldCamera.getInstance().getAppState().setLaunched(true);
        activity = StartApp.openCameraScreen().get();
        TopBarFragment topBar = (TopBarFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_camera_topbar);

        topBar.launchSettingsButton.performClick();

        // The shadow application hands back the most recently created popup, which must be the
        // settings one and showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // The version line joins a fixed version string with the user's device id after a comma.
        assertEquals("v. 2.8.4, " + GoldCamera.getInstance().getUserRepository().getUser().getDeviceId(),
                ((TextView) content.findViewById(R.id.textview_settings_version)).getText().toString());
        // Each of the four entries must be visible in the popup.
        for (int id : new int[]{R.id.button_settings_privacy, R.id.button_settings_terms,
                R.id.button_settings_permissions, R.id.button_settings_feedback}) {
            assertEquals(View.VISIBLE, content.findViewById(id).getVisibility());
        }
    }

    @Test
    public void poorBandwidthShowsThePoorInternetAlert() throws Exception {
        // Throttles the stub server's speed probe to 100 kbps.
        server.setSpeedProbeKbps(100);
        // The manager is a process-wide singleton, so earlier samples are cleared before this test
        // adds its own.
        ConnectionClassManager.getInstance().reset();
        openAtTimesSquare();
        // The new check-in's "around me" selection has loaded and its loading alert is gone.
        await(() -> activity.checkinMenuViewModel.getSelectedCell().getValue() == activity.checkinMenuViewModel.globalCell
                && activity.loadingStatus.getLoadingState().getValue() == LoadingStatus.State.Done
                && menu.alertBox.getVisibility() == View.GONE ? true : null);
        // The probe must have hit the server at least once by now.
        assertTrue("the screen's resume starts the probe", server.speedProbeCount() > 0);

        // No per-uid traffic counter (/proc/net/xt_qtaguid) on this host for the sampler to read:
        // its one-second samples of the throttled probe go in as DeviceBandwidthSampler adds them.
        for (int i = 0; i < 10; i++) {
            // Each sample is 100 × 1000 / 8 = 12,500 bytes over 1000 ms, which is 100 kbit/s; ten
            // such samples are added.
            ConnectionClassManager.getInstance().addBandwidth(100 * 1000 / 8, 1000);
        }

        // Checked right after the samples, with no wait in between.
        assertEquals(ConnectionQuality.POOR, activity.connectionSpeedTask.quality);
        // The alert becomes visible only on later looper turns, so it is awaited rather than
        // checked at once.
        await(() -> menu.alertBox.getVisibility() == View.VISIBLE ? true : null);
        assertEquals("JUST A SECOND", menu.alertTitleText.getText().toString());
        assertEquals("We're refining results for you.", menu.alertDescriptionText.getText().toString());
    }
}
