/*
 * Walks LocationStatus through two resumes, one before and one after the fine location permission
 * is granted. The provider must listen only once permission is there, and a fix pushed into its
 * callback must reach both LocationLiveData and hasLocationBeenFound.
 */
package com.pelvovel.goldcamera.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.LocationResult;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationStatusTest {

    @Test
    public void fixIsDeliveredOnlyOnceLocationPermissionIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // High-accuracy mode is what makes isLocationServiceOn report true after the second
        // resume.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationLiveData locationData = new LocationLiveData(app, new AndroidPermissionChecker(app));
        LocationStatus status = new LocationStatus(new AndroidPermissionChecker(app), locationData);
        // Gives hasLocationBeenFound an observer for the whole test; the observer itself does
        // nothing.
        status.hasLocationBeenFound().observeForever(found -> { });

        status.onActivityResume();
        assertFalse(status.getLocationPermission().getValue());
        assertFalse(locationData.locationProvider.isListening());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        status.onActivityResume();
        assertTrue(status.getLocationPermission().getValue());
        assertTrue(status.isLocationServiceOn().getValue());
        assertTrue(locationData.locationProvider.isListening());
        // Listening alone sets nothing: the value stays null until a fix arrives.
        assertNull(status.hasLocationBeenFound().getValue());

        Location fix = new Location("fused");
        fix.setLatitude(40.7580);
        fix.setLongitude(-73.9855);
        // Calls the provider's callback directly with a one-fix result instead of waiting for a
        // real location client.
        locationData.locationProvider.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // Runs queued main-looper work, so the delivered fix has reached the LiveData values
        // before they are read.
        ShadowLooper.idleMainLooper();

        assertEquals(40.7580, locationData.getValue().getLatitude(), 1e-6);
        assertTrue(status.hasLocationBeenFound().getValue());
    }
}
