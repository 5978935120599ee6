/*
 * Implements CacheDao on a RoomDatabase. Two statement adapters, built once in the constructor,
 * handle insert and delete. The two queries bind their arguments, run through DBUtil and turn each
 * row into an entity with __entityCacheEntity. Each write runs in its own transaction, while reads
 * run without one. Cursors and pooled statements are freed in finally blocks, so they are released
 * even when mapping throws.
 */
package com.pelvovel.cameraplus.sdk.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * CacheDao in the form Room's processor generates (the processor is off in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CacheDao_Impl implements CacheDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<CacheEntity> __insertionAdapterOfCacheEntity;

  public final EntityDeletionOrUpdateAdapter<CacheEntity> __deletionAdapterOfCacheEntity;

  public CacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCacheEntity = new EntityInsertionAdapter<CacheEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. A new entity (id 0) therefore gets the next
        // AUTOINCREMENT id, while an entity with id 7 replaces row 7.
        return "INSERT OR REPLACE INTO `cache` (`id`,`frame_id`,`content_type`,`path`,`create_timestamp`,`last_use_timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getFrameId());
        stmt.bindLong(3, value.getContentType());
        // path is the only nullable column, so it alone needs a branch that binds SQL NULL.
        if (value.getPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPath());
        }
        stmt.bindLong(5, value.getCreateTimestamp());
        stmt.bindLong(6, value.getLastUseTimestamp());
      }
    };
    this.__deletionAdapterOfCacheEntity = new EntityDeletionOrUpdateAdapter<CacheEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone and the other fields are ignored, so an entity whose id is
        // still 0 deletes nothing.
        return "DELETE FROM `cache` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insert(final CacheEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If setTransactionSuccessful is never reached, endTransaction rolls back, so a failing insert
    // leaves the table unchanged.
    try {
      __insertionAdapterOfCacheEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntities(final List<CacheEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity gets its own delete inside one transaction, so the list is removed all or
      // nothing; an empty list changes nothing.
      __deletionAdapterOfCacheEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CacheEntity getEntity(final int frameId, final int contentType, final String path) {
    final String _sql = "SELECT * FROM cache WHERE frame_id = ? AND content_type = ? AND path = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, frameId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, contentType);
    _argIndex = 3;
    // In SQL, "path = NULL" is never true, so a null path matches no row and the method returns
    // null.
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final CacheEntity _result;
      // Returns the first matching row, or null when there is none. When duplicates exist, the
      // query fixes no order among them.
      if(_cursor.moveToFirst()) {
        _result = __entityCacheEntity(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // release returns the statement to Room's shared pool, so it must not be used afterwards.
      _statement.release();
    }
  }

  @Override
  public List<CacheEntity> getEntities() {
    final String _sql = "SELECT * FROM cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty table gives an empty list, not null.
      final List<CacheEntity> _result = new ArrayList<CacheEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCacheEntity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public CacheEntity __entityCacheEntity(Cursor _cursor) {
    // Column indexes are looked up by name for each row, and a missing column throws.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfFrameId = CursorUtil.getColumnIndexOrThrow(_cursor, "frame_id");
    final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
    final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
    final int _cursorIndexOfCreateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "create_timestamp");
    final int _cursorIndexOfLastUseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_use_timestamp");
    final CacheEntity _item = new CacheEntity();
    _item.setId(_cursor.getInt(_cursorIndexOfId));
    _item.setFrameId(_cursor.getInt(_cursorIndexOfFrameId));
    _item.setContentType(_cursor.getInt(_cursorIndexOfContentType));
    _item.setPath(_cursor.getString(_cursorIndexOfPath));
    _item.setCreateTimestamp(_cursor.getLong(_cursorIndexOfCreateTimestamp));
    _item.setLastUseTimestamp(_cursor.getLong(_cursorIndexOfLastUseTimestamp));
    return _item;
  }
}
