package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * Where a turned frame sits vertically. The int codes are the tb_props "settings.orienation"
 * values, in this order.
 */
public enum VerticalAlignment {
    NONE,
    TOP,
    MIDDLE,
    BOTTOM;

    /**
     * Unknown codes fall back to NONE, the model's default.
     */
    public static VerticalAlignment fromInt(int value) {
        if (value >= 0 && value < values().length) {
            return values()[value];
        }
        return NONE;
    }
}
