/*
 * Chooses an output size and a frame-rate range for one camera and bundles them with its
 * CameraInfo. createCameraConfig first decides, from display rotation and sensor orientation,
 * whether the requested width and height must be swapped. It then asks chooseSize for an exact
 * aspect-ratio match, falling back to any ratio. It asks chooseFpsRange for a variable range,
 * falling back to fixed ones. The result is null when no size or no range can be found, so callers
 * must check it.
 */
package com.pelvovel.goldcamera.camera;

import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import timber.log.Timber;

public class CameraConfig {

    public Size bestSize;

    public Range<Integer> bestFpsRange;

    public CameraInfo cameraInfo;

    /**
     * True when the requested width and height were exchanged before matching, so bestSize is in
     * the swapped order rather than the order passed to createCameraConfig.
     */
    public boolean swappedDimensions;

    public CameraConfig(CameraInfo cameraInfo, Size bestSize
            , Range<Integer> bestFpsRange, boolean swappedDimensions) {
        this.cameraInfo = cameraInfo;
        this.bestSize = bestSize;
        this.bestFpsRange = bestFpsRange;
        this.swappedDimensions = swappedDimensions;
    }

    /**
     * Scores each range by the distance from aimedFps to its integer midpoint, and keeps the first
     * range with the smallest distance. With aim 30 and ranges [15,30], [24,30] and [30,30], the
     * midpoints are 22, 27 and 30. variableOnly picks [24,30] (distance 3) and skips the fixed
     * [30,30]; without it, [30,30] wins with distance 0. The result is null for a null or empty
     * array, or when variableOnly finds no variable range.
     */
    public static Range<Integer> chooseFpsRange(Range<Integer>[] fpsRanges, int aimedFps, boolean variableOnly) {
        Range<Integer> bestFps = null;
        if (fpsRanges != null && fpsRanges.length > 0) {
            int bestDistance = -1;
            for (Range<Integer> range : fpsRanges) {
                Integer lower = range.getLower();
                Integer upper = range.getUpper();

                int distance = Math.abs(aimedFps - (lower + upper) / 2);

                if (variableOnly) {
                    // skip fixed ranges
                    if (!lower.equals(upper) && (bestFps == null || distance < bestDistance)) {
                        bestFps = range;
                        bestDistance = distance;
                    }
                } else {
                    if (bestFps == null || distance < bestDistance) {
                        bestFps = range;
                        bestDistance = distance;
                    }
                }
            }
        } else {
            Timber.e("Empty or null fps ranges");
        }
        return bestFps;
    }

    /**
     * Scores sizes by the absolute difference in pixel area from aimedSize, and keeps the first
     * size with the lowest score. Rational reduces to lowest terms, so with sameAspectRatio a
     * 1280x960 size matches an aim of 1440x1080, while 1920x1080 is skipped. Only that branch
     * stops early, on an exact area match. The result is null for a null or empty array or when no
     * size has the ratio.
     */
    public static Size chooseSize(Size[] sizes, Size aimedSize, boolean sameAspectRatio) {
        Rational aspectRatio = new Rational(aimedSize.getWidth(), aimedSize.getHeight());

        Size bestSize = null;
        if (sizes != null && sizes.length > 0) {
            long bestDiff = -1;

            for (Size size : sizes) {
                // cast to avoid integer overflow in multiplication
                long diff = Math.abs(((long) aimedSize.getWidth()) * aimedSize.getHeight()
                        - ((long) size.getWidth()) * size.getHeight());
                if (sameAspectRatio) {
                    Rational currentAspectRatio = new Rational(size.getWidth(), size.getHeight());
                    if (currentAspectRatio.equals(aspectRatio)
                            && (bestSize == null || diff < bestDiff)) {
                        bestSize = size;
                        bestDiff = diff;
                        if (diff == 0) {
                            break;
                        }
                    }
                } else {
                    if (bestSize == null || diff < bestDiff) {
                        bestSize = size;
                        bestDiff = diff;
                    }
                }
            }
        } else {
            Timber.e("Empty or null sizes");
        }

        return bestSize;
    }

    /**
     * Swaps when the display is at 0 or 180 and the sensor reports 90 or 270, or the reverse. For
     * example, ROTATION_0 with sensor 90 and a 1080x1440 request searches for 1440x1080. An
     * unknown rotation is logged and treated as no swap. fps is the aimed frame rate, not a
     * required one.
     */
    public static CameraConfig createCameraConfig(CameraInfo cameraInfo, int displayRotation
            , Size imageSize, int fps) {
        boolean swapDimension = false;
        switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180: {
                if (cameraInfo.getSensorOrientation() == 90 || cameraInfo.getSensorOrientation() == 270) {
                    swapDimension = true;
                }
            }
            break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270: {
                if (cameraInfo.getSensorOrientation() == 0 || cameraInfo.getSensorOrientation() == 180) {
                    swapDimension = true;
                }
            }
            break;
            default:
                Timber.e("Display rotation is invalid: %d", displayRotation);
        }

        int width = imageSize.getWidth();
        int height = imageSize.getHeight();

        if (swapDimension) {
            width = imageSize.getHeight();
            height = imageSize.getWidth();
        }

        Size bestSize = chooseSize(cameraInfo.getAvailableSizes(), new Size(width, height), true);

        if (bestSize == null) {
            bestSize = chooseSize(cameraInfo.getAvailableSizes(), new Size(width, height), false);
        }

        Range<Integer> bestFps = chooseFpsRange(cameraInfo.getFpsRanges(), fps, true);

        if (bestFps == null) {
            bestFps = chooseFpsRange(cameraInfo.getFpsRanges(), fps, false);
        }

        CameraConfig cameraConfig = null;

        if (bestSize != null && bestFps != null) {
            Timber.v("Best size %dx%d"
                    , bestSize.getWidth()
                    , bestSize.getHeight());
            cameraConfig = new CameraConfig(cameraInfo, bestSize, bestFps, swapDimension);
        } else {
            Timber.e("Best size or fps not found");
        }
        return cameraConfig;
    }

    public Range<Integer> getBestFpsRange() {
        return bestFpsRange;
    }

    public Size getBestSize() {
        return bestSize;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public boolean isSwappedDimensions() {
        return swappedDimensions;
    }
}
