/*
 * Builds the user-registration POST. The constructor captures location and time zone.
 * createRequest then adds the install date, a fresh Signature, and the device, app and config
 * values, and serializes the whole object with the client's Gson as the body. The same Signature
 * instance supplies the nonce and timestamp written into the body and the request headers, so both
 * describe one signing. processResponse turns the server reply into a RegisterUserResponse
 * resource.
 */
package com.pelvovel.cameraplus.sdk.api;

import android.content.Context;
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
import java.util.TimeZone;

public class RegisterUserRequest extends BaseRequest<RegisterUserResponse> {

    /**
     * The ".000" and "+0000" parts are quoted literals, so milliseconds always print as 000 and
     * the offset text is fixed; for example a firstInstallTime of 0 formats as
     * 1970-01-01T00:00:00.000+0000.
     */
    public static final String INSTALL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.000+0000";

    @SerializedName("hwId")
    public String hardwareId;
    @SerializedName("devicetype")
    public String deviceType;
    @SerializedName("device_os")
    public String deviceOS;
    @SerializedName("app_ver")
    public String appVersion;
    @SerializedName("app_id")
    public int appId;
    @SerializedName("app_installer_id")
    public String appInstallerId;
    @SerializedName("install_date")
    public String installDate;
    @SerializedName("device_manufacturer")
    public String deviceManufacturer;
    @SerializedName("device_model")
    public String deviceModel;
    /**
     * Stays 0.0, like longitude, when the constructor gets no location.
     */
    @SerializedName("lat")
    public double latitude;
    @SerializedName("lng")
    public double longitude;
    public String country;
    public String state;
    public String city;
    public String platform;
    public String bundle;
    @SerializedName("ad_id")
    public String adId;
    @SerializedName("timezone")
    public String timeZone;
    /**
     * Replaced by a new instance on every populate call, so values from an earlier call are not
     * merged in.
     */
    public Data data;
    @SerializedName("apikey")
    public String apiKey;
    public String nonce;
    public long timestamp;

    public RegisterUserRequest(@Nullable GeoLocation location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            city = location.getCity();
            state = location.getState();
            country = location.getCountry();
        }
        // Takes the device's default zone ID at construction, not when the request is built or
        // sent.
        timeZone = TimeZone.getDefault().getID();
    }

    /**
     * Overwrites the device, app, config and signature fields on each call. It must run before
     * serialization in createRequest, or those fields would go out at their defaults or stale.
     */
    private void populate(AppInfo info, ClientConfig config, Signature signature) {
        this.hardwareId = info.getHardwareId();
        this.deviceType = info.getDeviceType();
        this.deviceOS = info.getDeviceOS();
        this.appVersion = info.getAppVersion();
        this.appId = info.getAppId();
        this.appInstallerId = info.getAppInstallerId();
        this.deviceModel = info.getDeviceModel();
        this.deviceManufacturer = info.getDeviceManufacturer();
        this.adId = info.getAdId();
        this.data = new Data();
        this.data.type = info.getDataType();
        this.data.regToken = info.getNotificationToken();
        this.data.fullName = info.getDeviceName();

        this.bundle = config.getBundle();
        this.apiKey = config.getApiKey();

        this.nonce = signature.getNonce();
        this.timestamp = signature.getTimestamp();
        this.platform = config.getPlatform();
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        Context context = client.getApplicationContext();
        try {
            // firstInstallTime is milliseconds since the epoch, the unit Date expects.
            long installTimeMiliseconds = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).firstInstallTime;
            SimpleDateFormat installDateFormat = new SimpleDateFormat(INSTALL_DATE_FORMAT, Locale.US);
            // The pattern states a +0000 offset, so format in UTC
            installDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            installDate = installDateFormat.format(new Date(installTimeMiliseconds));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Created before populate because populate copies its nonce and timestamp into the body.
        Signature signature = new Signature(client.getConfig().getApiSecret());
        populate(client.getAppInfo(), client.getConfig(), signature);

        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getUserRegistrationUrl());
        // Serialized only after every field is set, so the body holds the constructor's location
        // plus everything populate and the install-date step wrote.
        restRequest.setBody(client.getGson().toJson(this));
        restRequest.setHeaders(client.createHeaders(signature));
        restRequest.setMethod(RestRequest.Method.POST);
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<RegisterUserResponse> processResponse(Resource<byte[]> restResponse,
                                                          NetworkStatus.Request request,
                                                          CameraPlusClient client) {
        GenericResponse<RegisterUserResponse> genericResponse = client.convertToGenericResponse(
                restResponse, new TypeToken<GenericResponse<RegisterUserResponse>>() { });
        client.processGenericResponse(genericResponse, restResponse, request, true);
        // Success needs both a successful transport status and a non-null payload; SUCCESS with no
        // data still yields an error resource.
        if (restResponse.getStatus() == Resource.Status.SUCCESS && genericResponse.getData() != null) {
            return Resource.createSuccess(genericResponse.getData(), genericResponse.getCode());
        }
        // The error keeps the server's code, message and any data it returned.
        return Resource.createError(genericResponse.getCode(),
                genericResponse.getMessage(), genericResponse.getData());
    }

    public static class Data {

        public String type;
        public String regToken;
        public String fullName;

        /**
         * Private, so only the enclosing request creates Data, in populate.
         */
        private Data() {}
    }
}
