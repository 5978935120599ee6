package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * One backend call: builds its RestRequest and turns the raw reply into a typed Resource.
 * Requests are serialized with Gson, so this class holds no instance fields.
 */
public abstract class BaseRequest<T> {

    @NonNull
    public abstract RestRequest createRequest(CameraPlusClient client);

    @NonNull
    public abstract Resource<T> processResponse(Resource<byte[]> response, NetworkStatus.Request networkRequest, CameraPlusClient client);
}
