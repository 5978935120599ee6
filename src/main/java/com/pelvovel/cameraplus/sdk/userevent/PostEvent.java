/*
 * Base event record. Fields are set directly or through setters, process copies the session id and
 * geolocation from the reporter's current user, and toEntity flattens everything into a
 * PostEventEntity with a formatted timestamp. Several getters replace null or empty fields with
 * defaults as a side effect, so reading can change state. eventDate is the construction time
 * unless replaced.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class PostEvent {

    public String sessionId, eventName, eventValue, path;
    public long postId;
    public Date eventDate = new Date();
    public GeoLocation geoLocation;

    /**
     * path starts empty here, while the one-argument constructor stores whatever it is given.
     */
    public PostEvent() {
        super();
        path = "";
    }

    @SuppressWarnings("unused")
    public PostEvent(String path) {
        this.path = path;
    }

    public PostEventEntity toEntity(){
        PostEventEntity pe = new PostEventEntity();
        pe.setPath(path);
        pe.setPostId(postId);
        pe.setSessionId(sessionId);
        pe.setEventName(eventName);
        pe.setEventValue(eventValue);
        // getGeoLocation creates an empty GeoLocation when none is set, and the later lines read
        // the field directly. It must stay the first geoLocation access in this method.
        pe.setLatitude(getGeoLocation().getLatitude());
        pe.setLongitude(geoLocation.getLongitude());
        pe.setCountry(geoLocation.getCountry());
        pe.setState(geoLocation.getState());
        pe.setCity(geoLocation.getCity());
        // Formats with milliseconds and a numeric zone offset, such as +0200, in the device's
        // default time zone. A new formatter per call keeps SimpleDateFormat unshared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        pe.setEventDate(sdf.format(eventDate));
        return pe;
    }

    ///////////////////////////
    //        getters
    ///////////////////////////

    public Date getEventDate() {
        if(eventDate == null) {
            eventDate = new Date();
        }
        return eventDate;
    }

    public String getEventName() {
        //always add a value for each event
        if(eventValue == null || eventValue.length() == 0) {
            eventValue = "1";
        }
        return eventName;
    }

    public String getEventValue() {
        // null becomes "" but an empty string is kept as is. If getEventName ran first, both cases
        // would already be "1".
        if(eventValue == null) {
            eventValue = "";
        }
        return eventValue;
    }

    public GeoLocation getGeoLocation(){
        if(geoLocation == null) {
            geoLocation = new GeoLocation();
        }
        return geoLocation;
    }

    public String getPath() {
        return path;
    }

    @SuppressWarnings("unused")
    public long getPostId() {
        return postId;
    }

    @SuppressWarnings("unused")
    public String getSessionId() {
        return sessionId;
    }

    ///////////////////////////
    //  Overridable methods
    ///////////////////////////
    public void process(UserEventReporter reporter) {
        // Overwrites any geolocation or session id set earlier with those of the cached User
        // returned by the user repository.
        geoLocation = reporter.getUserRepository().getUser().getGeoLocation();
        sessionId = reporter.getUserRepository().getUser().getSessionId();
    }

    ///////////////////////////
    //        setters
    ///////////////////////////

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @SuppressWarnings("unused")
    public void setPostId(long postId) {
        this.postId = postId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    ///////////////////////////
    //       nested class
    ///////////////////////////

    public static class Names {
        public static final String STICKER_POSITION = "sticker_position";
        public static final String SHARE_CHANNEL_MORE = "share_channel_more";
        public static final String SHARE_CHANNEL_FACEBOOK = "share_channel_facebook";
        public static final String SHARE_CHANNEL_TWITTER = "share_channel_twitter";
        public static final String SHARE_CHANNEL_INSTAGRAM = "share_channel_instagram";
        public static final String SHARE_CHANNEL_SNAPCHAT = "share_channel_snapchat";
        public static final String SHARE_CHANNEL_EMAIL = "share_channel_email";
        public static final String SHARE_CHANNEL_TEXT = "share_channel_text";

    }
}
