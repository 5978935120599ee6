/*
 * Renders a frame's overlay image and sticker into the render caches on one background thread per
 * instance, then hands a result back to the task. Each task passed to add raises a pending count
 * and runs on a single-thread executor. It looks up the cached rendered image, sticker render,
 * sticker info and thumbnail, renders the missing parts, and builds a FrameRenderResult from the
 * paths it ends with. The listener gets the remaining count before the result is delivered, which
 * is how FrameRenderer learns this consumer can take more work. Source images are decoded through
 * one mutable bitmap that each instance keeps for reuse.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderResult;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderer;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailRenderer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FrameRenderTaskConsumer {
    public FrameCacheRepository frameCache;
    public ThumbnailCacheRepository thumbnailCache;
    public StickerCacheRepository stickerCache;

    public OnCompleteListener onCompleteListener;

    public Executor executor;
    /**
     * Counts tasks accepted by add that have not yet left the executor, whether waiting or
     * running. FrameRenderer treats a value of 0 as idle.
     */
    public AtomicInteger pendingTaskCount;

    /**
     * Set only while a task is being processed on the executor thread, so FrameRenderer can route
     * further tasks for the same frame here.
     */
    public FrameRenderTask currentTask;

    /**
     * Last bitmap that decodeReusableBitmap decoded fresh. Later decodes write into its memory
     * when FilterRenderUtils.canReuseBuffer accepts the file.
     */
    public Bitmap reusableBitmap;

    public FrameRenderTaskConsumer(FrameCacheRepository frameCache,
                                   ThumbnailCacheRepository thumbnailCache,
                                   StickerCacheRepository stickerCache,
                                   OnCompleteListener onCompleteListener) {
        this.frameCache = frameCache;
        this.thumbnailCache = thumbnailCache;
        this.stickerCache = stickerCache;

        this.onCompleteListener = onCompleteListener;

        this.executor = Executors.newSingleThreadExecutor();
        this.pendingTaskCount = new AtomicInteger();
    }

    /**
     * A reused result shares memory with reusableBitmap, so the next call on this consumer can
     * overwrite its pixels. Each caller here uses the bitmap before decoding again.
     */
    public final Bitmap decodeReusableBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        // If a fresh decode fails, reusableBitmap becomes null and the next call decodes fresh
        // again instead of reusing.
        if (reusableBitmap == null || !FilterRenderUtils.canReuseBuffer(reusableBitmap, path)) {
            reusableBitmap = BitmapFactory.decodeFile(path, options);
            return reusableBitmap;
        }

        options.inBitmap = reusableBitmap;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The count is raised before queueing, so a dispatcher that reads getTaskCount right after
     * this call sees the consumer as busy.
     */
    public void add(final FrameRenderTask task) {
        pendingTaskCount.incrementAndGet();
        executor.execute(() -> {
            // A task cancelled while it waited is dropped without delivering a result, but still
            // leaves the pending count so FrameRenderer sees this consumer as idle again.
            if (task.isCancelled()) {
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete(pendingTaskCount.decrementAndGet());
                }
                return;
            }

            // Published before rendering so the dispatcher can send more tasks for this frame to
            // this thread, where they run afterwards and find its cache writes.
            currentTask = task;

            Frame frame = task.getFrame();
            ScreenOrientation orientation = task.getOrientation();
            boolean isLandscapePhoto = task.isLandscapePhoto();

            String renderedImageCachePath = frameCache.getRenderedImageCachePath(frame, orientation, isLandscapePhoto);
            String stickerCachePath = stickerCache.getStickerCachePath(frame);
            StickerRenderInfo stickerRenderInfo = stickerCache.getStickerRenderInfo(frame);
            String thumbnailCachePath = thumbnailCache.getThumbnailCachePath(frame.getFrameInfo().getId(), orientation);

            boolean rendered = true;
            String errorMessage = null;

            // Renders when the image file has no rendered cache, or when the sticker file lacks
            // either its cached render or its render info. Both parts are then redone, not only
            // the missing one. A missing thumbnail alone never takes this branch.
            if ((frame.getImageFile() != null && renderedImageCachePath == null)
                    || (frame.getStickerFile() != null && (stickerCachePath == null || stickerRenderInfo == null))) {
                rendered = false;

                long renderStartTimestamp = System.currentTimeMillis();

                // A full image cache holds the source already rotated with its text drawn, so on a
                // hit that work is skipped and the file only needs decoding.
                String fullImageCachePath = frameCache.getFullImageCachePath(frame);

                Bitmap frameImage = null;

                if (fullImageCachePath == null) {
                    if (frame.getImageFile() != null) {
                        frameImage = decodeReusableBitmap(frame.getImageFile().getPath());
                        if (frameImage != null) {
                            frameImage = FilterRenderUtils.createBitmapWithText(frameImage, frame);

                            Orientation frameOrientation = frame.getFrameProperties().getOrientation();
                            // Horizontal layouts are stored rotated by 90 degrees in the full
                            // image cache.
                            if (frameOrientation == Orientation.HORIZONTAL || frameOrientation == Orientation.HORIZONTAL_VERTICAL) {
                                Matrix rotationMatrix = new Matrix();
                                rotationMatrix.postRotate(90);
                                frameImage = Bitmap.createBitmap(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), rotationMatrix, false);
                            }
                            frameCache.saveFullImage(frameImage, frame);
                        }
                    }
                } else {
                    frameImage = decodeReusableBitmap(fullImageCachePath);
                }

                Bitmap stickerImage = null;
                if (frame.getStickerFile() != null) {
                    stickerImage = BitmapFactory.decodeFile(frame.getStickerFile().getPath());
                }

                // Checked again after the slow decodes. A cancelled task still gets a result, with
                // rendered false from the start of this branch and the error message set.
                if (task.isCancelled()) {
                    errorMessage = String.format("Frame %s render task has been cancelled", frame.getId());
                    Timber.v(errorMessage);

                } else {
                    // rendered becomes true if either part renders, so a frame with only a sticker
                    // or only an image still counts as rendered.
                    if (stickerImage != null) {
                        rendered = true;

                        StringBuilder builder = new StringBuilder();
                        for (TextProperties prop : frame.getFrameTexts()) {
                            if (!prop.isVisible()) {
                                continue;
                            }
                            builder.append(prop.getText());
                            builder.append(", ");
                        }
                        // Drops the trailing ", " from the joined visible texts, e.g. "A, B, "
                        // becomes "A, B". With no visible texts the builder is empty and nothing
                        // is removed.
                        if (builder.length() > 1) {
                            builder.delete(builder.length() - 2, builder.length());
                        }
                        String frameText = String.format("(%s, %s, [%s])",
                                frame.getId(), frame.getFrameInfo().getName(), builder.toString());

                        Timber.v("Frame sticker %s starting to render for orientation %s", frameText, orientation);
                        StickerRenderResult stickerRenderResult = StickerRenderer.renderSticker(stickerImage, frame);

                        stickerRenderInfo = stickerRenderResult.getRenderInfo();
                        stickerCachePath = stickerCache.saveStickerRender(stickerRenderResult.getResultBitmap(), frame);
                        stickerCache.saveStickerRenderInfo(frame, stickerRenderInfo);

                        Timber.v("Frame sticker %s rendered for orientation %s in %d milliseconds", frameText, orientation, System.currentTimeMillis() - renderStartTimestamp);

                        // The sticker renders first, so when both parts render the thumbnail comes
                        // from the sticker and the image block below skips it.
                        if (task.shouldGenerateThumbnail() && thumbnailCachePath == null) {
                            Bitmap renderedThumbnail = ThumbnailRenderer.renderThumbnail(stickerRenderResult.getResultBitmap());
                            thumbnailCachePath = thumbnailCache.saveThumbnailRender(renderedThumbnail, frame.getFrameInfo().getId(), orientation);
                        }
                    }

                    if (frameImage != null) {
                        rendered = true;

                        StringBuilder builder = new StringBuilder();
                        for (TextProperties prop : frame.getFrameTexts()) {
                            if (!prop.isVisible()) {
                                continue;
                            }
                            builder.append(prop.getText());
                            builder.append(", ");
                        }
                        if (builder.length() > 1) {
                            builder.delete(builder.length() - 2, builder.length());
                        }
                        String frameText = String.format("(%s, %s, [%s])",
                                frame.getId(), frame.getFrameInfo().getName(), builder.toString());

                        Timber.v("Frame %s starting to render for orientation %s", frameText, orientation);
                        Bitmap renderedFrame = FilterRenderUtils.renderIntoOrientation(frameImage, frame, orientation, isLandscapePhoto);

                        // The saved path replaces the null lookup so the result carries the new
                        // cache entry.
                        renderedImageCachePath = frameCache.saveRenderedImage(renderedFrame, frame, orientation, isLandscapePhoto);

                        Timber.v("Frame %s rendered for orientation %s in %d milliseconds", frameText, orientation, System.currentTimeMillis() - renderStartTimestamp);

                        if (task.shouldGenerateThumbnail() && thumbnailCachePath == null) {
                            Bitmap renderedThumbnail = ThumbnailRenderer.renderThumbnail(renderedFrame);
                            thumbnailCachePath = thumbnailCache.saveThumbnailRender(renderedThumbnail, frame.getFrameInfo().getId(), orientation);
                        }
                    }

                    // Reached when neither source decoded or neither file exists; rendered then
                    // stays false.
                    if (frameImage == null && stickerImage == null) {
                        errorMessage = String.format("Frame %s has null frameImage and sticker", frame.getId());
                        Timber.v(errorMessage);
                    }
                }
            } else {
                Timber.v("Frame %s rendered cache available for orientation %s", frame.getId(), orientation);

                // On a cache hit only a missing thumbnail may still be built, using the sticker
                // render as its source ahead of the rendered image.
                if (task.shouldGenerateThumbnail() && thumbnailCachePath == null) {
                    Bitmap imageToBeThumbnail;

                    if (stickerCachePath != null) {
                        imageToBeThumbnail = decodeReusableBitmap(stickerCachePath);

                    } else {
                        imageToBeThumbnail = decodeReusableBitmap(renderedImageCachePath);
                    }

                    if (imageToBeThumbnail != null) {
                        Bitmap generatedThumbnail = ThumbnailRenderer.renderThumbnail(imageToBeThumbnail);
                        thumbnailCachePath = thumbnailCache.saveThumbnailRender(generatedThumbnail, frame.getFrameInfo().getId(), orientation);
                    }
                }
            }

            // Paths are the ones looked up or newly saved; any may be null when that part did not
            // apply or failed.
            FrameRenderResult renderResult = new FrameRenderResult(task, rendered, renderedImageCachePath, stickerCachePath, stickerRenderInfo, thumbnailCachePath, errorMessage);

            // Cleared before notifying so dispatchNextTask no longer matches this frame to a
            // consumer that has finished it.
            currentTask = null;

            // The listener runs before deliverResult, so FrameRenderer may dispatch the next task
            // while this result is still being delivered.
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(pendingTaskCount.decrementAndGet());
            }
            task.deliverResult(renderResult);
        });
    }

    public FrameRenderTask getCurrentTask() {
        return currentTask;
    }

    public int getTaskCount() {
        return pendingTaskCount.get();
    }

    /**
     * Receives the pending count after each task leaves this consumer, including tasks dropped as
     * cancelled.
     */
    public interface OnCompleteListener {
        void onComplete(int pendingTasks);
    }
}
