package com.pelvovel.cameraplus.sdk.api;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents refresh token response
 */
public class RefreshTokenResponse {

    /**
     * Only app_id and sid are renamed; userId and deviceId are read under their field names.
     * Missing numbers default to 0 and a missing sid to null.
     */
    @SerializedName("app_id")
    public int appId;

    public int userId;

    @SerializedName("sid")
    public String sessionId;

    public int deviceId;

    /**
     * Return app id from response
     */
    public int getAppId() {
        return appId;
    }

    /**
     * Return device id from response
     */
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Return session id from response
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Return user id from response
     */
    public int getUserId() {
        return userId;
    }
}
