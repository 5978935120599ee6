/*
 * Names the four right-angle screen rotations and maps any angle in degrees to the nearest one.
 */
package com.pelvovel.cameraplus.sdk.common;

public enum ScreenOrientation {
    PORTRAIT(0),
    LANDSCAPE(90),
    REVERSE_PORTRAIT(180),
    REVERSE_LANDSCAPE(270);

    public final int angle;

    ScreenOrientation(int angle) {
        this.angle = angle;
    }

    public static ScreenOrientation fromAngle(int degrees) {
        degrees = degrees % 360;
        // Java's % keeps the sign, so -90 stays -90 after the line above and then becomes 270
        // here, giving REVERSE_LANDSCAPE.
        degrees = degrees < 0 ? degrees + 360 : degrees;
        // Boundaries belong to the lower bucket: 45 gives PORTRAIT, 135 LANDSCAPE, 225
        // REVERSE_PORTRAIT, 315 REVERSE_LANDSCAPE, and 316 through 359 give PORTRAIT.
        if (degrees > 45 && degrees <= 315) {
            if (degrees <= 135) {
                return LANDSCAPE;
            } else if (degrees <= 225) {
                return REVERSE_PORTRAIT;
            } else {
                return REVERSE_LANDSCAPE;
            }
        } else {
            return PORTRAIT;
        }
    }

    public int getAngle() {
        return angle;
    }

    public boolean isPortrait() {
        return this == PORTRAIT || this == REVERSE_PORTRAIT;
    }
}
