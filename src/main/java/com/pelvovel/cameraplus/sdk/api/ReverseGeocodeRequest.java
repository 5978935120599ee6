/*
 * Asks the backend to reverse-geocode a latitude/longitude pair and returns the city, state and
 * country as a GeoLocation. The coordinates and API key travel only in the URL query.
 * createRequest sets no body, headers or method, leaving RestRequest's defaults. processResponse
 * converts the ReverseGeocodeResponse payload.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class ReverseGeocodeRequest extends BaseRequest<GeoLocation> {

    public double latitude;
    public double longitude;

    public ReverseGeocodeRequest(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getReverseGeocodeUrl(client.getConfig().getApiKey(),
                latitude, longitude));
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<GeoLocation> processResponse(Resource<byte[]> restResponse,
                                                 NetworkStatus.Request request,
                                                 CameraPlusClient client) {
        GenericResponse<ReverseGeocodeResponse> genericResponse = client.convertToGenericResponse(
                restResponse, new TypeToken<GenericResponse<ReverseGeocodeResponse>>() { });
        client.processGenericResponse(genericResponse, restResponse, request, false);
        // A success status with no data falls through to an error. The error never carries
        // location data, so callers get null rather than a partial GeoLocation.
        if (restResponse.getStatus() == Resource.Status.SUCCESS && genericResponse.getData() != null) {
            GeoLocation location = genericResponse.getData().toGeoLocation();
            return Resource.createSuccess(location, genericResponse.getCode());
        }
        return Resource.createError(genericResponse.getCode(),
                genericResponse.getMessage(), null);
    }
}
