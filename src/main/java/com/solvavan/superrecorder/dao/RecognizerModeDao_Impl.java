/*
 * Runs the three RecognizerModeDao operations against the RoomDatabase passed in. Insert and
 * update each open a transaction and hand the entity to an adapter whose bind fills the statement
 * through bindColumns. getAll maps each cursor row back into a RecognizerMode. All three refuse to
 * run on the main thread.
 */
package com.solvavan.superrecorder.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solvavan.superrecorder.dao.data.RecognizerMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the `RecognizerMode` table, off the main thread. currentSize is not a column.
 */
public final class RecognizerModeDao_Impl implements RecognizerModeDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<RecognizerMode> __insertionAdapterOfRecognizerMode;

  public final EntityDeletionOrUpdateAdapter<RecognizerMode> __updateAdapterOfRecognizerMode;

  public RecognizerModeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecognizerMode = new EntityInsertionAdapter<RecognizerMode>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id to
        // a new entity. A nonzero id is inserted as given, and OR ABORT makes a duplicate throw.
        return "INSERT OR ABORT INTO `RecognizerMode` (`id`,`modeId`,`path`,`title`,`versionCode`,`versionName`,`totalSize`,`state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecognizerMode value) {
        bindColumns(stmt, value);
      }
    };
    this.__updateAdapterOfRecognizerMode = new EntityDeletionOrUpdateAdapter<RecognizerMode>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `RecognizerMode` SET `id` = ?,`modeId` = ?,`path` = ?,`title` = ?,`versionCode` = ?,`versionName` = ?,`totalSize` = ?,`state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecognizerMode value) {
        bindColumns(stmt, value);
        // The ninth parameter is the WHERE id, so the row is found by the same id that parameter 1
        // writes back.
        stmt.bindLong(9, value.getId());
      }
    };
  }

  // Parameters 1 to 8 in the column order of both queries.
  static void bindColumns(SupportSQLiteStatement stmt, RecognizerMode value) {
    // Null strings are bound as SQL NULL, which the nullable TEXT columns accept. Numeric fields
    // are always bound.
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getModeId());
    if (value.getPath() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getPath());
    }
    if (value.getTitle() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getTitle());
    }
    stmt.bindLong(5, value.getVersionCode());
    if (value.getVersionName() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getVersionName());
    }
    stmt.bindLong(7, value.getTotalSize());
    stmt.bindLong(8, value.getState());
  }

  @Override
  public long insert(final RecognizerMode mode) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned, not a value read back from the entity.
      long _result = __insertionAdapterOfRecognizerMode.insertAndReturnId(mode);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // When setTransactionSuccessful was never reached, as when the insert throws, endTransaction
      // rolls the work back.
      __db.endTransaction();
    }
  }

  @Override
  public void update(final RecognizerMode mode) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // An id that matches no row updates nothing and raises no error.
      __updateAdapterOfRecognizerMode.handle(mode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RecognizerMode> getAll() {
    final String _sql = "SELECT * FROM RecognizerMode ORDER BY id";
    // The query has no bound arguments. The release in the finally block hands the query object
    // back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfModeId = CursorUtil.getColumnIndexOrThrow(_cursor, "modeId");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
      final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
      final int _cursorIndexOfTotalSize = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSize");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final List<RecognizerMode> _result = new ArrayList<RecognizerMode>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RecognizerMode _item = new RecognizerMode(_cursor.getInt(_cursorIndexOfModeId),
            _cursor.getString(_cursorIndexOfPath), _cursor.getString(_cursorIndexOfTitle),
            _cursor.getInt(_cursorIndexOfVersionCode), _cursor.getString(_cursorIndexOfVersionName),
            _cursor.getLong(_cursorIndexOfTotalSize), _cursor.getInt(_cursorIndexOfState));
        // The constructor takes no id, so the id is set afterwards.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
