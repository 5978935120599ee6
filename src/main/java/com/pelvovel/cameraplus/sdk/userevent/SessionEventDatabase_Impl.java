/*
 * Implements the Room database for the session_event table: it supplies the SQLite open helper
 * whose callbacks create, drop and validate the schema, plus the invalidation tracker, table
 * clearing and the lazily built DAO. RoomOpenHelper drives the delegate below: createAllTables on
 * a fresh file, onPreMigrate and validateMigration around a version change, and onOpen each time a
 * connection opens. The column list in createAllTables, the expected TableInfo in
 * validateMigration and the fields of SessionEventEntity describe the same table and must change
 * together, along with the identity hash that appears both in room_master_table and as a helper
 * argument.
 */
package com.pelvovel.cameraplus.sdk.userevent;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class SessionEventDatabase_Impl extends SessionEventDatabase {
  // Written once under the lock in sessionEventDao; volatile so the unlocked first read in any
  // thread sees a fully built DAO.
  public volatile SessionEventDao _sessionEventDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 is passed to the delegate; the first hash string must equal the one stored
    // by createAllTables, or the stored schema no longer matches what the helper expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primitive entity fields (id, latitude, longitude, process_step) become NOT NULL columns,
        // while the String fields stay nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `session_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT, `event_value` TEXT, `sessionId` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `country` TEXT, `state` TEXT, `city` TEXT, `venue_id` TEXT, `event_date` TEXT, `process_step` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A single row keyed 42 records the schema identity; INSERT OR REPLACE keeps it to one row
        // if this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6a749093a5188bda356fa4b917ee25e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only session_event is dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `session_event`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no RoomDatabase.Callback was registered, and then the loop is
        // skipped.
        List<RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is initialised and before user
        // callbacks see the open database.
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
        // Builds the expected shape of session_event for comparison with what TableInfo.read finds
        // on disk. The last Column argument is the primary-key position, 1 only for id, and the
        // boolean is NOT NULL, true for id, latitude, longitude and process_step.
        final HashMap<String, TableInfo.Column> _columnsSessionEvent = new HashMap<String, TableInfo.Column>(12);
        _columnsSessionEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSessionEvent.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0));
        _columnsSessionEvent.put("event_value", new TableInfo.Column("event_value", "TEXT", false, 0));
        _columnsSessionEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0));
        _columnsSessionEvent.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsSessionEvent.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsSessionEvent.put("country", new TableInfo.Column("country", "TEXT", false, 0));
        _columnsSessionEvent.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsSessionEvent.put("city", new TableInfo.Column("city", "TEXT", false, 0));
        _columnsSessionEvent.put("venue_id", new TableInfo.Column("venue_id", "TEXT", false, 0));
        _columnsSessionEvent.put("event_date", new TableInfo.Column("event_date", "TEXT", false, 0));
        _columnsSessionEvent.put("process_step", new TableInfo.Column("process_step", "INTEGER", true, 0));
        // No foreign keys or indices are expected, so any that a migration adds also fails the
        // comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessionEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessionEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessionEvent = new TableInfo("session_event", _columnsSessionEvent, _foreignKeysSessionEvent, _indicesSessionEvent);
        final TableInfo _existingSessionEvent = TableInfo.read(_db, "session_event");
        // Any difference in columns, types, nullability or keys stops the open, and the message
        // shows both schemas.
        if (!_infoSessionEvent.equals(_existingSessionEvent)) {
          throw new IllegalStateException("Migration didn't properly handle session_event(com.pelvovel.cameraplus.sdk.userevent.SessionEventEntity).\n"
                  + " Expected:\n" + _infoSessionEvent + "\n"
                  + " Found:\n" + _existingSessionEvent);
        }
      }
    }, "a6a749093a5188bda356fa4b917ee25e", "449e614e10527a6356e7e46966339075");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration, so the concrete SQLite implementation is
    // chosen outside this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views; only session_event is observed for invalidation.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "session_event");
  }

  @Override
  public void clearAllTables() {
    // Room forbids this on the main thread because the delete, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `session_event`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally even if the delete throws, and the checkpoint flushes the write-ahead
      // log. VACUUM is skipped while an outer transaction is still open, because SQLite cannot
      // vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SessionEventDao sessionEventDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check inside stops two threads from each building one.
    if (_sessionEventDao != null) {
      return _sessionEventDao;
    } else {
      synchronized(this) {
        if(_sessionEventDao == null) {
          _sessionEventDao = new SessionEventDao_Impl(this);
        }
        return _sessionEventDao;
      }
    }
  }
}
