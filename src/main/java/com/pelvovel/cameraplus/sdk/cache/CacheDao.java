package com.pelvovel.cameraplus.sdk.cache;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CacheDao {
    @Query("SELECT * FROM cache WHERE frame_id = :frameId AND content_type = :contentType AND path = :path LIMIT 1")
    CacheEntity getEntity(int frameId, int contentType, String path);

    // REPLACE, so an entity read back and changed is updated in place by its id.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CacheEntity entity);

    @Query("SELECT * FROM cache")
    List<CacheEntity> getEntities();

    @Delete
    void deleteEntities(List<CacheEntity> entities);
}
