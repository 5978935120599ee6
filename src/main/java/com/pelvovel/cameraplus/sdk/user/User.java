/*
 * Holds the stored user's identity, session and last known place, and decides when the session has
 * expired and when the location should be sent again. Dates travel as strings through
 * DATE_FORMATTER, which getLastUsedAtString and setLastUsedAt(String) share, so values round-trip.
 */
package com.pelvovel.cameraplus.sdk.user;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class User {
    /**
     * Writes and expects a literal ".000+0000": milliseconds are dropped, and the time fields are
     * in UTC to match the offset.
     */
    public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000+0000", Locale.US);
    static { DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC")); }

    public boolean acceptPermissionTerms;
    public int appId;
    public int deviceId;
    public boolean firstTime;
    public int id;
    public Date lastUsedAt;
    public GeoLocation geoLocation;
    public int sessionCount;
    /**
     * Null means no session: isSessionExpired and shouldUpdateLocation both treat it that way.
     */
    public String sessionId;

    /**
     * Starts with an empty GeoLocation so geoLocation is not null before a location is set.
     */
    public User() {
        this.geoLocation = new GeoLocation();
    }

    public int getAppId() {
        return appId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public GeoLocation getGeoLocation() {
        return this.geoLocation;
    }

    public int getId() {
        return this.id;
    }

    public Date getLastUsedAt() {
        return this.lastUsedAt;
    }

    /**
     * Returns null when no last-used time is set.
     */
    public String getLastUsedAtString() {
        String value = null;
        if (this.lastUsedAt != null) {
            value = DATE_FORMATTER.format(this.lastUsedAt);
        }
        return value;
    }

    public int getSessionCount() {
        return this.sessionCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean hasAcceptPermissionTerms() {
        return acceptPermissionTerms;
    }

    public boolean isFirstTime() {
        return this.firstTime;
    }

    /**
     * Never expired without a session id or a last-used time. Minutes are whole, so 30 min 59 s
     * gives 30 and is not expired, while 31 min is.
     */
    public boolean isSessionExpired() {
        if (this.sessionId == null) {
            return false;
        }

        boolean sessionExpired = false;
        if (this.lastUsedAt != null) {
            long diffInMillis = (new Date()).getTime() - this.lastUsedAt.getTime();
            long diffInMinutes = diffInMillis / 1000 / 60;
            if (diffInMinutes > 30) {
                sessionExpired = true;
            }
        }
        return sessionExpired;
    }

    public void setAcceptPermissionTerms(boolean acceptPermissionTerms) {
        this.acceptPermissionTerms = acceptPermissionTerms;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public void setGeoLocation(@NonNull GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A null string leaves the current value; text not matching the format throws ParseException.
     */
    public void setLastUsedAt(String lastUsedAt) throws ParseException {
        if (lastUsedAt != null) {
            this.lastUsedAt = DATE_FORMATTER.parse(lastUsedAt);
        }
    }

    public void setLastUsedAt(Date lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Without a session the distance counts as 0, so the answer is false; otherwise true once the
     * current location is at least 50 m from the stored one, e.g. 50 m gives true, 49.9 m false.
     */
    public boolean shouldUpdateLocation(@NonNull GeoLocation currentLocation) {
        float distanceFromLastLocation = this.sessionId != null ?
                currentLocation.getLocation().distanceTo(this.geoLocation.getLocation()) : 0;
        return distanceFromLastLocation >= 50;
    }
}
