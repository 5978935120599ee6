package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.Map;

/**
 * HTTP transport. Every outcome, success or failure, reaches the listener as a Resource.
 */
public interface RestClient {
    void process(RestRequest request, Resource.Listener<byte[]> listener);

    void uploadFile(String url, File file, Map<String, String> headers, String contentType, Resource.Listener<byte[]> listener);
}
