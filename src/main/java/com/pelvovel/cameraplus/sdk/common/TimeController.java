/*
 * Keeps the current place, time and time zone as one SpaceTimeLocation.
 * getCurrentSpaceTimeLocation refreshes the time at most once a minute, and updateLocation swaps
 * the place and picks a matching zone. Both replace the object rather than change it, so a
 * SpaceTimeLocation already handed out keeps its old values.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.Date;
import java.util.TimeZone;

public class TimeController {
    public SpaceTimeLocation spaceTimeLocation = new SpaceTimeLocation(
            new GeoLocation(),
            new Date(),
            TimeZone.getDefault()
    );

    public SpaceTimeLocation getCurrentSpaceTimeLocation() {
        Date now = new Date();
        // Refreshes when the stored date is null or at least 60000 ms old; e.g. a date taken at
        // 10:00:30 is still returned unchanged at 10:01:29.
        if (spaceTimeLocation.getDate() == null || (now.getTime() - spaceTimeLocation.getDate().getTime()) >= 60000L) {
            spaceTimeLocation = new SpaceTimeLocation(
                    spaceTimeLocation.getGeoLocation(),
                    now,
                    spaceTimeLocation.getTimeZone()
            );
        }

        return spaceTimeLocation;
    }

    public void updateLocation(GeoLocation geoLocation) {
        if (geoLocation.isLocationSet()) {
            // The zone ID string from TimeZoneMapper goes to TimeZone.getTimeZone, which returns
            // GMT for an ID it does not recognise.
            TimeZone timeZone = TimeZone.getTimeZone(TimeZoneMapper.fromLocation(
                    geoLocation.getLatitude(),
                    geoLocation.getLongitude()
            ));

            spaceTimeLocation = new SpaceTimeLocation(
                    geoLocation,
                    spaceTimeLocation.getDate(),
                    timeZone
            );
        } else {
            // A point at 0,0 counts as unset, so the device default zone is used; the stored date
            // is kept in both branches.
            spaceTimeLocation = new SpaceTimeLocation(
                    geoLocation,
                    spaceTimeLocation.getDate(),
                    TimeZone.getDefault()
            );
        }
    }
}
