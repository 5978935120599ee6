/*
 * Implements VenueDao on the venue table. insert binds a VenueEntity's twelve columns into an
 * INSERT OR REPLACE inside a transaction. getVenue binds the id, reads at most the first matching
 * row and maps it back column by column. The cursor and the pooled query are released in finally
 * on every path.
 */
package com.pelvovel.cameraplus.sdk.venue;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VenueDao_Impl implements VenueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VenueEntity> __insertionAdapterOfVenueEntity;

  public VenueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVenueEntity = new EntityInsertionAdapter<VenueEntity>(__db) {
      @Override
      public String createQuery() {
        // REPLACE deletes the conflicting row before inserting, so any column the new entity
        // leaves null ends up null and is not kept from the old row.
        return "INSERT OR REPLACE INTO `venue` (`id`,`name`,`address`,`city`,`state`,`country`,`zip_code`,`distance`,`latitude`,`longitude`,`category_id`,`category_name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VenueEntity value) {
        // Each nullable string is checked so that a Java null is stored as SQL NULL instead of
        // reaching bindString.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.address == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.address);
        }
        if (value.city == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.city);
        }
        if (value.state == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.state);
        }
        if (value.country == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.country);
        }
        if (value.zipCode == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.zipCode);
        }
        // distance, latitude and longitude are primitives, so they bind without a null check and
        // are never NULL in the row.
        stmt.bindLong(8, value.distance);
        stmt.bindDouble(9, value.latitude);
        stmt.bindDouble(10, value.longitude);
        if (value.categoryId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.categoryId);
        }
        if (value.categoryName == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.categoryName);
        }
      }
    };
  }

  @Override
  public void insert(final VenueEntity venue) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVenueEntity.insert(venue);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public VenueEntity getVenue(final String venueId) {
    final String _sql = "SELECT * FROM venue WHERE id = ?";
    // Takes a pooled query with one argument slot; it is released in finally, after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and "id = NULL" matches no row in SQL, so the result is null.
    if (venueId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, venueId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once; a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
      final int _cursorIndexOfZipCode = CursorUtil.getColumnIndexOrThrow(_cursor, "zip_code");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final VenueEntity _result;
      // Only the first row is read. No match, for example an unknown venue id, gives null.
      if(_cursor.moveToFirst()) {
        _result = new VenueEntity();
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.address = _cursor.getString(_cursorIndexOfAddress);
        _result.city = _cursor.getString(_cursorIndexOfCity);
        _result.state = _cursor.getString(_cursorIndexOfState);
        _result.country = _cursor.getString(_cursorIndexOfCountry);
        _result.zipCode = _cursor.getString(_cursorIndexOfZipCode);
        _result.distance = _cursor.getInt(_cursorIndexOfDistance);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.categoryId = _cursor.getString(_cursorIndexOfCategoryId);
        _result.categoryName = _cursor.getString(_cursorIndexOfCategoryName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
