// Stand-in for DeepAR (an AR renderer SDK that no registry serves). It renders no effects: it keeps the
// last camera frame it was handed, answers a screenshot with that frame's brightness as a grey bitmap,
// and calls the listener back as the real renderer would. The licence key is only stored; nothing checks it.
package ai.deepar.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import java.nio.ByteBuffer;

public class DeepAR {
    private AREventListener listener;
    private String licenseKey;
    private byte[] lastFrame;
    private int frameWidth;
    private int frameHeight;
    private int surfaceWidth = 1;
    private int surfaceHeight = 1;
    private boolean recording;

    public DeepAR(Context context) {
    }

    public void setLicenseKey(String key) {
        licenseKey = key;
    }

    public void setAntialiasingLevel(int level) {
    }

    public void initialize(Context context, AREventListener listener) {
        this.listener = listener;
        listener.initialized();
    }

    public void setAREventListener(AREventListener listener) {
        this.listener = listener;
    }

    public void setRenderSurface(Surface surface, int width, int height) {
        surfaceWidth = Math.max(1, width);
        surfaceHeight = Math.max(1, height);
    }

    public void switchEffect(String slot, String path) {
        if (listener != null) listener.effectSwitched(slot);
    }

    /** Frames come as NV21: the first width * height bytes are the luminance. */
    public void receiveFrame(ByteBuffer frame, int width, int height, int orientation, boolean mirror) {
        lastFrame = new byte[width * height];
        frame.duplicate().get(lastFrame, 0, Math.min(lastFrame.length, frame.remaining()));
        frameWidth = width;
        frameHeight = height;
    }

    public void takeScreenshot() {
        Bitmap bitmap;
        if (lastFrame == null) {
            bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        } else {
            int[] pixels = new int[frameWidth * frameHeight];
            for (int i = 0; i < pixels.length; i++) {
                int y = lastFrame[i] & 0xff;
                pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
            }
            bitmap = Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        }
        if (listener != null) listener.screenshotTaken(bitmap);
    }

    public void startVideoRecording(String path, int width, int height) {
        recording = true;
        if (listener != null) {
            listener.videoRecordingPrepared();
            listener.videoRecordingStarted();
        }
    }

    public void pauseVideoRecording() {
    }

    public void resumeVideoRecording() {
    }

    public void stopVideoRecording() {
        if (!recording) return;
        recording = false;
        if (listener != null) listener.videoRecordingFinished();
    }

    public void release() {
        if (listener != null) listener.shutdownFinished();
    }
}
