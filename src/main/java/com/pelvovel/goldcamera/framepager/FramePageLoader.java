/*
 * Turns a point of interest's frame infos into a LiveData list of pager pages. loadFramePages asks
 * the frame loader for each frame. onFrameLoaded then checks the render caches and queues renders
 * for whatever is missing, while a RenderContext narrows render outcomes to the screen orientation
 * in use before a page is built. Pages are inserted in frame-info order and partial lists are
 * posted as they arrive. A shared atomic counter detects when every frame has settled, whether it
 * succeeded or failed, so the final list and the pagesProcessed flag can be posted; only the most
 * recent load may set that flag to true.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class FramePageLoader {
    public FrameLoader frameLoader;
    public FrameCacheRepository frameCacheRepository;
    public StickerCacheRepository stickerCacheRepository;
    public FrameRenderer frameRenderer;
    public PointOfInterest pointOfInterest;
    /**
     * Points at the LiveData returned by the most recent load; callbacks of older loads compare
     * against it to know they are stale.
     */
    public LiveData<List<FramePage>> latestFramePages;
    public MutableLiveData<Boolean> pagesProcessed;

    public FramePageLoader(FrameLoader frameLoader, FrameCacheRepository frameCacheRepository,
                           StickerCacheRepository stickerCacheRepository, FrameRenderer frameRenderer) {
        this.frameLoader = frameLoader;
        this.frameCacheRepository = frameCacheRepository;
        this.stickerCacheRepository = stickerCacheRepository;
        this.frameRenderer = frameRenderer;
        pagesProcessed = new MutableLiveData<>();
    }

    public LiveData<Boolean> areAllPagesProcessed() {
        return pagesProcessed;
    }

    public LiveData<List<FramePage>> loadFramePages(PointOfInterest pointOfInterest, ScreenOrientation orientation,
                                                    SpaceTimeLocation spaceTimeLocation,
                                                    boolean ignoreFrameCacheFiles) {

        this.pointOfInterest = pointOfInterest;
        // Reset before any frame is requested, so observers see the new load as unfinished.
        pagesProcessed.postValue(false);

        MutableLiveData<List<FramePage>> framePagesLiveData = new MutableLiveData<>();
        latestFramePages = framePagesLiveData;


        // Parallel to result: holds the frame-info index of each inserted page, kept ascending by
        // insertPage.
        final List<Integer> framePageHelpIndices = new ArrayList<>(pointOfInterest.getFrameInfoList().size());
        final List<FramePage> result = new ArrayList<>(pointOfInterest.getFrameInfoList().size());
        // Counts settled frames, whether rendered, failed to render or failed to load; the load is
        // complete when it equals the frame-info count.
        final AtomicInteger counter = new AtomicInteger();

        // Becomes true once partial lists start being posted; from then on every successful page
        // posts a fresh copy.
        final AtomicBoolean notifiedEarly = new AtomicBoolean(false);
        long startTime = System.currentTimeMillis();


        for (int i = 0; i < pointOfInterest.getFrameInfoList().size(); i++) {
            final int idx = i;
            // Callback order is not relied on; idx carries the frame's position so its page lands
            // in the right slot.
            frameLoader.loadFrame(pointOfInterest.getFrameInfoList().get(i), spaceTimeLocation,
                    frame -> onFrameLoaded(orientation, ignoreFrameCacheFiles, framePageHelpIndices, idx,
                            result, notifiedEarly, startTime, framePagesLiveData, counter, pointOfInterest,
                            frame));
        }
        // Without frames nothing settles above, so the empty list and the finish are posted here.
        if (pointOfInterest.getFrameInfoList().isEmpty()) {
            framePagesLiveData.postValue(result);
            pagesProcessed.postValue(true);
        }

        return framePagesLiveData;
    }


    /**
     * forceRender receives the caller's ignoreFrameCacheFiles value and is passed on to every
     * cache lookup and render task.
     */
    public void onFrameLoaded(ScreenOrientation orientation, boolean forceRender, List<Integer> framePageHelpIndices, final int idx,
                              List<FramePage> result, final AtomicBoolean notifiedEarly,
                              final long startTime, MutableLiveData<List<FramePage>> framePagesLiveData,
                              final AtomicInteger counter, PointOfInterest pointOfInterest,
                              Frame frame) {
        if (frame != null) {
            // Receives only outcomes for the current orientation, filtered by RenderContext; on
            // success it builds and inserts the page, and on either outcome it counts the frame
            // toward completion.
            RenderContext context = new RenderContext(frame, orientation, forceRender, frameRenderResultResource -> {
                if (frameRenderResultResource.getStatus() == Resource.Status.SUCCESS) {
                    FramePage framePage;

                    if (frame.getFrameInfo().getContentType() == FrameInfo.ContentType.STICKER) {
                        // A cache hit carries no render result: the render info is the cached one.
                        framePage = new StickerFramePage(frame, frameRenderResultResource.getData() != null
                                ? frameRenderResultResource.getData().getStickerRenderInfo()
                                : stickerCacheRepository.getStickerRenderInfo(frame));
                    } else {
                        // Every content type other than STICKER becomes an IMAGE page.
                        framePage = new FramePage(frame, FramePage.FrameType.IMAGE);
                    }

                    insertPage(framePageHelpIndices, framePage, idx, result);
                    // Publish partial results once the first page is ready or loading takes longer than a second
                    if (notifiedEarly.get() || idx == 0 || System.currentTimeMillis() - startTime > 1000) {
                        notifiedEarly.set(true);
                        framePagesLiveData.postValue(new ArrayList<>(result));
                    }
                    if (counter.incrementAndGet() == pointOfInterest.getFrameInfoList().size()) {
                        // The live list itself is posted only when nothing was posted early or no
                        // page succeeded; otherwise the last copy already holds every page, since
                        // the list changes only on success and each success after the early notice
                        // posts a copy. Example: three frames, idx 0 succeeds first and posts, and
                        // frame 2 fails last; result is unchanged since the last copy, so nothing
                        // more is posted.
                        if (result.size() == 0 || !notifiedEarly.get()) {
                            framePagesLiveData.postValue(result);
                        }
                        // A load replaced by a newer loadFramePages call must not mark the newer
                        // one as finished.
                        if (framePagesLiveData == latestFramePages) {
                            pagesProcessed.postValue(true);
                        }
                    }
                } else {
                    // Render failures still count, so one bad frame cannot keep the load from
                    // completing.
                    if (counter.incrementAndGet() == pointOfInterest.getFrameInfoList().size()) {
                        if (result.size() == 0 || !notifiedEarly.get()) {
                            framePagesLiveData.postValue(result);
                        }
                        if (framePagesLiveData == latestFramePages) {
                            pagesProcessed.postValue(true);
                        }
                    }
                    Timber.d("Failed to render frame %d", pointOfInterest.getFrameInfoList().get(idx).getId());
                }
            });

            // DEFAULT frames are checked and, where missing, rendered in all three orientations,
            // but only the outcome for the current orientation reaches the listener.
            if (context.frame.getFrameInfo().getContentType() == FrameInfo.ContentType.DEFAULT) {
                String portraitFilePath = frameCacheRepository.getRenderedImageCachePath(context.frame,
                        ScreenOrientation.PORTRAIT, context.forceRender);
                String landscapeFilePath = frameCacheRepository.getRenderedImageCachePath(context.frame,
                        ScreenOrientation.LANDSCAPE, context.forceRender);
                String reverseLandscapeFilePath = frameCacheRepository.getRenderedImageCachePath(context.frame,
                        ScreenOrientation.REVERSE_LANDSCAPE, context.forceRender);


                if (portraitFilePath == null) {
                    // The third argument is true only for the task of the orientation currently
                    // shown.
                    frameRenderer.add(new FrameRenderTask(context.frame, ScreenOrientation.PORTRAIT,
                            context.orientation == ScreenOrientation.PORTRAIT,
                            false, context.forceRender, context::onRenderResult));
                } else {
                    // A cached file counts as success at once, with no render result attached.
                    context.notifyIfOrientation(ScreenOrientation.PORTRAIT);
                }

                if (landscapeFilePath == null) {
                    frameRenderer.add(new FrameRenderTask(context.frame, ScreenOrientation.LANDSCAPE,
                            context.orientation == ScreenOrientation.LANDSCAPE,
                            false, context.forceRender, context::onRenderResult));
                } else {
                    context.notifyIfOrientation(ScreenOrientation.LANDSCAPE);
                }

                if (reverseLandscapeFilePath == null) {
                    frameRenderer.add(new FrameRenderTask(context.frame, ScreenOrientation.REVERSE_LANDSCAPE,
                            context.orientation == ScreenOrientation.REVERSE_LANDSCAPE,
                            false, context.forceRender, context::onRenderResult));
                } else {
                    context.notifyIfOrientation(ScreenOrientation.REVERSE_LANDSCAPE);
                }
            } else {
                // Other content types are checked in the current orientation only.
                String filePath = frameCacheRepository.getRenderedImageCachePath(context.frame, context.orientation,
                        context.forceRender);

                String stickerFile = stickerCacheRepository.getStickerCachePath(context.frame);
                StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(context.frame);
                // Renders when the sticker file or its render info is missing, or when the frame
                // has an image file with no cached render; a frame without an image file needs
                // only the sticker data.
                if (((filePath == null) && (context.frame.getImageFile() != null)) || (stickerFile == null) || (stickerRenderInfo == null)) {
                    frameRenderer.add(new FrameRenderTask(context.frame, context.orientation,
                            true, false, context.forceRender, context::onRenderResult));
                } else {
                    context.notifyIfOrientation(context.orientation);
                }
            }

        } else {
            // A frame that failed to load is counted like a failed render, so completion is still
            // reached.
            if (counter.incrementAndGet() == pointOfInterest.getFrameInfoList().size()) {
                if (result.size() == 0 || !notifiedEarly.get()) {
                    framePagesLiveData.postValue(result);
                }
                if (framePagesLiveData == latestFramePages) {
                    pagesProcessed.postValue(true);
                }
            }
            Timber.d("Failed to load frame %d", pointOfInterest.getFrameInfoList().get(idx).getId());
        }
    }

    // Inserts the page so that pages stay sorted by their index in the frame info list
    public final synchronized void insertPage(List<Integer> framePageHelpIndices,
                                              FramePage framePage, int idx, List<FramePage> framePageList) {
        // Defaults to appending when idx exceeds every index already inserted. Example: indices
        // [0, 2, 5] and idx 3 give position 2, leaving [0, 2, 3, 5] and the page placed between
        // those of frames 2 and 5.
        int insertIdx = framePageHelpIndices.size();
        for (int i = 0; i < framePageHelpIndices.size(); i++) {
            if (idx < framePageHelpIndices.get(i)) {
                insertIdx = i;
                break;
            }
        }

        // Both lists change together under the loader's lock, so concurrent callbacks cannot put
        // them out of step.
        framePageHelpIndices.add(insertIdx, idx);
        framePageList.add(insertIdx, framePage);
    }

    /**
     * Carries one frame's render settings and funnels render results and cache hits into a single
     * listener, dropping any that concern another orientation.
     */
    public class RenderContext {
        public Frame frame;
        public Resource.Listener<FrameRenderResult> listener;
        public ScreenOrientation orientation;
        public boolean forceRender;

        public RenderContext(Frame frame, ScreenOrientation orientation, boolean forceRender,
                             Resource.Listener<FrameRenderResult> listener) {
            this.frame = frame;
            this.listener = listener;
            this.orientation = orientation;
            this.forceRender = forceRender;
        }

        /**
         * Success forwards the render result and failure forwards its error; results for other
         * orientations return without notifying.
         */
        public final void onRenderResult(FrameRenderResult frameRenderResult) {
            if (frameRenderResult.isSuccess()) {
                if (frameRenderResult.getTask().getOrientation() != this.orientation) {
                    return;
                }
                this.listener.onUpdate(Resource.createSuccess(frameRenderResult, "200"));
            } else {
                if (frameRenderResult.getTask().getOrientation() != this.orientation) {
                    return;
                }
                this.listener.onUpdate(Resource.createError("", frameRenderResult.getError(), null));
            }
        }

        public final void notifyIfOrientation(ScreenOrientation orientation) {
            if (this.orientation == orientation) {
                // The null data payload marks a cache hit, which the listener handles by reading
                // sticker render info from the cache.
                this.listener.onUpdate(Resource.createSuccess(null, "200"));
            }
        }
    }
}
