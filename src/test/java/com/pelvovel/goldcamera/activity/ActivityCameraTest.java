package com.pelvovel.goldcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.preview.DeviceCaptureSession;
import com.pelvovel.goldcamera.camera.preview.DeviceImage;
import com.pelvovel.goldcamera.testutil.FakeMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;

import app.camera.capture.CameraSessionHolder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCaptureSession.class, DeviceImage.class})
public class ActivityCameraTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public ActivityCamera activity;

    @Test
    public void shutterTapSavesThePhotoToTheGallery() throws Exception {
        FakeMediaStore.install(folder.getRoot());
        openWithBackCamera();

        // A 4:3 sensor picture as the device's JPEG.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        DeviceImage.jpeg = jpeg.toByteArray();

        activity.onClick(activity.bottomBarFragment, CameraButton.ACTION);
        idle();
        TotalCaptureResult settled = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .build();
        captureStarted();
        result(settled);
        result(settled);
        captureStarted();
        result(settled);
        sessionReady();
        holder().imageReader.getSurface().unlockCanvasAndPost(holder().imageReader.getSurface().lockCanvas(null));

        Cursor photos = null;
        for (int i = 0; i < 100 && (photos == null || photos.getCount() == 0); i++) {
            Thread.sleep(50);
            idle();
            photos = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT}, null, null, null);
        }
        assertNotNull(photos);
        assertEquals(1, photos.getCount());
        photos.moveToFirst();
        assertEquals(1080, photos.getInt(0));
        assertEquals(1440, photos.getInt(1));
    }

    /** The launcher on a phone with a back camera, its preview surface and session up. */
    public final void openWithBackCamera() {
        DeviceCaptureSession.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class);
        CameraManager manager = (CameraManager) controller.get().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", backCamera());
        activity = controller.setup().get();
        idle();
        // The window gives the surface the size the preview fixed.
        Size best = holder().cameraConfig.getBestSize();
        ((ShadowSurfaceView.FakeSurfaceHolder) activity.surfaceView.getHolder())
                .emitSurfaceChanged(PixelFormat.RGBA_8888, best.getWidth(), best.getHeight());
        sessionReady();
    }

    public static CameraCharacteristics backCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(640, 480), new Size(1440, 1080)}) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1440, 1080));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        return characteristics;
    }

    public final CameraSessionHolder holder() {
        return activity.previewController.previewContext;
    }

    /** Runs what is due on the main, camera and processing threads. */
    public final void idle() {
        for (int i = 0; i < 5; i++) {
            if (holder().cameraHandler != null) shadowOf(holder().cameraHandler.getLooper()).idle();
            if (holder().processingHandler != null) shadowOf(holder().processingHandler.getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    public final void sessionReady() {
        idle();
        holder().cameraHandler.post(() -> holder().sessionController.onReady(holder().sessionController.getSession()));
        idle();
    }

    public final void result(TotalCaptureResult result) {
        holder().cameraHandler.post(() -> DeviceCaptureSession.repeatingCallback.onCaptureCompleted(
                holder().sessionController.getSession(), DeviceCaptureSession.repeatingRequest, result));
        idle();
    }

    public final void captureStarted() {
        int last = DeviceCaptureSession.captures.size() - 1;
        holder().cameraHandler.post(() -> DeviceCaptureSession.captureCallbacks.get(last).onCaptureStarted(
                holder().sessionController.getSession(), DeviceCaptureSession.captures.get(last), 0L, last));
        idle();
    }
}
