/*
 * Fetches a frame's layout properties as JSON and turns them into a FrameProperties model.
 * createRequest builds the URL from the frame's directory name and id. processResponse parses a
 * successful body with the client's Gson into FramePropertiesResponse and converts it, while parse
 * failures and non-success results become error resources without data.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;

/**
 * This class represents frame properties request
 */
public class FramePropertiesRequest extends BaseRequest<FrameProperties> {

    public FrameInfo frameInfo;
    public boolean fromS3;

    public FramePropertiesRequest(FrameInfo frameInfo, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        // Caching is not enabled here, unlike the font and image requests.
        restRequest.setUrl(client.getUrlList().getFramePropertiesUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3));

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<FrameProperties> processResponse(
            Resource<byte[]> resourceResponse,
            NetworkStatus.Request request,
            CameraPlusClient client) {
        if (resourceResponse.getStatus() == Resource.Status.SUCCESS) {
            // A success with null data is parsed as an empty object, so it yields a
            // FrameProperties built from default field values instead of an error.
            String jsonResponse = resourceResponse.getData() != null ? new String(resourceResponse.getData()) : "{}";
            try {
                FramePropertiesResponse response =
                        client.getGson().fromJson(jsonResponse, FramePropertiesResponse.class);
                return Resource.createSuccess(response.toFrameProperties(), resourceResponse.getCode());
            } catch (JsonSyntaxException e) {
                // Malformed JSON is reported as an error with code "415" and no data rather than
                // throwing.
                return Resource.createError("415", "Invalid json", null);
            }

        }

        // Failures keep the original code and message but drop any data.
        return Resource.createError(resourceResponse.getCode(), resourceResponse.getMessage(), null);
    }
}
