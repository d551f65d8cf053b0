/*
 * Stores, deletes and lists `SpeechOnlineHistory` rows in the Room table `soh`. The constructor
 * builds an insert adapter and a delete-by-id adapter; `insert` and `delete(SpeechOnlineHistory)`
 * run them inside a transaction. The varargs `delete` builds an `IN` list of placeholders from the
 * given ids. `getAll` reads every row, highest id first. Each public method asserts it is off the
 * main thread before it uses the database, and it has no update method.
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

import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;

import java.util.ArrayList;
import java.util.List;

public final class SpeechOnlineHistoryDao_Impl implements SpeechOnlineHistoryDao {
  /**
   * The database shared by both adapters and both hand-built queries.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<SpeechOnlineHistory> __insertionAdapterOfSpeechOnlineHistory;

  public final EntityDeletionOrUpdateAdapter<SpeechOnlineHistory> __deletionAdapterOfSpeechOnlineHistory;

  public SpeechOnlineHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSpeechOnlineHistory = new EntityInsertionAdapter<SpeechOnlineHistory>(__db) {
      @Override
      public String createQuery() {
        // As with the audio table, a bound id of 0 becomes NULL through `nullif` so SQLite picks
        // the key, and `OR ABORT` makes a duplicate id throw.
        return "INSERT OR ABORT INTO `soh` (`id`,`open_id`,`order_id`,`device_id`,`consume_id`,`pack_id`,`status`,`start`,`duration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpeechOnlineHistory value) {
        stmt.bindLong(1, value.getId());
        if (value.getOpen_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOpen_id());
        }
        if (value.getOrder_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOrder_id());
        }
        if (value.getDevice_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDevice_id());
        }
        if (value.getConsume_id() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConsume_id());
        }
        if (value.getPack_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPack_id());
        }
        // The three numeric fields are primitives, so they are always bound as numbers and never
        // as NULL.
        stmt.bindLong(7, value.getStatus());
        stmt.bindLong(8, value.getStart());
        stmt.bindLong(9, value.getDuration());
      }
    };
    this.__deletionAdapterOfSpeechOnlineHistory = new EntityDeletionOrUpdateAdapter<SpeechOnlineHistory>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `soh` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpeechOnlineHistory value) {
        // Deletion matches on `id` alone, so the object must carry the key read from or returned
        // by the database.
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public long insert(final SpeechOnlineHistory hd) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The returned rowid is the row's key. Callers that keep the object need it for a later
      // `delete(SpeechOnlineHistory)`.
      long _result = __insertionAdapterOfSpeechOnlineHistory.insertAndReturnId(hd);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SpeechOnlineHistory hd) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSpeechOnlineHistory.handle(hd);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long... ids) {
    __db.assertNotMainThread();
    StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM soh WHERE id IN (");
    // One placeholder per id; for example, two ids give `DELETE FROM soh WHERE id IN (?,?)`.
    StringUtil.appendPlaceholders(_stringBuilder, ids.length);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      // Runs inside the transaction; if it throws, success is never marked and `endTransaction`
      // rolls back.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SpeechOnlineHistory> getAll() {
    // The table name `soh` must match the entity's `tableName`, since this SQL is a fixed string.
    final String _sql = "SELECT * FROM soh ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column index is resolved by name up front and throws if the column is absent.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOpenId = CursorUtil.getColumnIndexOrThrow(_cursor, "open_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfConsumeId = CursorUtil.getColumnIndexOrThrow(_cursor, "consume_id");
      final int _cursorIndexOfPackId = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final List<SpeechOnlineHistory> _result = new ArrayList<SpeechOnlineHistory>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SpeechOnlineHistory _item;
        final String _tmpOpen_id;
        _tmpOpen_id = _cursor.getString(_cursorIndexOfOpenId);
        final String _tmpOrder_id;
        _tmpOrder_id = _cursor.getString(_cursorIndexOfOrderId);
        final String _tmpDevice_id;
        _tmpDevice_id = _cursor.getString(_cursorIndexOfDeviceId);
        final String _tmpConsume_id;
        _tmpConsume_id = _cursor.getString(_cursorIndexOfConsumeId);
        final String _tmpPack_id;
        _tmpPack_id = _cursor.getString(_cursorIndexOfPackId);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStart);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        // The entity has no no-argument constructor, so each object is built from the eight
        // non-key columns in constructor parameter order. Swapping two same-typed arguments, such
        // as `start` and `duration`, would compile but store the values in the wrong fields.
        _item = new SpeechOnlineHistory(_tmpOpen_id,_tmpOrder_id,_tmpDevice_id,_tmpConsume_id,_tmpPack_id,_tmpStatus,_tmpStart,_tmpDuration);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // `id` is not a constructor parameter, so it is set after construction from the `id`
        // column.
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in `finally` frees both on every exit
      // path.
      _cursor.close();
      _statement.release();
    }
  }
}
