/*
 * Deduplicates and schedules frame render tasks across a fixed pool of FrameRenderTaskConsumer
 * workers. add answers straight from the caches on the caller's thread when everything the task
 * needs already exists. Otherwise a single-thread executor re-checks the caches, puts the task on
 * the high or normal priority queue and calls dispatchNextTask. Each dispatch moves at most one
 * task, high priority first, and a consumer that drops to zero pending tasks triggers the next
 * dispatch through onConsumerComplete. Both queues are guarded by this object's monitor.
 */
package com.pelvovel.cameraplus.sdk.render;

import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.render.thumbnail.ThumbnailCacheRepository;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FrameRenderer {
    public FrameCacheRepository frameCache;
    public ThumbnailCacheRepository thumbnailCache;
    public StickerCacheRepository stickerCache;

    public Executor executor;

    /**
     * Each consumer has its own thread, so up to three frames render at once.
     */
    public FrameRenderTaskConsumer[] consumers;

    /**
     * Plain LinkedLists, so every access here goes through the monitor on this object.
     */
    public Queue<FrameRenderTask> highPriorityQueue;
    public Queue<FrameRenderTask> normalPriorityQueue;

    public FrameRenderer(FrameCacheRepository frameCache, ThumbnailCacheRepository thumbnailCache, StickerCacheRepository stickerCache) {
        this.frameCache = frameCache;
        this.thumbnailCache = thumbnailCache;
        this.stickerCache = stickerCache;

        this.executor = Executors.newSingleThreadExecutor();

        this.normalPriorityQueue = new LinkedList<>();
        this.highPriorityQueue = new LinkedList<>();

        this.consumers = new FrameRenderTaskConsumer[3];
        for (int i = 0; i < consumers.length; ++i) {
            consumers[i] = new FrameRenderTaskConsumer(frameCache, thumbnailCache, stickerCache, this::onConsumerComplete);
        }
    }

    /**
     * Peeks before choosing a consumer. If no consumer can take the task, it stays at the head of
     * its queue until a consumer reports zero pending tasks. Synchronized, as consumers call it
     * from their own threads while the executor queues and dispatches.
     */
    public final synchronized void dispatchNextTask() {
        FrameRenderTask nextTask = highPriorityQueue.peek();
        if (nextTask == null) {
            nextTask = normalPriorityQueue.peek();
        }
        if (nextTask == null) {
            return;
        }

        FrameRenderTaskConsumer availableConsumer = null;

        // Prefer the consumer already working on the same frame
        for (FrameRenderTaskConsumer consumer : consumers) {
            FrameRenderTask task = consumer.getCurrentTask();
            if (task == null) {
                continue;
            }

            // Matched by frame id. Queuing behind that consumer runs the task after the same
            // frame's render on one thread, where it finds the freshly written caches instead of
            // rendering in parallel.
            if (task.getFrame().getId().equals(nextTask.getFrame().getId())) {
                availableConsumer = consumer;
                break;
            }
        }
        if (availableConsumer == null) {
            for (FrameRenderTaskConsumer consumer : consumers) {
                // A busy consumer gets no second frame; only a pending count of zero marks it
                // free.
                if (consumer.getTaskCount() == 0) {
                    availableConsumer = consumer;
                    break;
                }
            }
        }

        // The task is polled from the queue its priority flag selects. add files it by the same
        // flag, so this is the queue it was peeked from.
        if (availableConsumer != null) {
            (nextTask.isHighPriority() ? highPriorityQueue : normalPriorityQueue).poll();
            // The consumer raises its count at once, so the next dispatch will not pick it as
            // free.
            availableConsumer.add(nextTask);
        }
    }

    /**
     * Runs on a consumer's thread. A count above 0 means that consumer still has queued work, so
     * nothing is dispatched. For example, a consumer that finishes its only task reports 0 and
     * pulls one queued task.
     */
    public final void onConsumerComplete(int consumerTaskCount) {
        if (consumerTaskCount == 0) {
            dispatchNextTask();
        }
    }

    public void add(final FrameRenderTask task) {
        boolean renderExists = true;
        boolean stickerExists = true;

        String renderedImageCachePath = frameCache.getRenderedImageCachePath(task.getFrame(), task.getOrientation(), task.isLandscapePhoto());
        String stickerCachePath = stickerCache.getStickerCachePath(task.getFrame());
        StickerRenderInfo stickerRenderInfo = stickerCache.getStickerRenderInfo(task.getFrame());
        String thumbnailCachePath = thumbnailCache.getThumbnailCachePath(task.getFrame().getFrameInfo().getId(), task.getOrientation());

        // Unlike the consumer, this check also treats a missing thumbnail the task asks for as
        // missing, so the task is queued to build it.
        if ((task.shouldGenerateThumbnail() && thumbnailCachePath == null)
                || (task.getFrame().getImageFile() != null && renderedImageCachePath == null)) {
            renderExists = false;
        }

        if (task.getFrame().getStickerFile() != null && (stickerCachePath == null || stickerRenderInfo == null)) {
            stickerExists = false;
        }

        // Fast path: the result is delivered on the caller's thread without touching the queues.
        if (renderExists && stickerExists) {
            task.deliverResult(new FrameRenderResult(task, true, renderedImageCachePath, stickerCachePath, stickerRenderInfo, thumbnailCachePath, null));
            return;
        }

        // Re-check the caches on the executor before queueing the task
        executor.execute(() -> {
            // Between the first check and this one, earlier tasks may have filled the caches. In
            // that case this task is answered here instead of queued.
            boolean renderExistsNow = true;
            boolean stickerExistsNow = true;

            String renderedImageCachePathNow = frameCache.getRenderedImageCachePath(task.getFrame(), task.getOrientation(), task.isLandscapePhoto());
            String stickerCachePathNow = stickerCache.getStickerCachePath(task.getFrame());
            StickerRenderInfo stickerRenderInfoNow = stickerCache.getStickerRenderInfo(task.getFrame());
            String thumbnailCachePathNow = thumbnailCache.getThumbnailCachePath(task.getFrame().getFrameInfo().getId(), task.getOrientation());

            if ((task.shouldGenerateThumbnail() && thumbnailCachePathNow == null)
                    || (task.getFrame().getImageFile() != null && renderedImageCachePathNow == null)) {
                renderExistsNow = false;
            }

            if (task.getFrame().getStickerFile() != null && (stickerCachePathNow == null || stickerRenderInfoNow == null)) {
                stickerExistsNow = false;
            }

            if (renderExistsNow && stickerExistsNow) {
                task.deliverResult(new FrameRenderResult(task, true, renderedImageCachePathNow, stickerCachePathNow, stickerRenderInfoNow, thumbnailCachePathNow, null));
                return;
            }

            // Inside the lambda, this is the FrameRenderer, so this block locks the same monitor
            // as dispatchNextTask.
            synchronized (this) {
                (task.isHighPriority() ? highPriorityQueue : normalPriorityQueue).add(task);
            }
            // Tries one dispatch right away. If every consumer is busy, the task waits until a
            // consumer reports zero pending tasks.
            dispatchNextTask();
        });
    }
}
