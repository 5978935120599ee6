/*
 * Uploads a batch of stored session events. The constructor turns each SessionEventEntity into an
 * ApiSessionEvent and attaches venue details looked up in the VenueRepository. createRequest
 * serializes the list as a signed POST body with a long timeout. processResponse counts the upload
 * as successful only when the server's own code is the string "200".
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.userevent.SessionEventEntity;
import com.pelvovel.cameraplus.sdk.venue.VenueEntity;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.util.ArrayList;
import java.util.List;

public class SessionEventRequest extends BaseRequest<Void> {

    /**
     * 180 * 1000 = 180000, passed to setTimeout for this upload only.
     */
    public static final int TIMEOUT = 180 * 1000;

    /**
     * One entry per input event, in the array's order.
     */
    public List<ApiSessionEvent> data;

    public SessionEventRequest(SessionEventEntity[] events, VenueRepository venueRepository) {
        // A null events array throws here; an empty one yields an empty list, which createRequest
        // still posts.
        this.data = new ArrayList<>(events.length);
        for (SessionEventEntity event : events) {
            // Looked up once per event, so events sharing a venue ID repeat the lookup; a null
            // result leaves fsVenue null for that event.
            VenueEntity venue = venueRepository.getVenue(event.getVenueId());
            this.data.add(new ApiSessionEvent(event, venue));
        }
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getSessionEventUrl());
        restRequest.setMethod(RestRequest.Method.POST);
        restRequest.setBody(client.getGson().toJson(this));
        restRequest.setTimeout(TIMEOUT);
        // A fresh Signature is made only for the headers. Unlike registration, its nonce and
        // timestamp are not written into the body.
        restRequest.setHeaders(client.createHeaders(new Signature(client.getConfig().getApiSecret())));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<Void> processResponse(Resource<byte[]> restResponse, NetworkStatus.Request request,
                                          CameraPlusClient client) {
        GenericResponse<String> genericResponse = client.convertToGenericResponse(
                restResponse, new TypeToken<GenericResponse<String>>() { });
        client.processGenericResponse(genericResponse, restResponse, request, true);
        // Transport success alone is not enough, and the null check makes a missing code count as
        // failure instead of throwing.
        if (restResponse.getStatus() == Resource.Status.SUCCESS && genericResponse.getCode() != null
                && genericResponse.getCode().equals("200")) {
            return Resource.createSuccess(null, restResponse.getCode());
        }
        // Unlike the other requests, the error takes its code and message from the raw transport
        // response, not the parsed generic response.
        return Resource.<Void>createError(restResponse.getCode(), restResponse.getMessage(),
                null);
    }

    public static class ApiSessionEvent {

        /**
         * These snake_case names are used as the JSON keys under Gson's default naming, since no
         * SerializedName is given.
         */
        public String event_name;
        public String event_value;
        public String event_date;
        public double lat;
        public double lng;
        public String country;
        public String state;
        public String city;
        public String sid;
        public String venueId;
        /**
         * Null when the repository found no venue for the event.
         */
        public ApiVenue fsVenue;

        public ApiSessionEvent(SessionEventEntity event, VenueEntity venue) {
            this.sid = event.getSessionId();
            this.event_name = event.getEventName();
            this.event_value = event.getEventValue();
            this.lat = event.getLatitude();
            this.lng = event.getLongitude();
            this.country = event.getCountry();
            this.state = event.getState();
            this.city = event.getCity();
            this.venueId = event.getVenueId();
            this.event_date = event.getEventDate();
            if (venue != null) {
                fsVenue = new ApiVenue();
                fsVenue.venueId = venue.getId();
                fsVenue.address = venue.getAddress();
                fsVenue.city = venue.getCity();
                fsVenue.country = venue.getCountry();
                fsVenue.distance = venue.getDistance();
                fsVenue.lat = venue.getLatitude();
                fsVenue.lng = venue.getLongitude();
                fsVenue.name = venue.getName();
                fsVenue.state = venue.getState();
                fsVenue.zipCode = venue.getZipCode();
                fsVenue.fsCategory = new ApiVenueCategory();
                fsVenue.fsCategory.category_id = venue.getCategoryId();
                fsVenue.fsCategory.category_name = venue.getCategoryName();
            }
        }
    }

    public static class ApiVenue {

        public int distance;
        public double lat;
        public double lng;
        public String name;
        public String address;
        public String city;
        public String state;
        public String country;
        public String zipCode;
        public String venueId;
        public ApiVenueCategory fsCategory;

        /**
         * Private, so only ApiSessionEvent builds these, and only when a venue exists.
         */
        private ApiVenue() {}
    }

    public static class ApiVenueCategory {

        public String category_id;
        public String category_name;

        private ApiVenueCategory() {}
    }
}
