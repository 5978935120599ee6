/*
 * Fetches a font file as raw bytes. createRequest builds a request with caching enabled, taking
 * its URL from the client's URL list for the font name and storage flag, and processResponse
 * passes the raw result to the client's generic handler before returning it unchanged.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;

public class FrameFontRequest extends BaseRequest<byte[]> {

    public String fontName;
    public boolean fromS3;

    /**
     * fromS3 defaults to false here; the URL list decides what the flag selects.
     */
    public FrameFontRequest(@NonNull String fontName) {
        this(fontName, false);
    }

    public FrameFontRequest(@NonNull String fontName, boolean fromS3) {
        this.fontName = fontName;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setUrl(client.getUrlList().getFontFileUrl(fontName, fromS3));
        restRequest.setEnableCaching(true);
        return restRequest;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(
            Resource<byte[]> resourceResponse,
            NetworkStatus.Request request,
            CameraPlusClient client) {
        // Binary content has no parsed envelope, so null stands in for the generic response and
        // false is the last argument; the bytes are returned whatever their status.
        client.processGenericResponse(null, resourceResponse, request, false);
        return resourceResponse;
    }
}
