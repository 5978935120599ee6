/*
 * Implements the venue database on SQLite through Room's open helper. createOpenHelper wires a
 * callback that creates, drops, validates and opens the schema. createInvalidationTracker watches
 * the venue table, clearAllTables empties it, and venueDao builds one DAO per database on first
 * use. The callback carries version 1 and two identity hashes, and the same hash is written into
 * room_master_table when the tables are created, so a later open can compare the stored schema
 * with this one. When the schema is rebuilt, dropAllTables and createAllTables run and registered
 * callbacks are told.
 */
package com.pelvovel.cameraplus.sdk.venue;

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
public final class VenueDatabase_Impl extends VenueDatabase {
  // Volatile so that a thread taking the unlocked fast path in venueDao sees a fully built DAO.
  private volatile VenueDao _venueDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate matches version 1 in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only id and the primitive columns (distance, latitude, longitude) are NOT NULL. The
        // string columns accept null, so entity fields left unset store as NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `venue` (`id` TEXT NOT NULL, `name` TEXT, `address` TEXT, `city` TEXT, `state` TEXT, `country` TEXT, `zip_code` TEXT, `distance` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `category_id` TEXT, `category_name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single master-table row holds the identity hash that a later open checks against the
        // one passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1889d1c5f69e9c3931a6e27833969834')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping discards every stored venue; the callbacks are then told that a destructive
        // migration took place.
        _db.execSQL("DROP TABLE IF EXISTS `venue`");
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
        // The open database is recorded and invalidation tracking set up before user callbacks
        // run, so those callbacks can already query through this database.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected layout of the venue table: id is NOT NULL with primary-key position 1, and
        // distance, latitude and longitude are NOT NULL. This matches the CREATE statement in
        // createAllTables.
        final HashMap<String, TableInfo.Column> _columnsVenue = new HashMap<String, TableInfo.Column>(12);
        _columnsVenue.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("zip_code", new TableInfo.Column("zip_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("distance", new TableInfo.Column("distance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("category_id", new TableInfo.Column("category_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVenue.put("category_name", new TableInfo.Column("category_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVenue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVenue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVenue = new TableInfo("venue", _columnsVenue, _foreignKeysVenue, _indicesVenue);
        // Reads the table as it exists on disk. Any difference in columns, keys or indices yields
        // a failed result whose message shows both the expected and the found layout.
        final TableInfo _existingVenue = TableInfo.read(_db, "venue");
        if (! _infoVenue.equals(_existingVenue)) {
          return new RoomOpenHelper.ValidationResult(false, "venue(com.pelvovel.cameraplus.sdk.venue.VenueEntity).\n"
                  + " Expected:\n" + _infoVenue + "\n"
                  + " Found:\n" + _existingVenue);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1889d1c5f69e9c3931a6e27833969834", "8118de443157980b596b490382616227");
    // The helper keeps the configured database name and routes its lifecycle events to the
    // callback above.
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
    // Only the venue table is observed; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "venue");
  }

  @Override
  public void clearAllTables() {
    // Deleting rows does blocking disk work, so it is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The delete runs inside a transaction so it either commits fully or not at all.
      _db.execSQL("DELETE FROM `venue`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint pushes write-ahead-log pages into the main file. VACUUM then runs only when
      // no outer transaction is open, because SQLite cannot vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VenueDao venueDao() {
    // Unlocked fast path; once a DAO exists, every later call returns that same instance.
    if (_venueDao != null) {
      return _venueDao;
    } else {
      synchronized(this) {
        if(_venueDao == null) {
          _venueDao = new VenueDao_Impl(this);
        }
        return _venueDao;
      }
    }
  }
}
