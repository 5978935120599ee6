package com.pelvovel.cameraplus.sdk.render.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

/**
 * stores the stickers rendering cache and the infos needed
 * to render them
 */
public class StickerCacheRepository {

    //repository that holds all the cached renderings
    public CacheRepository cacheRepository;

    //stores the rendered sticker bitmaps
    public FileDao renderDao;

    //stores the json files associated to the rendered stickers
    public FileDao infoDao;

    public Gson gson;
    /**
     * Holds at most 32 render infos keyed by frame key; a miss falls back to the json file on
     * disk.
     */
    public LruCache<String, StickerRenderInfo> renderInfoCache;

    public StickerCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        this.renderDao = new FileDao(context, "/sticker-render");
        this.infoDao = new FileDao(context, "/sticker-info");
        this.gson = new Gson();

        this.renderInfoCache = new LruCache<>(32);
    }

    /**
     * gets the cached render of the input frame
     *
     * @param frame the input frame
     * @return the file path for cached bitmap
     */
    public String getStickerCachePath(Frame frame) {
        // Same name saveStickerRender writes, so a saved render is found here.
        String renderFileName = String.format("%s.png", frame.getKey());

        File renderFile = renderDao.getFile(renderFileName);
        // A missing file returns null and leaves the cache repository untouched. A hit refreshes
        // the RENDER entry under the frame info id, not the frame key.
        if (renderFile != null) {
            cacheRepository.addOrUpdateCache(
                    frame.getFrameInfo().getId(),
                    CacheContent.RENDER,
                    renderFile.getPath(),
                    null);
        }

        return renderFile != null ? renderFile.getPath() : null;
    }

    /**
     * retrieves the render info for the input frame
     *
     * @param frame the input frame
     * @return @StickerRenderInfo
     */
    public StickerRenderInfo getStickerRenderInfo(Frame frame) {
        // Checks the in-memory cache first; the json file is read, and the cache repository
        // touched, only on a miss.
        StickerRenderInfo renderInfo = renderInfoCache.get(frame.getKey());
        if (renderInfo == null) {
            String infoFileName = String.format("%s.json", frame.getKey());
            File infoFile = infoDao.getFile(infoFileName);
            if (infoFile != null) {

                // Registered before parsing, so the entry is recorded even when reading the file
                // fails.
                cacheRepository.addOrUpdateCache(
                        frame.getFrameInfo().getId(),
                        CacheContent.PROPERTY,
                        infoFile.getPath(),
                        null);

                try (BufferedReader reader = new BufferedReader(new FileReader(infoFile))) {
                    // Only read errors are caught; a parse error reaches the caller.
                    renderInfo = gson.fromJson(reader, StickerRenderInfo.class);
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }

        return renderInfo;
    }

    /**
     * saves a sticker render bitmap in the cache
     *
     * @param resultBitmap the result bitmap render
     * @param frame        the frame to be rendered
     * @return the cache file path
     */
    public String saveStickerRender(Bitmap resultBitmap, Frame frame) {

        // Same key and extension that getStickerCachePath looks up.
        File destination = new File(
                renderDao.getFolderPath(),
                String.format("%s.png", frame.getKey()));

        // Overwrites any earlier render. The cache entry is updated only if compress succeeds.
        try (FileOutputStream out = new FileOutputStream(destination, false)) {
            if (!resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Sticker render could not be encoded");
            }
            cacheRepository.addOrUpdateCache(
                    frame.getFrameInfo().getId(),
                    CacheContent.RENDER,
                    destination.getPath(),
                    null);
        } catch (IOException ex) {
            // A failed write returns null rather than a path to a partial file, and leaves no file
            // for the lookup.
            destination.delete();
            destination = null;
            Timber.e(ex);
        }

        return destination != null ? destination.getPath() : null;

    }

    /**
     * saves the sticker render info
     *
     * @param frame        the frame to be rendered
     * @param renderInfo   the frame render info to be saved
     */
    public void saveStickerRenderInfo(Frame frame,
                                      StickerRenderInfo renderInfo) {

        // Same key and extension that getStickerRenderInfo reads.
        File destination = new File(
                infoDao.getFolderPath(),
                String.format("%s.json", frame.getKey()));

        // Truncates any previous file. Errors are only logged, so the caller can't tell whether
        // the save worked.
        try (FileWriter out = new FileWriter(destination)) {
            try (JsonWriter writer = new JsonWriter(out)) {
                gson.toJson(renderInfo, StickerRenderInfo.class, writer);
            }
        } catch (IOException ex) {
            Timber.e(ex);
        }
    }

}
