/*
 * Checks that a second request to show the update dialog leaves the first Event in place. Idling
 * the main looper after each call lets queued main-thread work run before the value is read. The
 * check then expects the very same event, whose unsupported flag still holds the false from the
 * first call.
 */
package com.pelvovel.cameraplus.sdk.appstate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.pelvovel.cameraplus.sdk.common.Event;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Test
    public void updateDialogIsOfferedOnce() {
        AppState appState = new AppState();
        appState.showUpdateDialog(false);
        ShadowLooper.idleMainLooper();
        Event<UpdateViewModel> first = appState.getUpdateViewModel().getValue();
        assertNotNull(first);

        appState.showUpdateDialog(true);
        ShadowLooper.idleMainLooper();
        assertSame(first, appState.getUpdateViewModel().getValue());
        assertFalse(first.getDataIfNotHandled().unsupported);
    }
}
