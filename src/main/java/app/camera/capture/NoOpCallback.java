/*
 * Shared singleton callback that casts its result to Long and does nothing else; a result of any
 * other type throws ClassCastException.
 */
package app.camera.capture;

import com.pelvovel.cameraplus.sdk.common.Callback;

public final class NoOpCallback implements Callback {

    public static final NoOpCallback INSTANCE = new NoOpCallback();

    private NoOpCallback() { }

    @Override
    public final void onComplete(Object result) {
        final Long durationMs = (Long)result;
    }
}
