/*
 * Describes one frame render request: the frame, screen orientation, priority, whether to generate
 * a thumbnail, and whether the photo is landscape. It is also the channel through which the result
 * comes back. deliverResult sends a FrameRenderResult to an optional callback and to LiveData,
 * unless cancel has been called first. The cancelled flag is atomic, so cancel and delivery can
 * run on different threads.
 */
package com.pelvovel.cameraplus.sdk.render;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.util.concurrent.atomic.AtomicBoolean;

public class FrameRenderTask {
    public Frame frame;
    public ScreenOrientation orientation;
    public boolean highPriority;
    public boolean generateThumbnail;
    public MutableLiveData<FrameRenderResult> result;
    public Callback callback;
    public AtomicBoolean cancelled;
    public boolean landscapePhoto;

    /**
     * Without a landscapePhoto argument, the task treats the photo as not landscape.
     */
    public FrameRenderTask(Frame frame, ScreenOrientation orientation, boolean highPriority, boolean generateThumbnail, Callback callback) {
        this(frame, orientation, highPriority, generateThumbnail, false, callback);
    }

    public FrameRenderTask(Frame frame, ScreenOrientation orientation, boolean highPriority, boolean generateThumbnail, boolean landscapePhoto, Callback callback) {
        this.frame = frame;
        this.orientation = orientation;
        this.highPriority = highPriority;
        this.generateThumbnail = generateThumbnail;
        this.landscapePhoto = landscapePhoto;
        this.callback = callback;
        this.result = new MutableLiveData<>();
        this.cancelled = new AtomicBoolean();
    }

    /**
     * The callback runs synchronously on the delivering thread. postValue then hands the result to
     * LiveData observers on the main thread, and if several values are posted before that thread
     * runs, observers see only the last one.
     */
    public void deliverResult(FrameRenderResult result) {
        if (!cancelled.get()) {
            Callback callback = this.callback;
            if (callback != null) {
                callback.onComplete(result);
            }
            this.result.postValue(result);
        }
    }

    /**
     * Only suppresses later deliveries. Nothing shown here stops rendering work that is already
     * under way.
     */
    public void cancel() {
        this.cancelled.set(true);
    }

    public Frame getFrame() {
        return frame;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public boolean shouldGenerateThumbnail() {
        return generateThumbnail;
    }

    public LiveData<FrameRenderResult> getResult() {
        return result;
    }

    public ScreenOrientation getOrientation() {
        return orientation;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public boolean isLandscapePhoto() {
        return landscapePhoto;
    }

    public interface Callback {
        void onComplete(FrameRenderResult result);
    }
}
