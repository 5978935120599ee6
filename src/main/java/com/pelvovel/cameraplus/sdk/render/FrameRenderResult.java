/*
 * Holds the outcome of one FrameRenderTask: a success flag, the paths of the filter, sticker and
 * thumbnail files, sticker placement info, and an error message. It is passed to the task's
 * callback and LiveData by FrameRenderTask.deliverResult.
 */
package com.pelvovel.cameraplus.sdk.render;

import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

public class FrameRenderResult {
    public FrameRenderTask task;
    public String filterPath;
    public String stickerPath;
    public String thumbnailPath;
    public String error;
    public StickerRenderInfo stickerRenderInfo;
    public boolean success;

    /**
     * The parameter order differs from the field order: success comes second, and
     * stickerRenderInfo comes before thumbnailPath. Callers must match this order, since several
     * arguments share the type String.
     */
    public FrameRenderResult(FrameRenderTask task, boolean success, String filterPath, String stickerPath, StickerRenderInfo stickerRenderInfo, String thumbnailPath, String error) {
        this.task = task;
        this.success = success;
        this.filterPath = filterPath;
        this.stickerPath = stickerPath;
        this.stickerRenderInfo = stickerRenderInfo;
        this.thumbnailPath = thumbnailPath;
        this.error = error;
    }

    public FrameRenderTask getTask() {
        return task;
    }

    public String getStickerPath() {
        return stickerPath;
    }

    public StickerRenderInfo getStickerRenderInfo() {
        return stickerRenderInfo;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFilterPath() {
        return filterPath;
    }
}
