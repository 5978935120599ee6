/*
 * Creates a post on the server for a chosen frame and location. The constructor copies the user's
 * session and geolocation and, when a venue is given, builds a nested venue object. createRequest
 * serializes the request itself with the client's Gson as a signed POST body. processResponse
 * parses the reply envelope into PostResponse and returns an error when the status is not success
 * or no data came back.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.venue.VenueEntity;

import java.util.Map;

/**
 * This class represents post request
 */
public class PostRequest extends BaseRequest<PostResponse> {

    /**
     * SerializedName fixes the JSON key, so renaming the Java field leaves the body unchanged.
     */
    @SerializedName("frame_id")
    public int frameId;

    @SerializedName("location_id")
    public int locationId;

    /**
     * Fields without SerializedName, such as orientation, type and source, use their Java names as
     * JSON keys.
     */
    public int orientation;

    @SerializedName("sid")
    public String sessionId;

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    public String country;

    public String state;

    public String city;

    public String type;

    public String source;

    /**
     * Stays null when no venue is passed to the constructor.
     */
    public ApiVenue fsVenue;

    /**
     * user and its geolocation must both be non-null; the location fields are copied as they are.
     */
    public PostRequest(User user, int frameId, int locationId, int orientation, String source, VenueEntity venue, String type) {
        this.orientation = orientation;
        this.frameId = frameId;
        this.locationId = locationId;
        this.source = source;
        this.type = type;
        this.sessionId = user.getSessionId();
        // Dereferenced without a check, unlike RefreshTokenRequest, which accepts a null location.
        GeoLocation location = user.getGeoLocation();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.country = location.getCountry();
        this.state = location.getState();
        this.city = location.getCity();
        if (venue != null) {
            this.fsVenue = new ApiVenue();
            this.fsVenue.venueId = venue.getId();
            this.fsVenue.address = venue.getAddress();
            this.fsVenue.city = venue.getCity();
            this.fsVenue.country = venue.getCountry();
            this.fsVenue.distance = venue.getDistance();
            this.fsVenue.lat = venue.getLatitude();
            this.fsVenue.lng = venue.getLongitude();
            this.fsVenue.name = venue.getName();
            this.fsVenue.state = venue.getState();
            this.fsVenue.zipCode = venue.getZipCode();
            // The category object is always created alongside a venue, even when its id and name
            // are null.
            this.fsVenue.fsCategory = new ApiVenueCategory();
            this.fsVenue.fsCategory.category_id = venue.getCategoryId();
            this.fsVenue.fsCategory.category_name = venue.getCategoryName();
        }
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {

        // A new Signature is built from the configured API secret on every call and is turned into
        // headers by client.createHeaders.
        Signature signature = new Signature(client.getConfig().getApiSecret());

        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getCreatePostUrl());
        restRequest.setMethod(RestRequest.Method.POST);

        // Every public instance field, fsVenue included, becomes part of the body, so adding a
        // field changes the payload.
        String body = client.getGson().toJson(this);
        restRequest.setBody(body);

        Map<String, String> headers = client.createHeaders(signature);
        restRequest.setHeaders(headers);

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<PostResponse> processResponse(
            Resource<byte[]> resourceResponse,
            NetworkStatus.Request request,
            CameraPlusClient client) {

        // The anonymous TypeToken keeps the full generic type, so the parser can build
        // GenericResponse<PostResponse>.
        GenericResponse<PostResponse> response = client.convertToGenericResponse(resourceResponse, new TypeToken<GenericResponse<PostResponse>>() {
        });

        // false is passed as the last argument, where RefreshTokenRequest passes true.
        client.processGenericResponse(response, resourceResponse, request, false);

        // The error keeps the envelope's code and message and any parsed data; the code and
        // message come from the parsed envelope, not from the raw resource.
        if (resourceResponse.getStatus() != Resource.Status.SUCCESS || response.getData() == null) {
            return Resource.createError(response.getCode(), response.getMessage(), response.getData());
        }

        return Resource.createSuccess(response.getData(), response.getCode());
    }

    /**
     * The private constructors mean that only PostRequest creates these objects.
     */
    public static class ApiVenueCategory {

        public String category_id;

        public String category_name;

        private ApiVenueCategory() {
        }
    }

    public static class ApiVenue {
        public String venueId;
        public String zipCode;
        public String state;
        public String name;
        public double lng;
        public double lat;
        public String country;
        public String address;
        public int distance;
        public String city;

        public ApiVenueCategory fsCategory;

        private ApiVenue() {
        }
    }
}
