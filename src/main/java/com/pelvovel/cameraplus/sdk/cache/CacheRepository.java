/*
 * Records which cached files belong to which frame and purges them. Every DAO and file operation
 * is queued on one single-thread executor, so the operations run one at a time in the order they
 * were submitted, and each callback runs on that executor's thread. addOrUpdateCache creates or
 * touches a row keyed by frame id, content type value and path. clearCache deletes every listed
 * file and row. removeAllOldCaches uses a fresh Checkin to drop rows last used over seven days ago
 * or whose frame changed after the row was created.
 */
package com.pelvovel.cameraplus.sdk.cache;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class CacheRepository {

    /**
     * One worker thread is shared by all three operations, so a purge and an insert made through
     * this class never run at the same time.
     */
    public Executor executor;
    public CacheDao cacheDao;

    /**
     * Receives the entities an operation touched: the one created or touched, every entity
     * cleared, or only those purged.
     */
    public interface Callback {
        void onComplete(List<CacheEntity> caches);
    }

    public CacheRepository(Context context) {
        executor = Executors.newSingleThreadExecutor();
        cacheDao = CacheDatabase.getDatabase(context).cacheDao();
    }

    public void addOrUpdateCache(int frameId, CacheContent content, String path, Callback callback) {
        executor.execute(() -> {
            long currentTimestamp = System.currentTimeMillis();
            // The lookup uses all three key parts, so the same path under another frame or content
            // type gets its own row.
            CacheEntity cache = cacheDao.getEntity(frameId, content.getValue(), path);
            if (cache == null) {
                cache = new CacheEntity();
                cache.setFrameId(frameId);
                cache.setContentType(content.getValue());
                cache.setPath(path);
                // Both timestamps start equal. createTimestamp is later compared with frame
                // modification times, and lastUseTimestamp with the seven-day limit.
                cache.setCreateTimestamp(currentTimestamp);
                cache.setLastUseTimestamp(currentTimestamp);
                cacheDao.insert(cache);
            } else {
                // Only update timestamp if more than half a day from the last timestamp
                long lastTimestamp = cache.getLastUseTimestamp();
                long difference = currentTimestamp - lastTimestamp;
                // 43200000 ms is 12 hours. A row used at t=0 and touched again at 11 hours is left
                // alone; touched at 13 hours, it gets the new time and is written back with
                // insert.
                if (difference >= 43200000L) {
                    cache.setLastUseTimestamp(currentTimestamp);
                    cacheDao.insert(cache);
                }
            }
            // The callback gets the entity whether it was inserted, updated or left unchanged.
            if (callback != null) {
                List<CacheEntity> list = new ArrayList<>(1);
                list.add(cache);
                callback.onComplete(list);
            }
        });
    }

    /**
     * Deletes every file listed in the table and then every row, whether or not each file delete
     * returned true.
     */
    public void clearCache(Callback callback) {
        executor.execute(() -> {
            List<CacheEntity> caches = cacheDao.getEntities();
            for (CacheEntity cache : caches) {
                File file = new File(cache.getPath());
                Timber.d("Deleting file %s", cache.getPath());
                file.delete();
            }
            cacheDao.deleteEntities(caches);
            if (callback != null) {
                callback.onComplete(caches);
            }
        });
    }

    /**
     * Both the global frame list and each POI's frame list are iterated, so the given Checkin
     * needs non-null lists.
     */
    public void removeAllOldCaches(Checkin checkin, Callback callback) {
        executor.execute(() -> {
            // Seven days
            long maxLifeTime = 604800000L;
            Date currentDate = new Date();
            // A row whose lastUseTimestamp is at or before this cutoff has expired. For example,
            // now = 700000000 gives a cutoff of 95200000, so a row last used at 95200000 is purged
            // and one at 95200001 is kept.
            long defaultDueTime = currentDate.getTime() - maxLifeTime;

            // Create a mapping of frame ids to last modified dates so we can check for update
            Map<Integer, Long> frameLastModifiedMap = new HashMap<>();

            // The first lastModified seen for an id wins, and global frames are read before POI
            // frames, so a global entry takes precedence over a POI entry with the same id.
            for (FrameInfo frame : checkin.getGlobalFrameInfoList()) {
                if (!frameLastModifiedMap.containsKey(frame.getId())) {
                    frameLastModifiedMap.put(frame.getId(), frame.getLastModified());
                }
            }
            for (PointOfInterest poi : checkin.getPois()) {
                for (FrameInfo frame : poi.getFrameInfoList()) {
                    if (!frameLastModifiedMap.containsKey(frame.getId())) {
                        frameLastModifiedMap.put(frame.getId(), frame.getLastModified());
                    }
                }
            }

            // Remove all caches that are past the last use date, or whose frames were modified since creation
            List<CacheEntity> caches = cacheDao.getEntities();
            List<CacheEntity> deleteCaches = new ArrayList<>();
            for (CacheEntity cache : caches) {
                // The age test runs first, so an expired row is purged without looking at the
                // frame map.
                if (cache.getLastUseTimestamp() <= defaultDueTime) {
                    deleteCaches.add(cache);
                    File file = new File(cache.getPath());
                    Timber.d("Deleting file %s due to default cache life", cache.getPath());
                    boolean deleted = file.delete();
                    if (deleted) {
                        Timber.d("Delete success");
                    } else {
                        Timber.d("Delete failed");
                    }
                } else if (frameLastModifiedMap.containsKey(cache.getFrameId())) {
                    // Unboxing cannot hit null here: the key was just checked, and every stored
                    // value came from a primitive long.
                    long lastModifiedDate = frameLastModifiedMap.get(cache.getFrameId());
                    // Only strictly earlier creation triggers the purge: a row created at 1000 is
                    // deleted when its frame was modified at 2000, while one created at 2000 is
                    // kept. Rows for frames missing from the check-in never reach this branch, so
                    // they stay until they age out.
                    if (cache.getCreateTimestamp() < lastModifiedDate) {
                        deleteCaches.add(cache);
                        File file = new File(cache.getPath());
                        Timber.d("Deleting file %s due to last modified date", cache.getPath());
                        boolean deleted = file.delete();
                        if (deleted) {
                            Timber.d("Delete success");
                        } else {
                            Timber.d("Delete failed");
                        }
                    }
                }
            }
            // Each row was listed before its file delete was attempted, so it is removed even when
            // delete() returned false. The callback then gets just these purged rows.
            cacheDao.deleteEntities(deleteCaches);
            if (callback != null) {
                callback.onComplete(deleteCaches);
            }
        });
    }

}
