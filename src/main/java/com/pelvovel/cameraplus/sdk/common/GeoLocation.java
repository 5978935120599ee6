/*
 * Pairs a coordinate, kept in an android.location.Location, with optional address text. Equality
 * and hashing look only at latitude and longitude, so two instances at the same point with
 * different city names are equal. The latitude and longitude setters write into the held Location
 * object, which setLocation may share with the caller.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.location.Location;

import java.util.Objects;

public class GeoLocation {
    public String address;
    public String city;
    public String country;
    public Location location = new Location("Custom");
    public String state;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GeoLocation) {
            GeoLocation other = (GeoLocation)obj;
            // Exact double comparison; address, city, state and country are ignored.
            return other.getLatitude() == location.getLatitude() && other.getLongitude() == location.getLongitude();
        } else {
            return false;
        }
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public Location getLocation() {
        return location;
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public String getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal instances get equal hashes in
        // sets and maps.
        return Objects.hash(location.getLatitude(), location.getLongitude());
    }

    public boolean isLocationInfoSet() {
        // address is not required; city, state and country must all be non-null.
        return city != null && state != null && country != null;
    }

    public boolean isLocationSet() {
        // A point at exactly 0,0 counts as unset, because that is where a fresh Location starts.
        return location.getLatitude() != 0 || location.getLongitude() != 0;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLatitude(double latitude) {
        location.setLatitude(latitude);
    }

    public void setLocation(Location location) {
        // Null resets to an empty Location at 0,0, so the coordinate getters never hit a null.
        this.location = location != null ? location : new Location("Custom");
    }

    public void setLongitude(double longitude) {
        location.setLongitude(longitude);
    }

    public void setState(String state) {
        this.state = state;
    }
}
