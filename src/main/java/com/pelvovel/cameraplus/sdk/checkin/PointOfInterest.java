/*
 * A place in a check-in with its own frames, name, icon and retailer location, plus a Venue that
 * supplies the id and distance. The constructor starts with an empty frame list and an empty
 * Venue, so cache purging can walk getFrameInfoList and the venue accessors have an object before
 * any setter runs.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.ArrayList;

public class PointOfInterest {

    public int id;
    public int retailerLocationId;
    public String name;
    public String campaignName;
    public Venue venue;
    public String iconUrl;
    public ArrayList<FrameInfo> frameInfoList;

    public PointOfInterest() {
        frameInfoList = new ArrayList<>();
        venue = new Venue();

    }

    public String getCampaignName() {
        return campaignName;
    }

    public int getDistance() {
        return venue.getDistance();
    }

    public ArrayList<FrameInfo> getFrameInfoList() {
        return frameInfoList;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    /**
     * Plain string concatenation: name "Cafe" with venue id "12" gives "Cafe12". A null part
     * prints as "null", and different pairs such as "Cafe1" with "2" give the same key.
     */
    public String getKey() {
        return name + getVenueId();
    }

    public String getName() {
        return name;
    }

    public int getRetailerLocationId() {
        return retailerLocationId;
    }


    public Venue getVenue() {
        return venue;
    }

    public String getVenueId() {
        return venue.getVenueId();
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public void setFrameInfoList(ArrayList<FrameInfo> frameInfoList) {
        this.frameInfoList = frameInfoList;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetailerLocationId(int retailerLocationId) {
        this.retailerLocationId = retailerLocationId;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

}
