/*
 * Checks that getShortestRotation gives the signed turn of at most half a circle from a current
 * angle to a target, even when the current angle is past a full turn.
 */
package com.pelvovel.goldcamera.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MathUtilsTest {

    @Test
    public void shortestRotationTurnsTheShortWayRound() {
        assertEquals(90f, MathUtils.getShortestRotation(0f, 90), 0f);
        assertEquals(-90f, MathUtils.getShortestRotation(0f, 270), 0f);
        assertEquals(10f, MathUtils.getShortestRotation(350f, 0), 0f);
        // A button already turned past a full circle by earlier rotations.
        assertEquals(-90f, MathUtils.getShortestRotation(450f, 0), 0f);
        // An exact half turn, 90 to 270, comes out as +180, not -180.
        assertEquals(180f, MathUtils.getShortestRotation(90f, 270), 0f);
    }
}
