/*
 * Supplies a font file by name, preferring a copy stored as name.ttf in the /font folder and
 * otherwise downloading it through CameraPlusClient. Every file it hands out, stored or
 * downloaded, is registered with CacheRepository as FONT content under id 0. A first download with
 * ERROR status is retried once with a request built with true as its second argument. A first
 * response with any other non-success status reports nothing to the listener.
 */
package com.pelvovel.cameraplus.sdk.font;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FrameFontRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;

import timber.log.Timber;

public class FontRepository {
    public CameraPlusClient client;
    public FileDao fileDao;
    public CacheRepository cacheRepository;

    public FontRepository(CameraPlusClient client, Context context, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        fileDao = new FileDao(context, "/font");
    }

    public void loadFont(String fontName, Resource.Listener<File> listener) {
        // The font name is used as the file name unchanged. For example, Roboto is looked up and
        // stored as Roboto.ttf.
        String filename = fontName + ".ttf";
        File cachedFile = fileDao.getFile(filename);

        // A stored file is returned at once with code "200" and no network call, and its path is
        // re-registered in the cache.
        if (cachedFile != null) {
            cacheRepository.addOrUpdateCache(0, CacheContent.FONT, cachedFile.getPath(), null);
            listener.onUpdate(Resource.createSuccess(cachedFile, "200"));
        } else {
            client.processRequest(new FrameFontRequest(fontName), fontResource -> {
                if (fontResource.getStatus() == Resource.Status.SUCCESS) {
                    File file = fileDao.saveFile(fontResource.getData(), filename);
                    Resource<File> resource;
                    // A null from saveFile means the bytes were not stored. That case is reported
                    // as an error carrying the server's code.
                    if (file != null) {
                        cacheRepository.addOrUpdateCache(0, CacheContent.FONT, file.getPath(), null);
                        resource = Resource.createSuccess(file, fontResource.getCode());
                    } else {
                        resource = Resource.createError(fontResource.getCode(), "Something went wrong with saving font to file.", null);
                    }

                    listener.onUpdate(resource);
                } else if (fontResource.getStatus() == Resource.Status.ERROR) {
                    Timber.e("Something went wrong with downloading the font. Attempting again.");
                    // There is only one retry. A failure on the retry is passed to the listener
                    // with the retry's code and is not retried again.
                    client.processRequest(new FrameFontRequest(fontName, true), retryResource -> {
                        Resource<File> resource;
                        if (retryResource.getStatus() == Resource.Status.SUCCESS) {
                            File file = fileDao.saveFile(retryResource.getData(), filename);
                            if (file != null) {
                                cacheRepository.addOrUpdateCache(0, CacheContent.FONT, file.getPath(), null);
                                resource = Resource.createSuccess(file, retryResource.getCode());
                            } else {
                                resource = Resource.createError(retryResource.getCode(), "Something went wrong with saving font to file.", null);
                            }
                        } else {
                            resource = Resource.createError(retryResource.getCode(), "Something went wrong with downloading the font.", null);
                        }
                        listener.onUpdate(resource);
                    });
                }
            });
        }
    }
}
