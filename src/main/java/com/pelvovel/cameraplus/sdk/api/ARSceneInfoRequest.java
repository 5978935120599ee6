/*
 * Fetches a frame's AR scene description and turns the JSON body into an ARScene. On success the
 * body is parsed into ARSceneInfoResponse and converted; on failure the transport's code and
 * message are carried into an error resource. The shared client handling is not called.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.ar.ARScene;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class ARSceneInfoRequest extends BaseRequest<ARScene> {
    public FrameInfo frameInfo;
    public boolean fromS3;

    public ARSceneInfoRequest(FrameInfo frameInfo) {
        this(frameInfo, false);
    }

    public ARSceneInfoRequest(FrameInfo frameInfo, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest request = new RestRequest();
        request.setUrl(client.getUrlList().getARSceneUrl(
                frameInfo.getRetailerId(), frameInfo.getCampaignId(), frameInfo.getId(), fromS3));
        return request;
    }

    @NonNull
    @Override
    public Resource<ARScene> processResponse(Resource<byte[]> resource, NetworkStatus.Request request, CameraPlusClient client) {
        // A missing body becomes "{}", which parses to a response with null scenes and so yields a
        // scene with no assets.
        String responseStr = resource.getData() != null ? new String(resource.getData()) : "{}";

        if (resource.getStatus() == Resource.Status.SUCCESS) {
            try {
                ARSceneInfoResponse response = client.getGson().fromJson(responseStr, ARSceneInfoResponse.class);
                ARScene scene = response.toARScene();
                return Resource.createSuccess(scene, resource.getCode());
            } catch (JsonSyntaxException e) {
                // Malformed JSON is reported with the fixed code "415", and the transport code is
                // dropped.
                return Resource.createError("415", "Invalid json", null);
            }
        } else {
            // Failed transport keeps its code and message, but no data is returned.
            return Resource.createError(resource.getCode(), resource.getMessage(), null);
        }
    }
}
