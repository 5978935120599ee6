/*
 * Supplies Room with the open helper, the invalidation tracker and the DAO for the cache table.
 * createOpenHelper wraps a delegate that creates the schema, runs registered callbacks and checks
 * a migrated table against the expected layout. It then hands that delegate to the configured
 * helper factory. clearAllTables empties the table, and cacheDao creates one CacheDao_Impl lazily
 * and reuses it afterwards.
 */
package com.pelvovel.cameraplus.sdk.cache;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Room database holding the single table cache at schema version 1, written in the form Room's
 * processor generates (the processor is off in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CacheDatabase_Impl extends CacheDatabase {
  public volatile CacheDao _cacheDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags must agree with validateMigration and with CacheEntity;
        // path is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `frame_id` INTEGER NOT NULL, `content_type` INTEGER NOT NULL, `path` TEXT, `create_timestamp` INTEGER NOT NULL, `last_use_timestamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is also passed to RoomOpenHelper below, which compares it with the
        // stored value on open. A schema change needs both updated together with the version.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5adf96a6a800bb7cd268a93659ebe7c8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the cache table is dropped; room_master_table remains.
        _db.execSQL("DROP TABLE IF EXISTS `cache`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        List<RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle and invalidation tracker are set up before user callbacks run, so
        // those callbacks can already work through Room.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        List<RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // Lists the expected name, type, NOT NULL flag and primary-key position of each column; id
        // is the only key column, at position 1.
        final HashMap<String, TableInfo.Column> _columnsCache = new HashMap<String, TableInfo.Column>(6);
        _columnsCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCache.put("frame_id", new TableInfo.Column("frame_id", "INTEGER", true, 0));
        _columnsCache.put("content_type", new TableInfo.Column("content_type", "INTEGER", true, 0));
        _columnsCache.put("path", new TableInfo.Column("path", "TEXT", false, 0));
        _columnsCache.put("create_timestamp", new TableInfo.Column("create_timestamp", "INTEGER", true, 0));
        _columnsCache.put("last_use_timestamp", new TableInfo.Column("last_use_timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCache = new TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache);
        final TableInfo _existingCache = TableInfo.read(_db, "cache");
        // Any difference in columns, keys or indices throws, so a mismatched table fails on open
        // instead of being used.
        if (!_infoCache.equals(_existingCache)) {
          throw new IllegalStateException("Migration didn't properly handle cache(com.pelvovel.cameraplus.sdk.cache.CacheEntity).\n"
                  + " Expected:\n" + _infoCache + "\n"
                  + " Found:\n" + _existingCache);
        }
      }
    }, "5adf96a6a800bb7cd268a93659ebe7c8", "66e98b4793c44f4b25b7771271e26542");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Change tracking covers only the cache table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Rows are deleted inside a transaction; the WAL checkpoint and VACUUM run in finally, after
      // the transaction has ended.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `cache`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller's outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CacheDao cacheDao() {
    // Once the DAO exists this path takes no lock, and volatile makes a fully built DAO visible to
    // other threads.
    if (_cacheDao != null) {
      return _cacheDao;
    } else {
      synchronized(this) {
        if(_cacheDao == null) {
          _cacheDao = new CacheDao_Impl(this);
        }
        return _cacheDao;
      }
    }
  }
}
