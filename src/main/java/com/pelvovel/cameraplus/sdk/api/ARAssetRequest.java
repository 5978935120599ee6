/*
 * Builds the request that fetches one AR asset of a frame as raw bytes, with caching turned on, at
 * a URL made from the frame's retailer, campaign and frame ids plus the asset name. The response
 * goes through the client's shared handling and is then returned unchanged.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class ARAssetRequest extends BaseRequest<byte[]> {
    public ARAsset arAsset;
    public FrameInfo frameInfo;
    public boolean fromS3;

    public ARAssetRequest(FrameInfo frameInfo, ARAsset arAsset) {
        this(frameInfo, arAsset, false);
    }

    /**
     * The fromS3 flag is passed unchanged to UrlList, which picks the asset URL.
     */
    public ARAssetRequest(FrameInfo frameInfo, ARAsset arAsset, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.arAsset = arAsset;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest request = new RestRequest();
        request.setEnableCaching(true);
        request.setUrl(client.getUrlList().getArAssetUrl(
                frameInfo.getRetailerId(), frameInfo.getCampaignId(), frameInfo.getId(), arAsset.getName(), fromS3));
        return request;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(Resource<byte[]> resource, NetworkStatus.Request request, CameraPlusClient client) {
        // A null envelope skips the update-dialog check. With isApiCall false, only a
        // no-connection failure marks the network request; other errors are passed on silently.
        client.processGenericResponse(null, resource, request, false);
        return resource;
    }
}
