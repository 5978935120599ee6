package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * Where a turned frame sits horizontally. The int codes are the tb_props "settings.alignment"
 * values, in this order.
 */
public enum HorizontalAlignment {
    NONE,
    LEFT,
    CENTER,
    RIGHT;

    /**
     * Unknown codes fall back to NONE, the model's default.
     */
    public static HorizontalAlignment fromInt(int value) {
        if (value >= 0 && value < values().length) {
            return values()[value];
        }
        return NONE;
    }
}
