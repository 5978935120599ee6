/*
 * Implements SessionEventDao over the session_event table. Insert, update and delete each run in
 * one transaction through an adapter that holds its SQL and binds one entity at a time. The two
 * queries read the rows whose process_step is 0 or 1 into arrays, mapping each column by name.
 * Rows are matched by id for update and delete, and insert lets SQLite pick the id when the
 * entity's id is 0. None of these methods changes process_step unless the caller passes an entity
 * with a new value to update.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SessionEventDao_Impl implements SessionEventDao {
  private final RoomDatabase __db;

  // Each adapter builds its statement from createQuery and binds one entity per execution, so the
  // SQL text and the bind order must stay in step.
  private final EntityInsertionAdapter<SessionEventEntity> __insertionAdapterOfSessionEventEntity;

  private final EntityDeletionOrUpdateAdapter<SessionEventEntity> __deletionAdapterOfSessionEventEntity;

  private final EntityDeletionOrUpdateAdapter<SessionEventEntity> __updateAdapterOfSessionEventEntity;

  public SessionEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSessionEventEntity = new EntityInsertionAdapter<SessionEventEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id left at 0 into NULL, so SQLite assigns a new id for the primary
        // key, while a nonzero id is inserted as given. OR ABORT makes a duplicate id fail the
        // insert with an exception instead of replacing the row.
        return "INSERT OR ABORT INTO `session_event` (`id`,`event_name`,`event_value`,`sessionId`,`latitude`,`longitude`,`country`,`state`,`city`,`venue_id`,`event_date`,`process_step`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionEventEntity value) {
        // Bind indexes start at 1 and follow the column order in createQuery, e.g. index 4 is
        // sessionId and index 12 is process_step.
        stmt.bindLong(1, value.id);
        // Each nullable string is checked so that a Java null is stored as SQL NULL instead of
        // reaching bindString.
        if (value.eventName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.eventName);
        }
        if (value.eventValue == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.eventValue);
        }
        if (value.sessionId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.sessionId);
        }
        // latitude and longitude are primitive doubles, so they bind without a null check and are
        // never NULL in the row.
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        if (value.country == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.country);
        }
        if (value.state == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.state);
        }
        if (value.city == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.city);
        }
        if (value.venueId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.venueId);
        }
        if (value.eventDate == null) {
          stmt.bindNull(11);
        } else {
          // eventDate is already a formatted string, so it is stored as text and compared as text.
          stmt.bindString(11, value.eventDate);
        }
        stmt.bindLong(12, value.processStep);
      }
    };
    this.__deletionAdapterOfSessionEventEntity = new EntityDeletionOrUpdateAdapter<SessionEventEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so the other fields of the passed entities play no part, and an id
        // with no row deletes nothing and raises no error.
        return "DELETE FROM `session_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionEventEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfSessionEventEntity = new EntityDeletionOrUpdateAdapter<SessionEventEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched with the same value, so it never changes. Every column is
        // written, so the entity passed in replaces the whole row. To change only process_step, a
        // caller should pass entities read back in full, as the two queries return them.
        return "UPDATE OR ABORT `session_event` SET `id` = ?,`event_name` = ?,`event_value` = ?,`sessionId` = ?,`latitude` = ?,`longitude` = ?,`country` = ?,`state` = ?,`city` = ?,`venue_id` = ?,`event_date` = ?,`process_step` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionEventEntity value) {
        stmt.bindLong(1, value.id);
        if (value.eventName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.eventName);
        }
        if (value.eventValue == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.eventValue);
        }
        if (value.sessionId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.sessionId);
        }
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        if (value.country == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.country);
        }
        if (value.state == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.state);
        }
        if (value.city == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.city);
        }
        if (value.venueId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.venueId);
        }
        if (value.eventDate == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.eventDate);
        }
        stmt.bindLong(12, value.processStep);
        // Index 13 fills the WHERE id; an entity whose id has no row updates nothing and raises no
        // error.
        stmt.bindLong(13, value.id);
      }
    };
  }

  @Override
  public void insert(final SessionEventEntity event) {
    // This check throws before any work is done if the call is made inside a suspending
    // transaction, where a blocking call is not allowed.
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSessionEventEntity.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEvents(final List<SessionEventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per entity inside this single transaction, so on an
      // exception none of the deletes commit. An empty list commits an empty transaction.
      __deletionAdapterOfSessionEventEntity.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<SessionEventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, all the updates in the list commit together or, if one throws, none do.
      __updateAdapterOfSessionEventEntity.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SessionEventEntity[] getUnprocessedEvents() {
    final String _sql = "SELECT * FROM session_event WHERE process_step = 0";
    // Takes a pooled statement with no bind arguments; it is released in finally, after the cursor
    // is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly, with no copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once before the loop, which then reads by index; a
      // missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "event_name");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venue_id");
      final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "event_date");
      final int _cursorIndexOfProcessStep = CursorUtil.getColumnIndexOrThrow(_cursor, "process_step");
      // The array is sized from the row count before filling, in cursor order; no matching rows
      // give an empty array, not null.
      final SessionEventEntity[] _result = new SessionEventEntity[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SessionEventEntity _item;
        _item = new SessionEventEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.country = _cursor.getString(_cursorIndexOfCountry);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.city = _cursor.getString(_cursorIndexOfCity);
        _item.venueId = _cursor.getString(_cursorIndexOfVenueId);
        _item.eventDate = _cursor.getString(_cursorIndexOfEventDate);
        _item.processStep = _cursor.getInt(_cursorIndexOfProcessStep);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SessionEventEntity[] getInProcessEvents() {
    // Same mapping as getUnprocessedEvents; only the process_step value in the filter differs.
    final String _sql = "SELECT * FROM session_event WHERE process_step = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "event_name");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venue_id");
      final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "event_date");
      final int _cursorIndexOfProcessStep = CursorUtil.getColumnIndexOrThrow(_cursor, "process_step");
      final SessionEventEntity[] _result = new SessionEventEntity[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final SessionEventEntity _item;
        _item = new SessionEventEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.country = _cursor.getString(_cursorIndexOfCountry);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.city = _cursor.getString(_cursorIndexOfCity);
        _item.venueId = _cursor.getString(_cursorIndexOfVenueId);
        _item.eventDate = _cursor.getString(_cursorIndexOfEventDate);
        _item.processStep = _cursor.getInt(_cursorIndexOfProcessStep);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
