/*
 * Stores rendered frame images as PNG files under "/render" through FileDao, and reports each
 * cached or newly saved file to CacheRepository under the frame's id as RENDER content. File names
 * come from the frame key, with the screen orientation added for rendered variants and a "_lsp"
 * suffix for landscape-photo variants. Lookups and saves both return the file path, or null on a
 * miss or a failed save.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.io.File;

public class FrameCacheRepository {
    public FileDao fileDao;
    public CacheRepository cacheRepository;

    public FrameCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;

        this.fileDao = new FileDao(context, "/render");
    }

    /**
     * Returns the path of an existing file, refreshing its cache entry, or null when no such file
     * exists.
     */
    public final String resolveCachedPath(Frame frame, String fileName) {
        File file = fileDao.getFile(fileName);
        if (file != null) {
            cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
            return file.getPath();
        }
        return null;
    }

    /**
     * Saves at quality 100; PNG is lossless, so quality has no effect. Only a successful save is
     * recorded in the cache repository.
     */
    public final String saveBitmapToCache(Frame frame, Bitmap bitmap, String fileName) {
        File file = fileDao.saveFile(bitmap, Bitmap.CompressFormat.PNG, 100, fileName);
        if (file != null) {
            cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
            return file.getPath();
        }
        return null;
    }

    /**
     * Builds key_orientation.png using the orientation's toString, for example
     * "abc_<orientation>_lsp.png" for a landscape photo. Landscape and non-landscape renders of
     * the same frame are kept in separate files.
     */
    public final String buildRenderedFileName(Frame frame, ScreenOrientation orientation, boolean photoLandscape) {
        if (photoLandscape) {
            return String.format("%s_%s_lsp.png", frame.getKey(), orientation);
        }
        return String.format("%s_%s.png", frame.getKey(), orientation);
    }

    /**
     * Same as the three-argument form with photoLandscape false.
     */
    public String getRenderedImageCachePath(Frame frame, ScreenOrientation orientation) {
        return resolveCachedPath(frame, buildRenderedFileName(frame, orientation, false));
    }

    public String getRenderedImageCachePath(Frame frame, ScreenOrientation orientation, boolean photoLandscape) {
        return resolveCachedPath(frame, buildRenderedFileName(frame, orientation, photoLandscape));
    }

    public String saveRenderedImage(Bitmap bitmap, Frame frame, ScreenOrientation orientation, boolean photoLandscape) {
        return saveBitmapToCache(frame, bitmap, buildRenderedFileName(frame, orientation, photoLandscape));
    }

    /**
     * The full image is stored as key.png, with no orientation part in the name.
     */
    public String getFullImageCachePath(Frame frame) {
        return resolveCachedPath(frame, String.format("%s.png", frame.getKey()));
    }

    public String saveFullImage(Bitmap bitmap, Frame frame) {
        return saveBitmapToCache(frame, bitmap, String.format("%s.png", frame.getKey()));
    }
}
