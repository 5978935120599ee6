package com.pelvovel.cameraplus.sdk.venue;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * The stored, flat form of a Venue: one row of the venue table, keyed by the venue id. The fields
 * are those the post and session event requests send as fsVenue.
 */
@Entity(tableName = "venue")
public class VenueEntity {

    @PrimaryKey
    @NonNull
    public String id = "";

    public String name;

    public String address;

    public String city;

    public String state;

    public String country;

    @ColumnInfo(name = "zip_code")
    public String zipCode;

    public int distance;

    public double latitude;

    public double longitude;

    @ColumnInfo(name = "category_id")
    public String categoryId;

    @ColumnInfo(name = "category_name")
    public String categoryName;

    public VenueEntity() {
    }

    /**
     * Copies the venue, its geo location and its category. The venue id must not be null.
     */
    @Ignore
    public VenueEntity(Venue venue) {
        id = venue.getVenueId();
        name = venue.getName();
        zipCode = venue.getZipCode();
        distance = venue.getDistance();
        address = venue.getGeoLocation().getAddress();
        city = venue.getGeoLocation().getCity();
        state = venue.getGeoLocation().getState();
        country = venue.getGeoLocation().getCountry();
        latitude = venue.getGeoLocation().getLatitude();
        longitude = venue.getGeoLocation().getLongitude();
        categoryId = venue.getCategory().getId();
        categoryName = venue.getCategory().getName();
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public int getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
