/*
 * A FrameLayout that hosts the camera preview and forwards settings and actions to a
 * CameraViewImpl. The constructor picks a camera2-based implementation by API level and applies
 * the XML attributes through it. If the first start fails, start() swaps in the legacy Camera1
 * implementation and carries the settings across through saved state. onMeasure sizes the view and
 * makes the preview child cover it at the camera's aspect ratio. CallbackDispatcher relays
 * implementation events to the registered Callback objects and requests a new layout once the
 * camera opens if the view was measured before that.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;

import com.pelvovel.goldcamera.camera2.cameraview.api14.Camera1;
import com.pelvovel.goldcamera.camera2.cameraview.api14.TextureViewPreview;
import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;
import com.pelvovel.goldcamera.camera2.cameraview.api23.Camera2Api23;
import com.pelvovel.goldcamera.camera2.cameraview.api9.SurfaceViewPreview;
import com.pelvovel.goldcamera.camera2.cameraview.base.AspectRatio;
import com.pelvovel.goldcamera.camera2.cameraview.base.CameraViewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Constants;
import com.pelvovel.goldcamera.components.DrawingView;
import com.pelvovel.goldcamera.root.R;

import app.camera.listeners.DisplayOrientationHandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Set;

/**
 * <p>A view that provides a preview of the camera.</p>
 * <p/>
 * <p>Use the {@link CameraView} in your app's layout XML file:</p>
 * <p/>
 * <pre>{@code
 * <CameraView
 *     android:id="@+id/camera"
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content"
 *     android:adjustViewBounds="true"
 *     app:aspectRatio="4:3" />
 * }</pre>
 * <p/>
 * <p>Do not forget to add the {@link Manifest.permission#CAMERA}
 * permission to your app's manifest file:</p>
 * <p/>
 * <pre>{@code
 * <uses-permission android:name="android.permission.CAMERA" />
 * }</pre>
 */
public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    /**
     * Flash modes handed to impl; FLASH_AUTO is the default when the XML leaves flash unset.
     */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;
    public static final int FLASH_RED_EYE = 4;

    /**
     * Current implementation: null in edit mode, and replaced by a Camera1 instance when start()
     * falls back.
     */
    public CameraViewImpl impl;

    /**
     * Null in the layout editor. Otherwise it is shared with whichever implementation is current,
     * so registered callbacks survive the fallback.
     */
    public final CallbackDispatcher dispatcher;
    /**
     * When true, onMeasure derives the unconstrained side from the aspect ratio; it is read from
     * android:adjustViewBounds.
     */
    public boolean adjustViewBounds;
    /**
     * 使用传统Camera API作为兼容
     */
    public boolean useCamera1Fallback = false;
    /**
     * 画面临时缩放的区域。
     */
    public Rect zoomRect;

    /**
     * Enabled on attach and disabled on detach; its orientation decides in onMeasure whether the
     * ratio is inverted.
     */
    public DisplayOrientationHandler orientationHelper;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In the layout editor no camera objects are built and dispatcher stays null; onMeasure and
     * the attach and detach hooks check isInEditMode so they never touch impl there.
     */
    @SuppressWarnings("WrongConstant")
    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode()) {
            dispatcher = null;
        } else {
            TextureViewPreview preview = new TextureViewPreview(context, this);
            dispatcher = new CallbackDispatcher();
            if (Build.VERSION.SDK_INT < 23) {
                impl = new Camera2(dispatcher, preview, context);
            } else {
                impl = new Camera2Api23(dispatcher, preview, context);
            }

            if (useCamera1Fallback && !impl.isCamera2Supported()) {
                SurfaceViewPreview surfacePreview = new SurfaceViewPreview(context, this);
                impl = new Camera1(dispatcher, surfacePreview, context);
            }

            // Attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView,
                    defStyleAttr, R.style.Widget_CameraView);
            // Read after impl exists because each setter below delegates to it; the
            // Widget_CameraView style supplies defaults.
            adjustViewBounds = a.getBoolean(R.styleable.CameraView_android_adjustViewBounds, false);
            setFacing(a.getInt(R.styleable.CameraView_facing, FACING_BACK));
            String aspectRatio = a.getString(R.styleable.CameraView_aspectRatio);
            if (aspectRatio != null) {
                setAspectRatio(AspectRatio.parse(aspectRatio));
            } else {
                setAspectRatio(Constants.DEFAULT_ASPECT_RATIO);
            }
            setAutoFocus(a.getBoolean(R.styleable.CameraView_autoFocus, true));
            setFlash(a.getInt(R.styleable.CameraView_flash, FLASH_AUTO));
            a.recycle();

            orientationHelper = new OrientationHandler(getContext());
        }
    }

    /**
     * Callbacks are called in the order they were added.
     */
    public void addCallback(@NonNull Callback callback) {
        dispatcher.callbacks.add(callback);
    }

    public void applyEffects() {
        impl.applyEffects();
    }

    public void applyModes() {
        impl.applyModes();
    }

    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    /**
     * Gets the direction that the current camera faces.
     *
     * @return The camera facing.
     */
    public int getFacing() {
        return impl.getFacing();
    }

    /**
     * Gets all the aspect ratios supported by the current camera.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return impl.getSupportedAspectRatios();
    }

    @Nullable
    public AspectRatio getAspectRatio() {
        return impl.getAspectRatio();
    }

    /**
     * Gets the current auto-focus state.
     *
     * @return Whether the auto-focus is enabled.
     */
    public boolean getAutoFocus() {
        return impl.getAutoFocus();
    }

    /**
     * Gets the current flash mode.
     *
     * @return The current flash mode.
     */
    @Flash
    public int getFlash() {
        return impl.getFlash();
    }

    public String getLastAppliedEffect() {
        return impl.appliedEffect();
    }

    public String getLastAppliedMode() {
        return impl.appliedMode();
    }

    /**
     * Captures the settings from impl plus the last effect, mode and zoom; start() also uses this
     * to carry settings over to Camera1.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.facing = getFacing();
        state.aspectRatio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        state.appliedEffect = getLastAppliedEffect();
        state.appliedMode = getLastAppliedMode();
        state.zoom = getZoom();
        return state;
    }

    /**
     * Reapplies facing, aspect ratio, auto-focus and flash; the effect, mode and zoom in
     * SavedState are not applied here.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setFacing(ss.facing);
        setAspectRatio(ss.aspectRatio);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
    }

    /**
     * Binds the orientation helper to this view's display and pushes the current rotation,
     * converted to degrees, before any sensor event arrives.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            DisplayOrientationHandler helper = orientationHelper;
            Display display = helper.display = ViewCompat.getDisplay(this);
            helper.orientationListener.enable();
            helper.updateOrientation(DisplayOrientationHandler.ROTATION_DEGREES.get(display.getRotation()));
        }
    }

    /**
     * Disables the listener before clearing the display, the reverse of the attach order.
     */
    @Override
    public void onDetachedFromWindow() {
        if (!isInEditMode()) {
            DisplayOrientationHandler helper = orientationHelper;
            helper.orientationListener.disable();
            helper.display = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (adjustViewBounds) {
            // Before the camera opens, the view measures normally and flags pendingLayout;
            // onCameraOpened then requests a new layout.
            if (!isCameraOpened()) {
                dispatcher.pendingLayout = true;
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // When only one side is fixed, the other is derived from it and the ratio, capped by
            // an AT_MOST limit and then made EXACTLY. When both sides or neither are fixed, the
            // specs pass through unchanged.
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        AspectRatio ratio = getAspectRatio();

        // 预览方向为0/180（竖屏）则宽高对换
        if (orientationHelper.orientation % 180 == 0) {
            ratio = ratio.inverse();
        }
        // The preview child always covers the view and overflows one side. A 1080x1920 view with a
        // 3:4 ratio gives 1080*4/3 = 1440, not above 1920, so the child is 1920*3/4 = 1440 wide by
        // 1920 high. Integer division rounds down.
        if (height < width * ratio.getY() / ratio.getX()) {
            impl.getView().measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                            MeasureSpec.EXACTLY));
        } else {
            impl.getView().measure(
                    MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    public boolean isCameraOpened() {
        return impl.isCameraOpened();
    }

    public Face[] getFaces() {
        return impl.getFaces();
    }

    public Camera getCamera() {
        return impl.getCamera();
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return impl.getCameraCharacteristics();
    }

    public int getCameraId() {
        return impl.getCameraId();
    }

    public Camera.Parameters getCameraParameters() {
        return impl.getCameraParameters();
    }


    public void removeCallback(@NonNull Callback callback) {
        dispatcher.callbacks.remove(callback);
    }

    /**
     * Hints if the camera view has focus.
     *
     * @return Is view focused.
     */
    @Override
    public boolean hasFocus() {
        // Returns the implementation's answer instead of the view's input focus.
        return impl.ifHasFocus();
    }

    /**
     * Passes the area to impl and keeps it, so getZoom and the saved state return the last rect
     * passed, even when hasZoom is false.
     */
    public void handleZoom(boolean hasZoom, Rect rect) {
        impl.handleZoom(hasZoom, rect);
        zoomRect = rect;
    }

    public Rect getZoom() {
        return zoomRect;
    }

    public void setAspectRatio(@NonNull AspectRatio ratio) {
        // Lays out again only when impl reports that the ratio changed.
        if (impl.setAspectRatio(ratio)) {
            requestLayout();
        }
    }

    public void setAutoFocus(boolean autoFocus) {
        impl.setAutoFocus(autoFocus);
    }

    public void setFlash(@Flash int flash) {
        impl.setFlash(flash);
    }

    public void setFacing(int facing) {
        impl.setFacing(facing);
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Lays out again only on a real change, since onMeasure depends on this flag.
        if (this.adjustViewBounds != adjustViewBounds) {
            this.adjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    public void setOrientation(int orientation) {
        impl.setCameraOrientation(orientation);
    }

    public void setMode(String mode) {
        impl.setMode(mode);
    }

    public void setEffect(String effect) {
        impl.setEffect(effect);
    }

    public void enableHDR(boolean enable) {
        impl.applyHDR(enable);
    }

    public void startRecordingVideo(String path,
                                    float geoLatitude, float geoLongitude,
                                    final int orientation, boolean compassMode) {
        impl.startRecording(path, geoLatitude, geoLongitude, orientation, compassMode);
    }

    public void stopRecordingVideo() {
        impl.stopRecording();
    }

    /**
     * If impl.start() fails, the settings are saved, impl becomes Camera1 on a SurfaceViewPreview,
     * the settings are reapplied and it is started. false means the fallback was taken, whatever
     * Camera1's start returned.
     */
    public boolean start() {
        if (!impl.start()) {
            Parcelable state = onSaveInstanceState();
            useCamera1Fallback = true;
            // 更换为传统Camera
            impl = new Camera1(dispatcher, new SurfaceViewPreview(getContext(), this), getContext());
            onRestoreInstanceState(state);
            impl.start();
            return false;
        }
        return true;
    }

    public void stop() {
        impl.stop();
    }

    public void takePicture() {
        impl.takePicture();
    }

    @SuppressWarnings("all")
    public void setTouchToFocus(boolean hasFocus, Rect focusArea, Rect meteringArea, DrawingView drawingView) {
        impl.setTouchToFocus(hasFocus, focusArea, meteringArea, drawingView);
    }

    /**
     * Pushes display rotations to this view's camera.
     */
    public class OrientationHandler extends DisplayOrientationHandler {
        public final CameraView cameraView = CameraView.this;

        public OrientationHandler(Context context) {
            super(context);
        }
    }

    /**
     * Empty defaults, so listeners override only the events they need.
     */
    public static abstract class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onCameraError(CameraView cameraView) {
        }

        public void onPreviewStarted(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    /**
     * An inner class, so each event can pass the owning CameraView to the listeners.
     */
    public class CallbackDispatcher implements CameraViewImpl.Callback {

        public final ArrayList<Callback> callbacks = new ArrayList<>();
        /**
         * Set by onMeasure when adjustViewBounds had to measure before the camera opened.
         */
        public boolean pendingLayout;

        @Override
        public void onCameraClosed() {
            for (Callback callback : callbacks) {
                callback.onCameraClosed(CameraView.this);
            }
        }

        @Override
        public void onCameraError() {
            for (Callback callback : callbacks) {
                callback.onCameraError(CameraView.this);
            }
        }

        @Override
        public void onCameraOpened() {
            // 摄像头开启前已测量过，则重新布局
            if (pendingLayout) {
                // Cleared first so the layout request fires once per deferred measure. It is
                // posted to the main looper so requestLayout runs on the UI thread, whatever
                // thread reports the open.
                pendingLayout = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
            for (Callback callback : callbacks) {
                callback.onCameraOpened(CameraView.this);
            }
        }

        @Override
        public void onPictureTaken(byte[] data) {
            for (Callback callback : callbacks) {
                callback.onPictureTaken(CameraView.this, data);
            }
        }

        @Override
        public void onPreviewStarted() {
            for (Callback callback : callbacks) {
                callback.onPreviewStarted(CameraView.this);
            }
        }
    }

    /**
     * Fields are written and read in the same order: facing, ratio, auto-focus as a byte, flash,
     * effect, mode, zoom. Changing only one side breaks restoring.
     */
    public static class SavedState extends BaseSavedState {

        public int facing;
        public AspectRatio aspectRatio;
        public boolean autoFocus;

        @Flash
        public int flash;
        public Rect zoom;

        public String appliedEffect;
        public String appliedMode;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            aspectRatio = source.readParcelable(loader);
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
            appliedEffect = source.readString();
            appliedMode = source.readString();
            zoom = source.readParcelable(loader);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            out.writeParcelable(aspectRatio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
            out.writeString(appliedEffect);
            out.writeString(appliedMode);
            out.writeParcelable(zoom, 0);
        }

        /**
         * ParcelableCompat passes the class loader through, so the nested AspectRatio and Rect
         * parcelables can be read back.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        });

    }

    /**
     * The allowed flash values, checked by lint on setFlash and getFlash.
     */
    @SuppressWarnings("WeakerAccess")
    @IntDef({FLASH_OFF, FLASH_ON, FLASH_TORCH, FLASH_AUTO, FLASH_RED_EYE})
    public @interface Flash {
    }

    /**
     * Source-only marker for the two facing values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FACING_BACK, FACING_FRONT})
    public @interface Facing {
    }

}
