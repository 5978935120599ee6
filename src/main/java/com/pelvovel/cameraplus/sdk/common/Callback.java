package com.pelvovel.cameraplus.sdk.common;

/**
 * Single result callback.
 */
public interface Callback<T> {
    void onComplete(T result);
}
