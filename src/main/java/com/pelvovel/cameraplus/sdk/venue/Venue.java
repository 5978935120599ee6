/*
 * Plain data holder for a venue. The constructor makes the geo location and the category non-null,
 * and neither has a setter, so callers fill them in place through their getters.
 */
package com.pelvovel.cameraplus.sdk.venue;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

/**
 * A venue as the check-in list sends it. The geo location and the category are created here, since
 * CheckinListResponse fills both in place through their getters.
 */
public class Venue {

    public String venueId;
    public String name;
    public String zipCode;
    /**
     * distance is an int with no unit set here; it holds whatever the caller stores through
     * setDistance or the public field.
     */
    public int distance;
    public GeoLocation geoLocation;
    public Category category;

    /**
     * Starting from non-null objects lets getGeoLocation() and getCategory() be used without null
     * checks, unless the public fields are reassigned.
     */
    public Venue() {
        geoLocation = new GeoLocation();
        category = new Category();
    }

    public Category getCategory() {
        return category;
    }

    public int getDistance() {
        return distance;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public String getName() {
        return name;
    }

    public String getVenueId() {
        return venueId;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    ///////////////////////////
    //       nested class
    ///////////////////////////

    public static class Category {
        /**
         * Both fields stay null until set, since Category starts empty inside the Venue
         * constructor.
         */
        public String id;
        public String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
