/*
 * Fetches a frame's frame or sticker PNG, preferring a copy already stored under "/frame-image"
 * and otherwise downloading it through the client, then reports a Resource<File> to the listener.
 * A file that is found or newly saved is also registered with the cache repository under the frame
 * id as CacheContent.IMAGE. When a download fails, the code either reports the error at once or
 * retries once, depending on the frame's directory name and content type. Failed background loads
 * for stickers are remembered in a per-instance set, so later requests for them fail without a
 * network call.
 */
package com.pelvovel.cameraplus.sdk.frameimage;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FrameImageRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class FrameImageRepository {

    public CameraPlusClient client;
    public CacheRepository cacheRepository;
    public FileDao fileDao;
    /**
     * Ids of sticker frames whose DEFAULT image download failed. The set is held in memory only,
     * so it starts empty with each repository instance, and this class only ever adds to it.
     */
    public Set<Integer> stickerIdsWithoutBackground;

    public FrameImageRepository(
            CameraPlusClient client,
            Context context,
            CacheRepository cacheRepository
    ) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        // Frame and sticker images share this FileDao area and are told apart only by file name.
        this.fileDao = new FileDao(context, "/frame-image");
        this.stickerIdsWithoutBackground = new HashSet<>();
    }

    /**
     * Results come back only through the listener, either synchronously from the stored file or
     * inside the client's callback. contentType picks which image is wanted and may differ from
     * the frame's own content type.
     */
    public void loadFrameImage(final FrameInfo frameInfo, FrameInfo.ContentType contentType, final Resource.Listener<File> listener) {
        // A STICKER frame asked for its DEFAULT image fails with "404" once an earlier download
        // for that id has failed, skipping both disk and network.
        if (frameInfo.getContentType() == FrameInfo.ContentType.STICKER && contentType == FrameInfo.ContentType.DEFAULT) {
            if (stickerIdsWithoutBackground.contains(frameInfo.getId())) {
                listener.onUpdate(Resource.createError("404", "Background not available for this sticker.", null));
                return;
            }
        }

        final String fileName;
        // Any content type other than DEFAULT maps to the sticker name. For id 42, DEFAULT gives
        // "42_frame_image.png" and STICKER gives "42_sticker_image.png".
        if (contentType == FrameInfo.ContentType.DEFAULT) {
            fileName = frameInfo.getId() + "_frame_image.png";
        } else {
            fileName = frameInfo.getId() + "_sticker_image.png";
        }

        File imageFile = fileDao.getFile(fileName);
        if (imageFile != null) {
            // Both image names register under the same frame id and CacheContent.IMAGE, so the
            // entry points at whichever of the two was loaded last.
            cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.IMAGE, imageFile.getPath(), null);
            listener.onUpdate(Resource.createSuccess(imageFile, "200"));
            return;
        }

        client.processRequest(new FrameImageRequest(frameInfo, contentType), response -> {
            if (response.getStatus() == Resource.Status.SUCCESS) {
                // A save that returns null is reported as an error even though the download itself
                // succeeded.
                File finalImageFile = this.fileDao.saveFile(response.getData(), fileName);
                Resource<File> result;
                if (finalImageFile != null) {
                    this.cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.IMAGE, finalImageFile.getPath(), null);
                    result = Resource.createSuccess(finalImageFile, response.getCode());
                } else {
                    result = Resource.createError(response.getCode(), "Something went wrong with saving image to file.", null);
                }
                listener.onUpdate(result);
            } else if (response.getStatus() == Resource.Status.ERROR) {
                // Stickers without a directory name get no retry. The error goes straight to the
                // listener, and a failed DEFAULT request also marks the id.
                if (frameInfo.getDirectoryName() == null && frameInfo.getContentType() == FrameInfo.ContentType.STICKER) {
                    if (contentType == FrameInfo.ContentType.DEFAULT) {
                        stickerIdsWithoutBackground.add(frameInfo.getId());
                    }
                    Resource<File> result = Resource.createError(response.getCode(), "Something went wrong with downloading the image.", null);
                    listener.onUpdate(result);
                } else {
                    Timber.e("Something went wrong with downloading the image. Attempting again.");
                    // The single retry is built with the extra true flag and reuses the same file
                    // name and cache step. Its own failure is not retried again.
                    client.processRequest(new FrameImageRequest(frameInfo, contentType, true), newResponse -> {
                        Resource<File> result = null;
                        if (newResponse.getStatus() == Resource.Status.SUCCESS) {
                            File finalImageFile = this.fileDao.saveFile(newResponse.getData(), fileName);
                            if (finalImageFile != null) {
                                this.cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.IMAGE, finalImageFile.getPath(), null);
                                result = Resource.createSuccess(finalImageFile, newResponse.getCode());
                            } else {
                                result = Resource.createError(newResponse.getCode(), "Something went wrong with saving image to file.", null);
                            }
                        } else if (newResponse.getStatus() == Resource.Status.ERROR) {
                            // A sticker reaches this point only because it has a directory name,
                            // and a failed DEFAULT retry marks its id just as the direct error
                            // path does.
                            if (frameInfo.getContentType() == FrameInfo.ContentType.STICKER) {
                                if (contentType == FrameInfo.ContentType.DEFAULT) {
                                    stickerIdsWithoutBackground.add(frameInfo.getId());
                                }
                            }
                            result = Resource.createError(newResponse.getCode(), "Something went wrong with downloading the image.", null);
                        }

                        // A status that is neither SUCCESS nor ERROR leaves result null, so no
                        // update is sent. The outer callback likewise ignores such a status.
                        if (result != null) {
                            listener.onUpdate(result);
                        }
                    });
                }
            }
        });
    }
}
