/*
 * Maps one row of session_event: a named event with its value, session, location, venue, date text
 * and a process_step marker that SessionEventRepository uses to track upload state. Room maps each
 * field to the column named by @ColumnInfo or, without it, to a column with the field's own name.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "session_event")
public class SessionEventEntity {

    /**
     * Pattern with milliseconds and a numeric time-zone offset, matching the text kept in
     * eventDate, which is stored as TEXT rather than as a timestamp.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * With autoGenerate, an id of 0 on insert lets SQLite assign the next value.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "event_name")
    public String eventName;

    @ColumnInfo(name = "event_value")
    public String eventValue;

    public String sessionId;

    /**
     * Primitive doubles map to NOT NULL REAL columns and stay 0.0 when never set.
     */
    public double latitude;

    public double longitude;

    public String country;

    public String state;

    public String city;

    @ColumnInfo(name = "venue_id")
    public String venueId;

    @ColumnInfo(name = "event_date")
    public String eventDate;

    /**
     * 0 while waiting to be sent and 1 while reserved for an upload, as set by
     * SessionEventRepository.sync.
     */
    @ColumnInfo(name = "process_step")
    public int processStep;

    /**
     * Room builds instances through this no-argument constructor when it reads rows.
     */
    public SessionEventEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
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

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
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
