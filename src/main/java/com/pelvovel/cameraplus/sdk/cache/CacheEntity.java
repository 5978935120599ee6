/*
 * Row of the cache table, which Room maps through the public fields, getters and setters. frameId,
 * contentType and path together form the lookup that CacheDao.getEntity uses, though no unique
 * index enforces them.
 */
package com.pelvovel.cameraplus.sdk.cache;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One cached file of a frame. Timestamps are epoch milliseconds.
 */
@Entity(tableName = "cache")
public class CacheEntity {
    /**
     * An id of 0 means the entity is not yet stored, and inserting it assigns the next id.
     * Inserting an entity that carries a stored id replaces that row.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "frame_id")
    public int frameId;

    /**
     * Holds the CacheContent value, 1 to 5.
     */
    @ColumnInfo(name = "content_type")
    public int contentType;

    @ColumnInfo(name = "path")
    public String path;

    @ColumnInfo(name = "create_timestamp")
    public long createTimestamp;

    @ColumnInfo(name = "last_use_timestamp")
    public long lastUseTimestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getLastUseTimestamp() {
        return lastUseTimestamp;
    }

    public void setLastUseTimestamp(long lastUseTimestamp) {
        this.lastUseTimestamp = lastUseTimestamp;
    }
}
