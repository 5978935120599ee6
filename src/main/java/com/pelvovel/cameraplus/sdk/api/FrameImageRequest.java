/*
 * Downloads the image bytes for a frame, a filter or a sticker. createRequest picks one of three
 * URL builders from the frame's own content type and the requested content type, always with
 * caching enabled. processResponse reports the raw result to the client and returns it unchanged.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * This class represents image request
 */
public class FrameImageRequest extends BaseRequest<byte[]> {

    public FrameInfo frameInfo;
    public FrameInfo.ContentType contentType;
    public boolean fromS3;

    /**
     * The two-argument form leaves fromS3 false.
     */
    public FrameImageRequest(FrameInfo frameInfo, FrameInfo.ContentType contentType) {
        this(frameInfo, contentType, false);
    }

    public FrameImageRequest(FrameInfo frameInfo, FrameInfo.ContentType contentType, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.contentType = contentType;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setEnableCaching(true);

        String url;
        // The frame's own content type is checked first: a DEFAULT frame always uses the image URL
        // keyed by retailer id, campaign id and frame id, and the requested contentType is
        // ignored.
        if (frameInfo.getContentType() == FrameInfo.ContentType.DEFAULT) {
            url = client.getUrlList().getFrameImageUrl(
                    frameInfo.getRetailerId(), frameInfo.getCampaignId(), frameInfo.getId(), fromS3);
        } else {
            // For any other frame the requested contentType decides: DEFAULT asks for the filter
            // image and any other value for the sticker image, both keyed by directory name and
            // id.
            if (contentType == FrameInfo.ContentType.DEFAULT) {
                url = client.getUrlList().getFilterImageUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3);
            } else {
                url = client.getUrlList().getStickerImageUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3);
            }
        }

        restRequest.setUrl(url);

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(
            Resource<byte[]> resourceResponse,
            NetworkStatus.Request request,
            CameraPlusClient client) {
        // Only the generic handling runs; the raw bytes come back as received, success or error.
        client.processGenericResponse(null, resourceResponse, request, false);
        return resourceResponse;
    }
}
