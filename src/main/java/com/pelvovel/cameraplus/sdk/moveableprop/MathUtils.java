package com.pelvovel.cameraplus.sdk.moveableprop;

import android.graphics.PointF;

/**
 * Geometry used to hit-test movable stickers.
 */
public class MathUtils {

    /**
     * True if p lies inside triangle abc or on its edge, whatever the winding of the corners.
     */
    public static boolean pointInTriangle(PointF p, PointF a, PointF b, PointF c) {
        float d1 = sign(p, a, b);
        float d2 = sign(p, b, c);
        float d3 = sign(p, c, a);
        boolean hasNegative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPositive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNegative && hasPositive);
    }

    /**
     * Which side of the line from a to b the point p is on (the z of the cross product).
     */
    public static float sign(PointF p, PointF a, PointF b) {
        return (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y);
    }
}
