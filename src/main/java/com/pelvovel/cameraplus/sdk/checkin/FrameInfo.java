/*
 * Describes one frame offered by a check-in: its id, type and content type, campaign and retailer
 * identity, a hint, an optional FrameProperties and a Venue. Cache purging reads id and
 * lastModified, dropping rows for an id once their creation time is earlier than lastModified. The
 * constructor supplies the DEFAULT content type and an empty Venue, so the venue accessors have an
 * object to delegate to until setVenue replaces it.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.venue.Venue;

public class FrameInfo {

    public enum ContentType {
        DEFAULT, STICKER
    }

    public FrameProperties frameProperties;
    public String directoryName;
    public String frameType;
    public ContentType contentType;
    /**
     * id keys cache rows and the purge map; when several entries share an id, only the first one's
     * lastModified is used.
     */
    public int campaignId,id;
    public int retailerId,retailerLocationId;
    public String name;
    public boolean movable;
    public String campaignName;
    public String retailerName;
    /**
     * Compared directly with a cache row's createTimestamp, which comes from
     * System.currentTimeMillis, so both must be in the same unit.
     */
    public long lastModified;
    public String hint;
    public Venue venue;

    public FrameInfo() {
        contentType = ContentType.DEFAULT;
        venue = new Venue();

    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    /**
     * Both category accessors go through venue.getCategory(), so they rely on whatever category
     * the current Venue holds.
     */
    public String getCategoryId() {
        return venue.getCategory().getId();
    }

    public String getCategoryName() {
        return venue.getCategory().getName();
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public FrameProperties getFrameProperties() {
        return frameProperties;
    }

    public String getFrameType() {
        // A missing type reads as an empty string, so callers can compare without a null check; a
        // type set to "" looks the same as one never set.
        return frameType == null ? "" : frameType;
    }

    public String getHint() {
        return hint;
    }

    public int getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public int getRetailerId() {
        return retailerId;
    }

    public int getRetailerLocationId() {
        return retailerLocationId;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public Venue getVenue() {
        return venue;
    }

    public String getVenueId() {
        return venue.getVenueId();
    }

    public boolean isMovable() {
        return movable;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public void setFrameProperties(FrameProperties frameProperties) {
        this.frameProperties = frameProperties;
    }

    public void setFrameType(String frameType) {
        this.frameType = frameType;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetailerId(int retailerId) {
        this.retailerId = retailerId;
    }

    public void setRetailerLocationId(int retailerLocationId) {
        this.retailerLocationId = retailerLocationId;
    }

    public void setRetailerName(String retailerName) {
        this.retailerName = retailerName;
    }

    /**
     * Passing null here makes getVenueId and the category accessors throw NullPointerException.
     */
    public void setVenue(Venue venue) {
        this.venue = venue;
    }

}
