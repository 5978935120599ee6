package com.pelvovel.cameraplus.sdk.cache;

/**
 * Kind of cached file. The value is stored in the cache table's content_type column.
 */
public enum CacheContent {
    FONT(1),
    IMAGE(2),
    PROPERTY(3),
    RENDER(4),
    AR(5);

    public final int value;

    CacheContent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
