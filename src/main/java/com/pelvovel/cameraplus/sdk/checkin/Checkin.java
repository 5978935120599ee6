/*
 * Holds one check-in result: the location it was fetched for, a display name, the time it was
 * fetched, frames not tied to a place, and points of interest that each carry their own frames.
 * The constructor starts both lists empty, so cache purging can iterate them before any data is
 * set. Getters return the stored lists themselves, so changes made through them affect this
 * object.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.util.ArrayList;
import java.util.Date;

public class Checkin {

    public GeoLocation geoLocation;
    public ArrayList<FrameInfo> globalFrameInfoList;
    public ArrayList<PointOfInterest> pois;

    public String aroundMeName;
    public Date date;

    public Checkin() {
        globalFrameInfoList = new ArrayList<>();
        pois = new ArrayList<>();
    }

    public String getAroundMeName() {
        return aroundMeName;
    }

    public Date getDate() {
        return date;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public ArrayList<FrameInfo> getGlobalFrameInfoList() {
        return globalFrameInfoList;
    }

    public ArrayList<PointOfInterest> getPois() {
        return pois;
    }

    public void setAroundMeName(String aroundMeName) {
        this.aroundMeName = aroundMeName;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setGlobalFrameInfoList(ArrayList<FrameInfo> globalFrameInfoList) {
        this.globalFrameInfoList = globalFrameInfoList;
    }

    public void setPois(ArrayList<PointOfInterest> pois) {
        this.pois = pois;
    }
}
