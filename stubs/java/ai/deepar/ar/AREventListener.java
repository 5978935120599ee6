// Stand-in for DeepAR's listener interface (the AR renderer SDK, which no registry serves): the callbacks the app implements.
package ai.deepar.ar;

import android.graphics.Bitmap;

public interface AREventListener {
    void screenshotTaken(Bitmap bitmap);

    void videoRecordingStarted();

    void videoRecordingFinished();

    void videoRecordingFailed();

    void videoRecordingPrepared();

    void shutdownFinished();

    void initialized();

    void faceVisibilityChanged(boolean visible);

    void imageVisibilityChanged(String gameObjectName, boolean visible);

    void error(String message);

    void effectSwitched(String slot);
}
