/*
 * Supplies Room with the open helper, invalidation tracker, table clearing and DAO for the
 * post_event database. On first open the delegate creates the table and records the schema's
 * identity hash. On later opens RoomOpenHelper compares that hash and, when needed, checks the
 * actual table against the expected columns in onValidateSchema. Open, create and
 * destructive-migration events reach any registered callbacks after this class's own work. The DAO
 * is built lazily, once per database instance.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PostEventDatabase_Impl extends PostEventDatabase {
  // volatile, so a DAO built under the lock in postEventDao is seen whole by other threads.
  private volatile PostEventDao _postEventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 1 is the schema version and matches the version on PostEventDatabase's @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags follow the entity's field types: primitives are NOT
        // NULL, strings may be NULL, and id is the autoincrementing primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `post_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `post_id` INTEGER NOT NULL, `path` TEXT, `sessionId` TEXT, `event_name` TEXT, `event_value` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `country` TEXT, `state` TEXT, `city` TEXT, `event_date` TEXT, `process_step` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must equal the first hash passed to RoomOpenHelper below. A
        // different stored hash makes Room treat the schema as changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fb5608896b9d11834f7e8862e50433cf')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room rebuilds the database instead of migrating it, and tells the listeners
        // that the old rows are gone.
        _db.execSQL("DROP TABLE IF EXISTS `post_event`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database and the invalidation tracker are set up before the callbacks run, so a
        // callback can already query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes the sync triggers of full-text tables before a migration. This schema declares
        // no full-text table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected table. Each Column gives the name, the type, whether it is NOT NULL,
        // and its position in the primary key, where 0 means not part of it; only id has position
        // 1.
        final HashMap<String, TableInfo.Column> _columnsPostEvent = new HashMap<String, TableInfo.Column>(13);
        _columnsPostEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("post_id", new TableInfo.Column("post_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("event_value", new TableInfo.Column("event_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("event_date", new TableInfo.Column("event_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostEvent.put("process_step", new TableInfo.Column("process_step", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPostEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPostEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPostEvent = new TableInfo("post_event", _columnsPostEvent, _foreignKeysPostEvent, _indicesPostEvent);
        final TableInfo _existingPostEvent = TableInfo.read(_db, "post_event");
        // Any difference in columns, foreign keys or indices makes RoomOpenHelper reject the
        // database with a message listing the expected and the found table.
        if (! _infoPostEvent.equals(_existingPostEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "post_event(com.pelvovel.cameraplus.sdk.userevent.PostEventEntity).\n"
                  + " Expected:\n" + _infoPostEvent + "\n"
                  + " Found:\n" + _existingPostEvent);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fb5608896b9d11834f7e8862e50433cf", "d892f70537d7a5faf05fe78dae348e67");
    // The file name comes from the configuration, which carries the name given to the database
    // builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Tracks changes to post_event only, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "post_event");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `post_event`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete is committed, a full WAL checkpoint runs, then VACUUM shrinks the file.
      // VACUUM runs only outside an enclosing transaction, because it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PostEventDao postEventDao() {
    // The unsynchronized first check is the common path once the DAO exists, and the locked second
    // check makes sure it is built only once.
    if (_postEventDao != null) {
      return _postEventDao;
    } else {
      synchronized(this) {
        if(_postEventDao == null) {
          _postEventDao = new PostEventDao_Impl(this);
        }
        return _postEventDao;
      }
    }
  }
}
