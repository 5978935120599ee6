/*
 * Holds the registration reply as read through Gson: app_id and sid map to appId and sessionId,
 * the other fields match their JSON names, and absent values keep their defaults of 0, false or
 * null.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.google.gson.annotations.SerializedName;

public class RegisterUserResponse {

    @SerializedName("app_id")
    public int appId;
    public int deviceId;
    public int userId;
    @SerializedName("sid")
    public String sessionId;
    public boolean firstTime;

    public int getAppId() {
        return appId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isFirstTime() {
        return firstTime;
    }
}
