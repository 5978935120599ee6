/*
 * Renews the session by posting device, app, location and signing details. The constructor records
 * the session id, an optional location, the last-used time and the default time zone.
 * createRequest then fills the install date, device and app info, config values and the nonce and
 * timestamp of a new Signature into this object before serializing it, so one Signature supplies
 * both body fields and headers. processResponse parses the envelope into RefreshTokenResponse.
 */
package com.pelvovel.cameraplus.sdk.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class represents refresh token request
 */
public class RefreshTokenRequest extends BaseRequest<RefreshTokenResponse> {

    /**
     * Milliseconds and offset are literal text, so the format is right only with a UTC formatter;
     * a time of 10:15:30.789 UTC is written as 10:15:30.000+0000 after the date part.
     */
    public static final String INSTALL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.000+0000";

    @SerializedName("device_model")
    public String deviceModel;

    @SerializedName("device_os")
    public String deviceOS;

    @SerializedName("device_manufacturer")
    public String deviceManufacturer;

    @SerializedName("app_installer_id")
    public String appInstallerId;

    public String bundle;

    @SerializedName("app_ver")
    public String appVersion;

    @SerializedName("ad_id")
    public String adId;

    /**
     * nonce and timestamp are copied from the same Signature that creates the headers, so body and
     * headers agree.
     */
    public String nonce;

    public long timestamp;

    @SerializedName("apikey")
    public String apiKey;

    public String platform;

    @SerializedName("install_date")
    public String installDate;

    @SerializedName("sid")
    public String sessionId;

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    public String city;

    public String state;

    public String country;

    @SerializedName("timezone")
    public String timeZone;

    @SerializedName("lastusedAt")
    public String lastUsedAt;
    
    /**
     * A null location leaves latitude and longitude at 0.0 and the place names null.
     */
    public RefreshTokenRequest(@NonNull String sessionId,
                        @Nullable GeoLocation location,
                        @NonNull String lastUsedAt) {
        this.sessionId = sessionId;
        this.lastUsedAt = lastUsedAt;
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.city = location.getCity();
            this.state = location.getState();
            this.country = location.getCountry();
        }
        // The time zone id is read when the request is built, not when it is sent.
        this.timeZone = TimeZone.getDefault().getID();
    }

    /**
     * Fills the body fields, so it must run before the object is serialized in createRequest.
     */
    private void populate(AppInfo appInfo, ClientConfig config, Signature signature) {
        this.deviceModel = appInfo.getDeviceModel();
        this.deviceOS = appInfo.getDeviceOS();
        this.appVersion = appInfo.getAppVersion();
        this.appInstallerId = appInfo.getAppInstallerId();
        this.deviceManufacturer = appInfo.getDeviceManufacturer();
        this.adId = appInfo.getAdId();
        this.bundle = config.getBundle();
        this.apiKey = config.getApiKey();
        this.nonce = signature.getNonce();
        this.timestamp = signature.getTimestamp();
        this.platform = config.getPlatform();
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        Context applicationContext = client.getApplicationContext();
        // If the package lookup fails, the trace is printed and installDate keeps its previous
        // value, which is null on the first call.
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            // Locale.US keeps the digits ASCII on any device locale, and UTC matches the literal
            // +0000 suffix.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(INSTALL_DATE_FORMAT, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.installDate = simpleDateFormat.format(new Date(firstInstallTime));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each call makes a new Signature, and populate overwrites nonce, timestamp and the other
        // filled fields on this same object.
        Signature signature = new Signature(client.getConfig().getApiSecret());

        populate(client.getAppInfo(), client.getConfig(), signature);

        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getRefreshTokenUrl());
        // Serialized after populate and the install date, so the body holds every filled field.
        String body = client.getGson().toJson(this);
        restRequest.setBody(body);

        Map<String, String> headers = client.createHeaders(signature);
        restRequest.setHeaders(headers);
        restRequest.setMethod(RestRequest.Method.POST);

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<RefreshTokenResponse> processResponse(
            Resource<byte[]> resourceResponse,
            NetworkStatus.Request request,
            CameraPlusClient client) {

        // The anonymous TypeToken keeps the generic type so the parser can build
        // GenericResponse<RefreshTokenResponse>.
        GenericResponse<RefreshTokenResponse> response = client.convertToGenericResponse(resourceResponse, new TypeToken<GenericResponse<RefreshTokenResponse>>() {
        });

        // Passes true, as Register, CheckinList and SessionEvent do.
        client.processGenericResponse(response, resourceResponse, request, true);

        // Any failure keeps the envelope's code and message and any data that was parsed.
        if (resourceResponse.getStatus() != Resource.Status.SUCCESS || response.getData() == null) {
            return Resource.createError(response.getCode(), response.getMessage(), response.getData());
        }

        return Resource.createSuccess(response.getData(), response.getCode());
    }
}
