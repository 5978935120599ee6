/*
 * Uploads a batch of user events in one signed POST. The constructor turns each PostEventEntity
 * into an ApiPostEvent whose field names become the JSON keys. createRequest serializes the whole
 * request with the client's Gson, sets a long timeout and signed headers, and processResponse
 * reduces the reply to a success or an error without data.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.userevent.PostEventEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class represents post events request
 */
public class PostEventRequest extends BaseRequest<Void> {

    /**
     * The only instance field, so the body is an object with a single "data" array; the static
     * TIMEOUT is left out by Gson.
     */
    public List<ApiPostEvent> data;

    /**
     * 3 * 60 * 1000 = 180000 milliseconds.
     */
    public static final int TIMEOUT = 3 * 60 * 1000; // 3 minutes

    /**
     * The array must be non-null; events keep their order, and an empty array sends an empty list.
     */
    public PostEventRequest(PostEventEntity[] postEvents) {
        data = new ArrayList<>(postEvents.length);
        for (PostEventEntity postEvent : postEvents) {
            data.add(new ApiPostEvent(postEvent));
        }
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getPostEventUrl());
        restRequest.setMethod(RestRequest.Method.POST);

        // Serializing this object means any public instance field added here becomes part of the
        // body.
        String body = client.getGson().toJson(this);

        restRequest.setBody(body);
        restRequest.setTimeout(TIMEOUT);
        // A new Signature is made from the configured API secret on every call, and
        // client.createHeaders turns it into the request headers.
        Signature signature = new Signature(client.getConfig().getApiSecret());
        Map<String, String> headers = client.createHeaders(signature);
        restRequest.setHeaders(headers);

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<Void> processResponse(Resource<byte[]> resourceResponse, NetworkStatus.Request request, CameraPlusClient client) {

        // A success carries no payload, only the status code.
        if (resourceResponse.getStatus() == Resource.Status.SUCCESS) {
            return Resource.createSuccess(null, resourceResponse.getCode());
        }

        return Resource.createError(resourceResponse.getCode(), resourceResponse.getMessage(), null);
    }

    /**
     * Field names are used as the JSON keys as written, which is why they are snake_case.
     */
    public static class ApiPostEvent {
        public long post_id;
        public String sid;
        public String event_name;
        public String event_value;
        public double lat;
        public double lng;
        public String country;
        public String state;
        public String city;
        public String event_date;

        public ApiPostEvent(PostEventEntity postEventEntity) {
            this.post_id = postEventEntity.getPostId();
            this.sid = postEventEntity.getSessionId();
            this.event_name = postEventEntity.getEventName();
            this.event_value = postEventEntity.getEventValue();
            this.lat = postEventEntity.getLatitude();
            this.lng = postEventEntity.getLongitude();
            this.country = postEventEntity.getCountry();
            this.state = postEventEntity.getState();
            this.city = postEventEntity.getCity();
            this.event_date = postEventEntity.getEventDate();
        }
    }
}
