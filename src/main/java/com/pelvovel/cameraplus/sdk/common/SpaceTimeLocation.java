/*
 * Bundles a geographic point with a moment and the time zone used to read that moment.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.Date;
import java.util.TimeZone;

public class SpaceTimeLocation {
    public Date date;
    public GeoLocation geoLocation;
    public TimeZone timeZone;

    /**
     * Leaves date null; only the device's default time zone and an empty GeoLocation at 0,0 are
     * filled in.
     */
    public SpaceTimeLocation() {
        geoLocation = new GeoLocation();
        timeZone = TimeZone.getDefault();
    }

    public SpaceTimeLocation(GeoLocation geoLocation, Date date, TimeZone timeZone) {
        this.geoLocation = geoLocation;
        this.date = date;
        this.timeZone = timeZone;

        // A null zone falls back to the device default, while a null geoLocation or date is kept
        // as given.
        if (this.timeZone == null) {
            this.timeZone = TimeZone.getDefault();
        }
    }

    public Date getDate() {
        return date;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    /**
     * Unlike the constructor, this stores null as given.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
