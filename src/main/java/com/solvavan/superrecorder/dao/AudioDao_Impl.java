/*
 * Stores, changes and lists `Audio` rows in a Room database. The constructor builds three
 * statement adapters: insert, delete by id, and update by id. Each adapter binds an `Audio`'s
 * getter values to the `?` placeholders of its SQL. `insert`, `delete(Audio)` and `update` each
 * run their adapter inside a transaction. The varargs `delete` builds an `IN` list with one
 * placeholder per id. `getAll` reads every row, highest id first, into new `Audio` objects through
 * their setters. Every public method calls `assertNotMainThread` before it uses the database, so
 * callers must run these methods off the main thread.
 */
package com.solvavan.superrecorder.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solvavan.superrecorder.dao.data.Audio;

import java.util.ArrayList;
import java.util.List;

public final class AudioDao_Impl implements AudioDao {
  /**
   * The one database that all three adapters and both hand-built queries compile against and run
   * on.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Audio> __insertionAdapterOfAudio;

  public final EntityDeletionOrUpdateAdapter<Audio> __deletionAdapterOfAudio;

  public final EntityDeletionOrUpdateAdapter<Audio> __updateAdapterOfAudio;

  public AudioDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudio = new EntityInsertionAdapter<Audio>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` turns a bound id of 0 into NULL, so SQLite assigns a fresh rowid; a
        // nonzero id is stored as given. Because of `OR ABORT`, an id that already exists makes
        // the insert throw instead of replacing the row.
        return "INSERT OR ABORT INTO `Audio` (`id`,`path`,`duration`,`fromFlag`,`info`,`infoVersion`,`tags`,`createTime`,`textPath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Audio value) {
        // Bind positions 1 to 9 must follow the column order in `createQuery`. A null string field
        // is bound with `bindNull`, so it is stored as SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        stmt.bindLong(3, value.getDuration());
        stmt.bindLong(4, value.getFromFlag());
        if (value.getInfo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getInfo());
        }
        stmt.bindLong(6, value.getInfoVersion());
        if (value.getTags() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTags());
        }
        stmt.bindLong(8, value.getCreateTime());
        if (value.getTextPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTextPath());
        }
      }
    };
    this.__deletionAdapterOfAudio = new EntityDeletionOrUpdateAdapter<Audio>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Audio` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Audio value) {
        // Only the primary key is bound. The other fields of the passed `Audio` play no part in
        // which row is deleted.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfAudio = new EntityDeletionOrUpdateAdapter<Audio>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, `id` included, from the object's current values. The row to
        // change is chosen by the tenth placeholder; if no row has that id, nothing changes and no
        // error is raised.
        return "UPDATE OR ABORT `Audio` SET `id` = ?,`path` = ?,`duration` = ?,`fromFlag` = ?,`info` = ?,`infoVersion` = ?,`tags` = ?,`createTime` = ?,`textPath` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Audio value) {
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        stmt.bindLong(3, value.getDuration());
        stmt.bindLong(4, value.getFromFlag());
        if (value.getInfo() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getInfo());
        }
        stmt.bindLong(6, value.getInfoVersion());
        if (value.getTags() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTags());
        }
        stmt.bindLong(8, value.getCreateTime());
        if (value.getTextPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTextPath());
        }
        // The `WHERE` id is the same value bound to position 1, so an update rewrites the row's
        // data but never moves it to another key.
        stmt.bindLong(10, value.getId());
      }
    };
  }

  @Override
  public long insert(final Audio audio) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row, which for an entity whose id was 0 is the newly
      // assigned key.
      long _result = __insertionAdapterOfAudio.insertAndReturnId(audio);
      // Marking success before `endTransaction` commits the change. If the adapter throws, this
      // line is skipped and the `finally` block ends the transaction without committing.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Audio audio) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAudio.handle(audio);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long... ids) {
    __db.assertNotMainThread();
    StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM audio WHERE id IN (");
    // Appends one comma-separated `?` per id. For example, three ids give `DELETE FROM audio WHERE
    // id IN (?,?,?)`.
    StringUtil.appendPlaceholders(_stringBuilder, ids.length);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // SQLite placeholder indexes start at 1, so the first id goes to index 1.
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The statement is compiled and bound before the transaction starts; only its execution runs
    // inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Audio entity) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Matches the row by `getId()`; an entity that was never inserted leaves the table
      // unchanged.
      __updateAdapterOfAudio.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Audio> getAll() {
    // Sorting by `id DESC` puts the largest ids first, so with keys assigned on insert the newest
    // rows come first.
    final String _sql = "SELECT * FROM audio ORDER BY id DESC";
    // Takes a pooled query object with zero arguments; it is returned to the pool by `release()`
    // in the `finally` block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    // Runs the query with no cancellation signal, and `false` asks not to copy the cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. A missing column throws here,
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfFromFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "fromFlag");
      final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
      final int _cursorIndexOfInfoVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "infoVersion");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfTextPath = CursorUtil.getColumnIndexOrThrow(_cursor, "textPath");
      // Sized from the row count. An empty table yields an empty list, not null.
      final List<Audio> _result = new ArrayList<Audio>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Audio _item;
        _item = new Audio();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final int _tmpFromFlag;
        // `getInt` and `getLong` read NULL as 0, while `getString` returns null for a NULL column.
        _tmpFromFlag = _cursor.getInt(_cursorIndexOfFromFlag);
        _item.setFromFlag(_tmpFromFlag);
        final String _tmpInfo;
        _tmpInfo = _cursor.getString(_cursorIndexOfInfo);
        _item.setInfo(_tmpInfo);
        final int _tmpInfoVersion;
        _tmpInfoVersion = _cursor.getInt(_cursorIndexOfInfoVersion);
        _item.setInfoVersion(_tmpInfoVersion);
        final String _tmpTags;
        _tmpTags = _cursor.getString(_cursorIndexOfTags);
        _item.setTags(_tmpTags);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final String _tmpTextPath;
        _tmpTextPath = _cursor.getString(_cursorIndexOfTextPath);
        _item.setTextPath(_tmpTextPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released in `finally`, so both happen even if reading a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
