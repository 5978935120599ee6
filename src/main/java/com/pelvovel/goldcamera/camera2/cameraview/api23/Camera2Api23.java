/*
 * Collects picture sizes on API 23 and above by adding the device's high-resolution JPEG output
 * sizes to the SizeMap before the sizes the parent Camera2 collects.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api23;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;

import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;
import com.pelvovel.goldcamera.camera2.cameraview.base.CameraViewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Size;
import com.pelvovel.goldcamera.camera2.cameraview.base.SizeMap;

/**
 * Camera2 from API 23 on: the high-resolution JPEG sizes count as picture sizes too.
 */
@TargetApi(23)
public class Camera2Api23 extends Camera2 {

    public Camera2Api23(CameraViewImpl.Callback callback, PreviewImpl preview, Context context) {
        super(callback, preview, context);
    }

    @Override
    public void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        // getHighResolutionOutputSizes may return null, hence the check. SizeMap files each size
        // under its reduced ratio and ignores a size that is already there.
        android.util.Size[] outputSizes = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
        if (outputSizes != null) {
            for (android.util.Size size : outputSizes) {
                sizes.add(new Size(size.getWidth(), size.getHeight()));
            }
        }
        // Running the parent after the loop puts the high-resolution ratios first in
        // SizeMap.ratios(), which keeps first-added order.
        super.collectPictureSizes(sizes, map);
    }
}
