/*
 * Sends a signed POST asking for the check-ins around a session and optional location; the request
 * object itself is the JSON body. createRequest makes a Signature from the API secret, copies
 * config and signature values into this object, turns it into JSON with Gson (apikey, sid, lat and
 * lng are the JSON names) and puts the signature in a header. A date switches the URL to the
 * time-travel list. processResponse parses a GenericResponse envelope around CheckinListResponse,
 * runs the shared handling as an API call and converts the data to a Checkin.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CheckinListRequest extends BaseRequest<Checkin> {
    /**
     * Millisecond timestamp with a numeric zone offset such as +0000.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    @SerializedName("apikey")
    public String apiKey;
    public String appType;
    public String bundle;
    public String nonce;
    public String platform;
    @SerializedName("sid")
    public String sessionId;
    public long timestamp;
    public String date;
    @SerializedName("lat")
    public double latitude;
    @SerializedName("lng")
    public double longitude;
    public String city;
    public String state;
    public String country;

    /**
     * Without a location, lat and lng stay 0.0 and city, state and country stay null in the body.
     */
    public CheckinListRequest(@NonNull String sessionId, @Nullable GeoLocation geoLocation) {
        this.sessionId = sessionId;
        if (geoLocation != null) {
            latitude = geoLocation.getLatitude();
            longitude = geoLocation.getLongitude();
            city = geoLocation.getCity();
            state = geoLocation.getState();
            country = geoLocation.getCountry();
        }
    }

    // Requests the check-in list as of the given date
    public CheckinListRequest(@NonNull String sessionId, @Nullable GeoLocation geoLocation, @NonNull Date date) {
        this(sessionId, geoLocation);

        // Locale.US keeps the formatted digits and separators ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        this.date = dateFormat.format(date);
    }

    /**
     * Nonce and timestamp come from the same Signature instance whose value goes into the header,
     * so this must run before the body is written.
     */
    private void populate(ClientConfig config, Signature signature) {
        this.appType = config.getAppType();
        this.apiKey = config.getApiKey();
        this.bundle = config.getBundle();
        this.platform = config.getPlatform();
        this.nonce = signature.getNonce();
        this.timestamp = signature.getTimestamp();
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        Signature signature = new Signature(client.getConfig().getApiSecret());
        populate(client.getConfig(), signature);

        RestRequest request = new RestRequest();
        // Serialized only after populate, so the credentials and signature fields are in the body.
        request.setBody(client.getGson().toJson(this));
        request.setHeaders(client.createHeaders(signature));
        request.setMethod(RestRequest.Method.POST);

        // The date is set only by the three-argument constructor, so its presence picks the
        // time-travel endpoint.
        String url = date == null ?
                client.getUrlList().getCheckinListUrl() :
                client.getUrlList().getTimeTravelCheckinList();
        request.setUrl(url);
        return request;
    }

    @NonNull
    @Override
    public Resource<Checkin> processResponse(Resource<byte[]> data, NetworkStatus.Request request, CameraPlusClient client) {
        GenericResponse<CheckinListResponse> response = client.convertToGenericResponse(data,
                new TypeToken<GenericResponse<CheckinListResponse>>() {
                });
        client.processGenericResponse(response, data, request, true);

        // Needs both a successful transport and parsed data. Otherwise the envelope's code and
        // message are returned, which may be the transport's own values or the "415" fallback.
        if ((data.getStatus() == Resource.Status.SUCCESS) && (response.getData() != null)) {
            Checkin checkin = response.getData().toCheckin();
            return Resource.createSuccess(checkin, response.getCode());
        } else {
            return Resource.createError(response.getCode(), response.getMessage(), null);
        }
    }
}
