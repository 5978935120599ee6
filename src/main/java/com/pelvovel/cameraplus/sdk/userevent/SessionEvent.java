package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The base of the session events. Each subclass sets its name and value, and its process method
 * calls super.process before uploading. It stands beside PostEvent, not under it: session events
 * carry a venue id instead of a path and post id, and are stored as SessionEventEntity rows.
 */
@SuppressWarnings("WeakerAccess")
public class SessionEvent {

    public String sessionId, eventName, eventValue, venueId;
    /**
     * Defaults to creation time, not the time process() or toEntity() runs.
     */
    public Date eventDate = new Date();
    public GeoLocation geoLocation;

    public SessionEventEntity toEntity() {
        SessionEventEntity se = new SessionEventEntity();
        se.setEventName(getEventName());
        se.setEventValue(getEventValue());
        se.setSessionId(sessionId);
        se.setLatitude(getGeoLocation().getLatitude());
        se.setLongitude(geoLocation.getLongitude());
        se.setCountry(geoLocation.getCountry());
        se.setState(geoLocation.getState());
        se.setCity(geoLocation.getCity());
        se.setVenueId(venueId);
        se.setEventDate(new SimpleDateFormat(SessionEventEntity.DATE_FORMAT).format(eventDate));
        // Not yet reserved by a sync.
        se.setProcessStep(0);
        return se;
    }

    ///////////////////////////
    //        getters
    ///////////////////////////

    public String getEventName() {
        //always add a value for each event
        if (eventValue == null || eventValue.length() == 0) {
            eventValue = "1";
        }
        return eventName;
    }

    public String getEventValue() {
        if (eventValue == null) {
            eventValue = "";
        }
        return eventValue;
    }

    public GeoLocation getGeoLocation() {
        if (geoLocation == null) {
            geoLocation = new GeoLocation();
        }
        return geoLocation;
    }

    ///////////////////////////
    //  Overridable methods
    ///////////////////////////
    public void process(UserEventReporter reporter) {
        // As in PostEvent: the user's current geo location and session id.
        geoLocation = reporter.getUserRepository().getUser().getGeoLocation();
        sessionId = reporter.getUserRepository().getUser().getSessionId();
    }

    ///////////////////////////
    //        setters
    ///////////////////////////

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }
}
