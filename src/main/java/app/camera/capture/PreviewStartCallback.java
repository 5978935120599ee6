/*
 * Callback that, when the previous step completes, starts the controller in PHOTO mode with the
 * stored config and passes on the stored callback. The Boolean result is cast but never checked,
 * so the preview starts whether it is true, false or null; a non-Boolean result throws
 * ClassCastException.
 */
package app.camera.capture;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.camera.preview.PreviewMode;

/** Calls PreviewController#start(). */
public final class PreviewStartCallback implements Callback {

    private final PreviewController controller;
    private final PreviewConfig config;
    private final Callback callback;

    public PreviewStartCallback(PreviewController controller,
        PreviewConfig config,
        Callback callback) {
        this.controller = controller;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Object result) {
        final Boolean started = (Boolean)result;

        this.controller.start(PreviewMode.PHOTO, this.config, this.callback);
    }
}
