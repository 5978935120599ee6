package com.pelvovel.cameraplus.sdk.ar;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.ARAssetRequest;
import com.pelvovel.cameraplus.sdk.api.ARSceneInfoRequest;
import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Downloads the assets of an AR scene into "scene_<frame id>" under "/ar-asset" and records them
 * in the cache.
 */
public class ARAssetRepository {
    public CameraPlusClient cameraPlusClient;
    public CacheRepository cacheRepository;
    public FileDao fileDao;

    public ARAssetRepository(Context context, CameraPlusClient cameraPlusClient, CacheRepository cacheRepository) {
        this.cameraPlusClient = cameraPlusClient;
        this.cacheRepository = cacheRepository;
        this.fileDao = new FileDao(context, "/ar-asset");
    }

    /**
     * The counter starts at the asset count and each callback decrements it. With an empty asset
     * list, no request is made and the listener gets the empty scene at once.
     */
    public final void fetchAssets(FrameInfo frameInfo, String sceneDirectory, Resource<ARScene> resource, Resource.Listener<ARScene> listener) {
        List<ARAsset> assetList = new ArrayList<>();
        AtomicBoolean completed = new AtomicBoolean(false);
        AtomicInteger completionCount = new AtomicInteger(resource.getData().getAssets().size());
        if (completionCount.get() == 0) {
            listener.onUpdate(Resource.createSuccess(new ARScene(assetList), "200"));
        }
        for (ARAsset asset : resource.getData().getAssets()) {
            ARAssetRequest request = new ARAssetRequest(frameInfo, asset);
            cameraPlusClient.processRequest(request, assetResource -> onAssetSaved(sceneDirectory, asset, assetList, completionCount, frameInfo, listener, completed, assetResource));
        }
    }

    /**
     * Success fires only when the counter hits exactly 0. A failure sets it to 0, so its own
     * decrement gives -1 and reports the error. For example, with 3 assets: one save leaves 2, a
     * failure gives -1, and a later callback gives -2, which only deletes the file it saved
     * because completed is already true.
     */
    public void onAssetSaved(String sceneDirectory, ARAsset asset, List assetList, AtomicInteger completionCount, FrameInfo frameInfo, Resource.Listener listener, AtomicBoolean completed, Resource resource) {
        if (resource.getStatus() == Resource.Status.SUCCESS) {
            byte[] resourceData = (byte[]) resource.getData();
            // Names that are not a single plain file name are never written. They count as a save
            // failure, so files stay inside the scene directory.
            File file = isPlainFileName(asset.getName())
                    ? fileDao.saveFile(resourceData, String.format("%s%s%s", sceneDirectory, File.separatorChar, asset.getName()))
                    : null;
            if (file != null && file.exists()) {
                asset.setPath(file.getPath());
                assetList.add(asset);
            } else {
                Timber.e("Something went wrong with saving the asset.");
                completionCount.set(0);
            }
            int remaining = completionCount.decrementAndGet();
            if (remaining == 0) {
                //Cache the entire scene
                for (ARAsset cachedAsset : (List<ARAsset>) assetList) {
                    // Cache entries are added only once every asset of the scene has been saved.
                    cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, cachedAsset.getPath(), null);
                }
                listener.onUpdate(Resource.createSuccess(new ARScene(assetList), "200"));
            }
            else if (remaining < 0 && !completed.getAndSet(true)) {
                //Since the decrementAndGet function returns a value negative to zero, we need to
                //keep track whether the following callback has executed before or not
                //Return an error and delete the assets saved locally.
                for (ARAsset cachedAsset : (List<ARAsset>) assetList) {
                    // Removes the files saved so far for this scene.
                    new File(cachedAsset.getPath()).delete();
                }
                listener.onUpdate(Resource.createError(resource.getCode(), "Something went wrong with downloading the ar asset.", null));
            }
            else if (remaining < 0 && asset.getPath() != null) {
                // Saved after the scene already failed, so it must not be left in the scene directory.
                new File(asset.getPath()).delete();
            }
        }
        else {
            // A failed download is retried once with the extra flag. If the retry also fails, the
            // whole scene fails.
            Timber.e("Something went wrong with downloading the ar asset. Attempting again.");
            cameraPlusClient.processRequest(new ARAssetRequest(frameInfo, asset, true), new Resource.Listener<byte[]>() {
                @Override
                public void onUpdate(Resource<byte[]> resource) {
                    if (resource.getStatus() == Resource.Status.SUCCESS) {
                        byte[] resourceData = resource.getData();
                        File file = isPlainFileName(asset.getName())
                                ? fileDao.saveFile(resourceData, String.format("%s%s%s", sceneDirectory, File.separatorChar, asset.getName()))
                                : null;
                        if (file != null && file.exists()) {
                            asset.setPath(file.getPath());
                            assetList.add(asset);
                        }
                        else {
                            Timber.e("Something went wrong with saving the asset.");
                            completionCount.set(0);
                        }
                    }
                    else {
                        // The retry failed. Forcing 0 makes this decrement go negative and take
                        // the error path.
                        completionCount.set(0);
                    }
                    int remaining = completionCount.decrementAndGet();
                    if (remaining == 0) {
                        //Cache the entire scene
                        for (ARAsset cachedAsset : (List<ARAsset>) assetList) {
                            cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, cachedAsset.getPath(), null);
                        }
                        listener.onUpdate(Resource.createSuccess(new ARScene(assetList), "200"));
                    }
                    else if (remaining < 0 && !completed.getAndSet(true)) {
                        //Since the decrementAndGet function returns a value negative to zero, we need to
                        //keep track whether the following callback has executed before or not
                        //Return an error and delete the assets saved locally.
                        for (ARAsset cachedAsset : (List<ARAsset>) assetList) {
                            new File(cachedAsset.getPath()).delete();
                        }
                        listener.onUpdate(Resource.createError(resource.getCode(), "Something went wrong with downloading the ar asset.", null));
                    }
                    else if (remaining < 0 && asset.getPath() != null) {
                        new File(asset.getPath()).delete();
                    }
                }
            });
        }
    }

    /**
     * Accepts only one path component: not null, not empty, not "." or "..", and with no
     * separator.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * A non-empty scene directory counts as a cached scene. Otherwise cacheOnly gives "404"
     * without touching the network.
     */
    public void loadScene(FrameInfo frameInfo, boolean cacheOnly, Resource.Listener<ARScene> listener) {
        Resource<ARScene> result;
        String sceneDirectory = "scene_" + frameInfo.getId();
        File file =  fileDao.getFile(sceneDirectory);
        // An empty directory is treated as if no scene were stored.
        if (file != null && file.isDirectory() && file.list().length > 0) {
            File[] files = file.listFiles();
            List<ARAsset> assetList = new ArrayList<>();
            for (File sceneFile : files) {
                // Each load registers every stored file in the cache again. Assets rebuilt here
                // have a path but no name.
                cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.AR, sceneFile.getPath(),null);
                ARAsset asset = new ARAsset();
                asset.setPath(sceneFile.getPath());
                assetList.add(asset);
            }
            result = Resource.createSuccess(new ARScene(assetList), "200");
        }
        else if (cacheOnly) {
            result = Resource.createError("404", "Cache does not exist", null);
        }
        else {
            // Scene info is fetched with one retry. If both attempts fail, the listener receives
            // the retry's error resource unchanged.
            cameraPlusClient.processRequest(new ARSceneInfoRequest(frameInfo), resource -> {
                if (resource.getStatus() == Resource.Status.SUCCESS) {
                    fetchAssets(frameInfo, sceneDirectory, resource, listener);
                }
                else {
                    Timber.e("Something went wrong with downloading the ar scene info. Attempting again.");
                    cameraPlusClient.processRequest(new ARSceneInfoRequest(frameInfo, true), res -> {
                        //Download the assets associated with the scene
                        if (res.getStatus() == Resource.Status.SUCCESS) {
                            fetchAssets(frameInfo, sceneDirectory, res, listener);
                        }
                        else {
                            Timber.e("Something went wrong with downloading the ar scene info.");
                            listener.onUpdate(res);
                        }
                    });
                }
            });
            // The result is delivered only by the callbacks, so the synchronous update below must
            // be skipped.
            return;
        }
        listener.onUpdate(result);
    }
}
