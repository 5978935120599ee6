package com.pelvovel.goldcamera.util;

/**
 * Angle helpers for the rotating bar buttons.
 */
public class MathUtils {

    /**
     * The turn, in degrees within (-180, 180], that brings currentDegrees to targetDegrees the
     * short way round. From 350 to 0 it is 10; from 0 to 270 it is -90.
     */
    public static float getShortestRotation(float currentDegrees, int targetDegrees) {
        float delta = (targetDegrees - currentDegrees) % 360f;
        if (delta > 180f) {
            delta -= 360f;
        } else if (delta <= -180f) {
            delta += 360f;
        }
        return delta;
    }
}
