package com.pelvovel.cameraplus.sdk.render.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Stores thumbnail PNGs per frame id and orientation in the thumbnail-render folder.
 */
public class ThumbnailCacheRepository {

    public FileDao renderDao;
    public CacheRepository cacheRepository;

    public ThumbnailCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        this.renderDao = new FileDao(context, "/thumbnail-render");
    }

    /**
     * creates the render cache file name for the input frame id, appending to the
     * id the input orientation
     *
     * @param frameId the frame id
     * @param orientation the orientation to append to the name
     * @return the string name for the input frame and orientation
     */
    public final String buildThumbnailFileName(int frameId, ScreenOrientation orientation) {
        // E.g. frame id 12 gives "12_<orientation>_thumb.png" using the orientation's string form;
        // a null orientation is written as "null".
        return String.format(
                "%s_%s_thumb.png",
                frameId,
                orientation);
    }

    /**
     * gets the cached render of the frame id with the input orientation
     *
     * @param frameId with the thumbnail
     * @param orientation the orientation
     * @return the file path for cached bitmap
     */
    public String getThumbnailCachePath(int frameId, ScreenOrientation orientation) {
        File renderFile = renderDao.getFile(buildThumbnailFileName(frameId, orientation));
        // Only a found file refreshes the RENDER entry; a miss returns null.
        if (renderFile != null) {
            cacheRepository.addOrUpdateCache(frameId, CacheContent.RENDER, renderFile.getPath(), null);
        }

        return renderFile != null ? renderFile.getPath() : null;
    }

    /**
     * saves a thumbnail bitmap in the cache
     *
     * @param resultBitmap the result bitmap render
     * @param frameId the frame id to be rendered
     * @param orientation the orientation
     * @return the cache file path
     */
    public String saveThumbnailRender(Bitmap resultBitmap, int frameId, ScreenOrientation orientation) {

        File destination = new File(
                renderDao.getFolderPath(),
                buildThumbnailFileName(frameId, orientation));

        // Overwrites any earlier thumbnail. The entry is registered only after compress succeeds.
        try (FileOutputStream out = new FileOutputStream(destination, false)) {
            if (!resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Thumbnail could not be encoded");
            }
            cacheRepository.addOrUpdateCache(frameId, CacheContent.RENDER, destination.getPath(), null);
        } catch (IOException ex) {
            // A failed write returns null instead of a path, and leaves no file for the lookup.
            destination.delete();
            destination = null;
            Timber.e(ex);
        }

        return destination != null ? destination.getPath() : null;

    }
}
