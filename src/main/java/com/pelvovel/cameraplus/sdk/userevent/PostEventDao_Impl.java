/*
 * Implements PostEventDao with SQL against the post_event table of a RoomDatabase. Insert, update
 * and delete each go through an adapter that binds a PostEventEntity's fields to numbered
 * statement parameters. Each of these calls runs in its own transaction, so a whole list is
 * written or none of it is. The two reads share one SELECT shape that differs only in the
 * process_step value, and they copy each row column by column into a new entity. The column order
 * in the INSERT and UPDATE statements must match the bind indexes, and the names read back must
 * match the post_event table.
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
public final class PostEventDao_Impl implements PostEventDao {
  // The database that every statement and transaction of this DAO runs on.
  private final RoomDatabase __db;

  // Writes one new row per entity and binds all thirteen columns.
  private final EntityInsertionAdapter<PostEventEntity> __insertionAdapterOfPostEventEntity;

  // Deletes by id alone, so the other fields of the passed entity play no part.
  private final EntityDeletionOrUpdateAdapter<PostEventEntity> __deletionAdapterOfPostEventEntity;

  // Rewrites every column of the row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<PostEventEntity> __updateAdapterOfPostEventEntity;

  public PostEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPostEventEntity = new EntityInsertionAdapter<PostEventEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite's AUTOINCREMENT picks the next id: an
        // entity with id 0 gets a fresh id such as 7, while an entity with id 7 is stored as 7. OR
        // ABORT makes a duplicate id throw, which leaves the insert's transaction unsuccessful.
        // The new id is not written back into the entity.
        return "INSERT OR ABORT INTO `post_event` (`id`,`post_id`,`path`,`sessionId`,`event_name`,`event_value`,`latitude`,`longitude`,`country`,`state`,`city`,`event_date`,`process_step`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PostEventEntity value) {
        // Parameter numbers follow the column list in createQuery, from 1 for id through 13 for
        // process_step.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.postId);
        // Reference fields may be null and are bound as SQL NULL, which every TEXT column of the
        // table accepts.
        if (value.path == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.path);
        }
        if (value.sessionId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.sessionId);
        }
        if (value.eventName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.eventName);
        }
        if (value.eventValue == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.eventValue);
        }
        // Primitive doubles have no null case, so an unset coordinate is stored as 0.0.
        stmt.bindDouble(7, value.latitude);
        stmt.bindDouble(8, value.longitude);
        if (value.country == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.country);
        }
        if (value.state == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.state);
        }
        if (value.city == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.city);
        }
        if (value.eventDate == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.eventDate);
        }
        // process_step is always bound, so an entity that never had it set is stored with 0.
        stmt.bindLong(13, value.processStep);
      }
    };
    this.__deletionAdapterOfPostEventEntity = new EntityDeletionOrUpdateAdapter<PostEventEntity>(__db) {
      @Override
      public String createQuery() {
        // Deleting an id that has no row changes nothing and raises no error.
        return "DELETE FROM `post_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PostEventEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfPostEventEntity = new EntityDeletionOrUpdateAdapter<PostEventEntity>(__db) {
      @Override
      public String createQuery() {
        // id appears in both SET and WHERE, and both get the same value, so the row keeps its id.
        // OR ABORT turns a constraint failure into an exception that rolls back the whole update
        // call.
        return "UPDATE OR ABORT `post_event` SET `id` = ?,`post_id` = ?,`path` = ?,`sessionId` = ?,`event_name` = ?,`event_value` = ?,`latitude` = ?,`longitude` = ?,`country` = ?,`state` = ?,`city` = ?,`event_date` = ?,`process_step` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PostEventEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.postId);
        if (value.path == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.path);
        }
        if (value.sessionId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.sessionId);
        }
        if (value.eventName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.eventName);
        }
        if (value.eventValue == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.eventValue);
        }
        stmt.bindDouble(7, value.latitude);
        stmt.bindDouble(8, value.longitude);
        if (value.country == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.country);
        }
        if (value.state == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.state);
        }
        if (value.city == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.city);
        }
        if (value.eventDate == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.eventDate);
        }
        stmt.bindLong(13, value.processStep);
        // The fourteenth parameter is the WHERE id, so an entity whose id matches no row updates
        // nothing.
        stmt.bindLong(14, value.id);
      }
    };
  }

  @Override
  public void insert(final PostEventEntity event) {
    // Throws if a suspending transaction is open, because this blocking call cannot take part in
    // it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPostEventEntity.insert(event);
      // Without this mark, endTransaction rolls back. An exception from the adapter skips the
      // mark, so a failed insert leaves no row.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEvents(final List<PostEventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per entity in list order. An empty list runs no statement but still
      // opens and commits a transaction.
      __deletionAdapterOfPostEventEntity.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<PostEventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs one UPDATE per entity, all in this transaction, so if one fails none of the list's
      // changes are kept.
      __updateAdapterOfPostEventEntity.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PostEventEntity[] getUnprocessedEvents() {
    // A fixed query with no parameters, hence 0 bind arguments.
    final String _sql = "SELECT * FROM post_event WHERE process_step = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is closed and the statement released in finally, even when reading a column
    // throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, and a missing column throws
      // rather than reading the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "event_name");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "event_date");
      final int _cursorIndexOfProcessStep = CursorUtil.getColumnIndexOrThrow(_cursor, "process_step");
      // The array is sized from the row count up front, so a query with no rows returns an empty
      // array, never null.
      final PostEventEntity[] _result = new PostEventEntity[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final PostEventEntity _item;
        _item = new PostEventEntity();
        // NULL TEXT columns come back as null strings, and the NOT NULL numeric columns need no
        // null check.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.postId = _cursor.getLong(_cursorIndexOfPostId);
        _item.path = _cursor.getString(_cursorIndexOfPath);
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.country = _cursor.getString(_cursorIndexOfCountry);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.city = _cursor.getString(_cursorIndexOfCity);
        _item.eventDate = _cursor.getString(_cursorIndexOfEventDate);
        _item.processStep = _cursor.getInt(_cursorIndexOfProcessStep);
        // _index counts the filled slots and reaches the array length when the cursor is
        // exhausted.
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
  public PostEventEntity[] getInProcessEvents() {
    // The same reading steps as getUnprocessedEvents, with only the process_step value in the
    // WHERE clause changed.
    final String _sql = "SELECT * FROM post_event WHERE process_step = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "event_name");
      final int _cursorIndexOfEventValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "event_date");
      final int _cursorIndexOfProcessStep = CursorUtil.getColumnIndexOrThrow(_cursor, "process_step");
      final PostEventEntity[] _result = new PostEventEntity[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final PostEventEntity _item;
        _item = new PostEventEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.postId = _cursor.getLong(_cursorIndexOfPostId);
        _item.path = _cursor.getString(_cursorIndexOfPath);
        _item.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.country = _cursor.getString(_cursorIndexOfCountry);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.city = _cursor.getString(_cursorIndexOfCity);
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
