/*
 * Gson target for the reverse-geocode payload. toGeoLocation copies the longName of each address
 * part that is present into a new GeoLocation; for null parts the matching setter is never called.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

public class ReverseGeocodeResponse {

    public AddressPart state;
    public AddressPart country;
    public AddressPart city;

    public AddressPart getCity() {
        return city;
    }

    public AddressPart getCountry() {
        return country;
    }

    public AddressPart getState() {
        return state;
    }

    public GeoLocation toGeoLocation() {
        GeoLocation location = new GeoLocation();
        if (city != null) {
            location.setCity(city.longName);
        }
        if (state != null) {
            location.setState(state.longName);
        }
        if (country != null) {
            location.setCountry(country.longName);
        }
        return location;
    }

    public static class AddressPart {

        /**
         * The only value of an address component this code reads.
         */
        public String longName;
    }
}
