/*
 * Gathers helpers shared by the preview states. One sizes the capture outputs on a
 * CameraSessionHolder, one converts a cropped YUV_420_888 frame into a single NV21 byte array, and
 * one writes autofocus, flash, effect, scene and zoom settings from a PreviewConfig into a capture
 * request builder. The session setup in VideoPreviewState reads the image readers that
 * populateProperties leaves on the holder. applyCaptureSettings can be run again on the same
 * builder whenever the config changes.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import app.camera.capture.CameraSessionHolder;

import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;
import com.pelvovel.goldcamera.camera.FlashState;

import java.nio.ByteBuffer;

public class PreviewUtil {

    /**
     * Builds two configs from the same camera, rotation and fps, one for the photo size and one
     * for the video size. Each ImageReader is kept only while its size still equals its config's
     * best size; a mismatch or a missing reader creates a new one. The holder's configs and
     * previewConfig are replaced on every call, even when both readers were kept.
     */
    public static void populateProperties(CameraSessionHolder holder,
                                          CameraInfo cameraInfo,
                                          PreviewConfig previewConfig) {
        CameraConfig defaultCameraConfig = CameraConfig.createCameraConfig(cameraInfo,
                previewConfig.getDisplayRotation(), previewConfig.getPhotoSize(), previewConfig.getFps());
        CameraConfig altCameraConfig = CameraConfig.createCameraConfig(cameraInfo,
                previewConfig.getDisplayRotation(), previewConfig.getVideoSize(), previewConfig.getFps());

        // 默认输出
        if (holder.imageReader == null ||
                holder.imageReader.getWidth() != defaultCameraConfig.getBestSize().getWidth() ||
                holder.imageReader.getHeight() != defaultCameraConfig.getBestSize().getHeight()) {
            // maxImages is 1, so only one JPEG can be held at a time. A replaced reader is closed.
            if (holder.imageReader != null) holder.imageReader.close();
            holder.imageReader = ImageReader.newInstance(defaultCameraConfig.getBestSize().getWidth(),
                    defaultCameraConfig.getBestSize().getHeight(), ImageFormat.JPEG, 1);
        }
        // 次要输出：视频流输出
        if (holder.secondImageReader == null ||
                holder.secondImageReader.getWidth() != altCameraConfig.getBestSize().getWidth() ||
                holder.secondImageReader.getHeight() != altCameraConfig.getBestSize().getHeight()) {
            if (holder.secondImageReader != null) holder.secondImageReader.close();
            // The YUV reader feeds video frames, and two buffers let one frame be processed while
            // the next arrives, as long as each acquired image is closed.
            holder.secondImageReader = ImageReader.newInstance(altCameraConfig.getBestSize().getWidth(),
                    altCameraConfig.getBestSize().getHeight(), ImageFormat.YUV_420_888, 2);
        }

        holder.cameraConfig = defaultCameraConfig;
        holder.altCameraConfig = altCameraConfig;
        holder.previewConfig = previewConfig;
    }

    /**
     * Writes an NV21 layout into data: the full-resolution Y plane first, then chroma interleaved
     * as V,U pairs at half width and half height. data must hold width*height*3/2 bytes of the
     * crop, and rowData must hold one chroma row of (w-1)*pixelStride+1 bytes. For a 640x480 crop,
     * Y fills indices 0..307199, V goes to 307200, 307202, … and U to 307201, 307203, …, with
     * 76800 samples each, ending at 460799.
     */
    public static void Yuv420ImageToNV21Data(Image image, byte[] data, byte[] rowData) {
        Rect crop = image.getCropRect();
        final int width = crop.width();
        final int height = crop.height();
        final Image.Plane[] planes = image.getPlanes();

        int channelOffset = 0; // 当前 channel 在 `data` 中的偏移量
        int outputStride = 1; // 两个像素之间需要间隔多少个像素或偏移量

        // Y(0) -> 0, U(1) -> 1, V(2) -> 2
        for (int i = 0; i < planes.length; i++) {
            switch (i) {
                case 0: // Y
                    channelOffset = 0; // Y占 0 偏移量
                    outputStride = 1; //间隔1,两个像素1个像素，从开始的 0 到 width*height-1
                    break;
                case 1: // U
                    channelOffset = width * height + 1;
                    outputStride = 2; // 间隔两个像素
                    break;
                case 2: // V
                    channelOffset = width * height;
                    outputStride = 2;
                    break;
                default:
                    break;
            }
            final ByteBuffer buffer = planes[i].getBuffer();
            final int rowStride = planes[i].getRowStride(); // 行距
            final int pixelStride = planes[i].getPixelStride(); // 像素距

            // Chroma planes are subsampled by two in both directions, so their width, height and
            // crop origin are halved; a crop left of 101 starts chroma at column 50.
            final int shift = (i == 0) ? 0 : 1;
            final int w = width >> shift;
            final int h = height >> shift;
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));

            for (int row = 0; row < h; row++) { // 读取每行的数据
                int length;
                // The fast path copies a whole row at once. It applies only to a packed Y plane,
                // because chroma always needs an output stride of 2.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    // 读取本行所需的字节
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // There is no seek after the final row, because position+rowStride-length could
                // pass the buffer limit, where Buffer.position throws.
                if (row < h - 1) {
                    // 偏移到下一行开始处
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
    }

    /**
     * Writes control mode, AF, AE/flash, effect, scene mode and crop region onto the builder.
     * Every key except the crop region is written on each call, so repeated calls on one builder
     * follow the latest config.
     */
    public static void applyCaptureSettings(
            CaptureRequest.Builder requestBuilder,
            PreviewConfig previewConfig,
            boolean isPhoto) {
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        // AF
        if (previewConfig.getMeteringRectangle() == null) {
            if (isPhoto) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{previewConfig.getMeteringRectangle()});
        }

        // Flash
        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        // FLASH_MODE was just reset to OFF, and only the ON branch for video and AR turns the
        // torch on.
        if (previewConfig.getFlashState() == FlashState.AUTO) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        } else if (previewConfig.getFlashState() == FlashState.ON) {
            if (isPhoto) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
        } else {
            // Every flash state other than AUTO and ON ends here, with auto-exposure and no flash.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }

        requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, previewConfig.getEffect());

        // Scene Mode

        boolean sceneMode = false;

        // The HDR scene mode is requested only on API 22 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (previewConfig.isEnableHdr()) {
                requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
                sceneMode = true;
            }
        }
        // A config mode other than DISABLED is written after HDR and so replaces it. HDR on with
        // mode DISABLED yields SCENE_MODE_HDR, while HDR on with another mode yields that other
        // mode.
        if (previewConfig.getMode() != CaptureRequest.CONTROL_SCENE_MODE_DISABLED) {
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, previewConfig.getMode());
            sceneMode = true;
        }

        // A scene mode takes effect only under CONTROL_MODE_USE_SCENE_MODE, which replaces the
        // AUTO set at the start. Otherwise the scene mode is reset so that one left on the same
        // builder does not linger.
        if (sceneMode) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        }

        // When the zoom rect is null, the builder keeps whatever crop region it already had.
        if (previewConfig.getZoomRect() != null) {
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, previewConfig.getZoomRect());
        }
    }

}
