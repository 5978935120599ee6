/*
 * Checks that TimeController takes the time zone of the coordinate it is given, for three places
 * on different continents. Every zoneAt call reuses one controller, so the zone must follow each
 * new location rather than keep the first.
 */
package com.pelvovel.cameraplus.sdk.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeControllerTest {

    @Test
    public void placeSetsTheZoneOfItsCoordinate() {
        TimeController controller = new TimeController();
        assertEquals("America/New_York", zoneAt(controller, 40.758, -73.985));
        assertEquals("Europe/Paris", zoneAt(controller, 48.858, 2.294));
        assertEquals("Asia/Tokyo", zoneAt(controller, 35.66, 139.70));
    }

    /**
     * Only latitude and longitude are set; the zone is read back as its ID from the controller's
     * current space-time location.
     */
    static String zoneAt(TimeController controller, double latitude, double longitude) {
        GeoLocation place = new GeoLocation();
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        controller.updateLocation(place);
        return controller.getCurrentSpaceTimeLocation().getTimeZone().getID();
    }
}
