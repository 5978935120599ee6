/*
 * Loads one frame's FrameProperties, first from a JSON file kept under "/render-info" and
 * otherwise from the network through the client, and delivers the outcome to the listener as a
 * Resource. A file that is read successfully, or newly saved, is registered with the cache
 * repository under the frame id as CacheContent.PROPERTY. A downloaded object is turned back into
 * JSON and written to disk, so the next call can find it locally. A failed download is retried
 * once, with a request flagged true, only when the frame has a directory name.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FramePropertiesRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

public class FramePropertiesRepository {

    public CameraPlusClient client;
    public CacheRepository cacheRepository;
    public FileDao fileDao;

    public FramePropertiesRepository(Context context, CameraPlusClient client, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        this.fileDao = new FileDao(context, "/render-info");
    }

    public void loadFrameProperties(final FrameInfo frameInfo, final Resource.Listener<FrameProperties> listener) {
        // For id 42 the stored file is "42_frame_properties.json". The name is fixed per id, so
        // later calls look for the same file.
        final String fileName = frameInfo.getId() + "_frame_properties.json";

        FrameProperties frameProperties = null;
        File file = fileDao.getFile(fileName);
        if (file != null) {
            // An IOException is only logged and leaves frameProperties null, so the code falls
            // through to the network instead of failing. The same happens if parsing yields null.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                frameProperties = JsonUtil.fromJson(reader, FrameProperties.class);

            } catch (IOException e) {
                Timber.e(e);
            }
        }

        if (frameProperties != null) {
            // file is non-null here, because frameProperties can only be set inside the branch
            // that found the file.
            cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.PROPERTY, file.getPath(), null);
            listener.onUpdate(Resource.createSuccess(frameProperties, "200"));
            return;
        }

        client.processRequest(new FramePropertiesRequest(frameInfo, false), response -> {
            Resource<FrameProperties> result;
            // Success is judged by the code string "200", not by a status field. Any other code
            // takes the error path.
            if (response.getCode().equals("200")) {
                String json = JsonUtil.toJson(response.getData());
                // The saved bytes come from String.getBytes() with the platform default charset.
                // The listener receives the in-memory object, not a re-read of the file.
                File finalFile = fileDao.saveFile(json.getBytes(), fileName);

                if (finalFile != null) {
                    this.cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.PROPERTY, finalFile.getPath(), null);
                    result = Resource.createSuccess(response.getData(), response.getCode());
                } else {
                    result = Resource.createError(response.getCode(), "Could not write to file", null);
                }

            } else {
                // Frames without a directory name fall through to the error below, which carries
                // the server's code and message. Frames with a directory name get exactly one
                // retry.
                if (frameInfo.getDirectoryName() != null) {
                    Timber.e("Something went wrong with downloading the properties. Attempting again.");
                    client.processRequest(new FramePropertiesRequest(frameInfo, true), newResponse -> {
                        Resource<FrameProperties> newResult;
                        if (newResponse.getCode().equals("200")) {
                            String json = JsonUtil.toJson(newResponse.getData());
                            File finalFile = fileDao.saveFile(json.getBytes(), fileName);

                            if (finalFile != null) {
                                this.cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.PROPERTY, finalFile.getPath(), null);
                                newResult = Resource.createSuccess(newResponse.getData(), newResponse.getCode());
                            } else {
                                newResult = Resource.createError(newResponse.getCode(), "Could not write to file", null);
                            }

                        } else {
                            // The retry's failure passes the server's message through, where the
                            // image loader uses a fixed text.
                            newResult = Resource.createError(newResponse.getCode(), newResponse.getMessage(), null);
                        }
                        listener.onUpdate(newResult);
                    });
                    // Returning here keeps the outer onUpdate from running, so the listener hears
                    // only the retry's outcome, and only once.
                    return;
                }
                result = Resource.createError(response.getCode(), response.getMessage(), null);
            }

            listener.onUpdate(result);
        });
    }
}
