/*
 * Holds one post event as a row of post_event. The DAO reads and writes its fields directly, and
 * PostEventRepository uses the getters and setters. id identifies the row, and processStep carries
 * the row's sync state.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A stored post event: one row of post_event, kept until a sync has uploaded it. The columns follow
 * session_event, with the post's id and the photo's path in place of the venue.
 */
@Entity(tableName = "post_event")
public class PostEventEntity {

    /**
     * 0 means the event is not yet stored: the insert turns it into NULL and SQLite assigns the
     * id. The DAO does not copy that id back into the entity.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Primitive, so it is stored NOT NULL, and an event whose post was never set keeps 0.
     */
    @ColumnInfo(name = "post_id")
    public long postId;

    public String path;

    /**
     * May still be null when the event is stored; sync fills it in from the current user before
     * upload.
     */
    public String sessionId;

    @ColumnInfo(name = "event_name")
    public String eventName;

    @ColumnInfo(name = "event_value")
    public String eventValue;

    /**
     * latitude and longitude are primitives stored NOT NULL, so a missing location reads as 0.0,
     * not null.
     */
    public double latitude;

    public double longitude;

    public String country;

    public String state;

    public String city;

    @ColumnInfo(name = "event_date")
    public String eventDate;

    /**
     * Starts at 0 for a new entity. Sync sets it to 1 to reserve the row and back to 0 when the
     * upload fails.
     */
    @ColumnInfo(name = "process_step")
    public int processStep;

    /**
     * Needed to build entities from query rows, after which every field is set.
     */
    public PostEventEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public int getProcessStep() {
        return processStep;
    }

    public void setProcessStep(int processStep) {
        this.processStep = processStep;
    }
}
