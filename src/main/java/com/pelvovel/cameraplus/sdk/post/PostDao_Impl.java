/*
 * Room's implementation of PostDao. insert runs an INSERT OR REPLACE inside a transaction. getPost
 * binds the uri into a pooled query and maps the first row, if there is one, to a new PostEntity,
 * or returns null.
 */
package com.pelvovel.cameraplus.sdk.post;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PostDao_Impl implements PostDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PostEntity> __insertionAdapterOfPostEntity;

  public PostDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPostEntity = new EntityInsertionAdapter<PostEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `post` (`uri`,`post_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PostEntity value) {
        // A null uri is bound as NULL, and the NOT NULL uri column makes SQLite reject it.
        if (value.uri == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uri);
        }
        stmt.bindLong(2, value.postId);
      }
    };
  }

  @Override
  public void insert(final PostEntity post) {
    __db.assertNotSuspendingTransaction();
    // The transaction makes the single insert all-or-nothing: endTransaction in finally rolls it
    // back unless setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPostEntity.insert(post);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PostEntity getPost(final String uri) {
    final String _sql = "SELECT * FROM post WHERE uri = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uri binds NULL, and "uri = NULL" matches no row in SQL, so the result is null.
    if (uri == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uri);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
      final PostEntity _result;
      // uri is the primary key, so at most one row matches; no match gives null.
      if(_cursor.moveToFirst()) {
        _result = new PostEntity();
        _result.uri = _cursor.getString(_cursorIndexOfUri);
        _result.postId = _cursor.getLong(_cursorIndexOfPostId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and hands the statement back to RoomSQLiteQuery's pool, even if the
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
