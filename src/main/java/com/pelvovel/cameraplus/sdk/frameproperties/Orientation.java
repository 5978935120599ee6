package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * How a frame is laid out: for portrait (VERTICAL), for landscape (HORIZONTAL), or made for one and
 * turned for the other. The int codes are the tb_props "settings.type" values, in this order.
 */
public enum Orientation {
    VERTICAL,
    HORIZONTAL,
    VERTICAL_HORIZONTAL,
    HORIZONTAL_VERTICAL;

    /**
     * Unknown codes fall back to VERTICAL, the model's default.
     */
    public static Orientation fromInt(int value) {
        if (value >= 0 && value < values().length) {
            return values()[value];
        }
        return VERTICAL;
    }
}
