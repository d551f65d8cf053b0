package com.solvavan.superrecorder.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import c.b.a.m;
import c.q.b;
import c.q.c_2;
import c.q.i;
import c.s.a.d_2;
import c.s.a.g.f_2;

import com.solvavan.superrecorder.dao.data.Audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the `Audio` table. Every method asserts it is off the main thread, so callers
 * must run it on a background thread. Each write runs in its own transaction.
 */
public final class AudioDao_Impl implements AudioDao {
  public final RoomDatabase __db;

  public final c_2<Audio> __insertionAdapterOfAudio;

  public final b<Audio> __deletionAdapterOfAudio;

  public final b<Audio> __updateAdapterOfAudio;

  public AudioDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudio = new c_2<Audio>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is written as NULL through nullif. A new Audio whose id is still the default
        // 0 therefore gets its id from the database instead of a row with id 0. OR ABORT makes a
        // conflicting row throw.
        return "INSERT OR ABORT INTO `Audio` (`id`,`path`,`duration`,`fromFlag`,`info`,`infoVersion`,`tags`,`createTime`,`textPath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(c.s.a.f_2 stmt, Audio value) {
        // The parameter order must match the column list above, from 1 id to 9 textPath. String
        // fields are checked for null before binding. Primitive fields are bound directly.
        stmt.a(1, value.getId());
        if (value.getPath() == null) {
          stmt.b(2);
        } else {
          stmt.a(2, value.getPath());
        }
        stmt.a(3, value.getDuration());
        stmt.a(4, value.getFromFlag());
        if (value.getInfo() == null) {
          stmt.b(5);
        } else {
          stmt.a(5, value.getInfo());
        }
        stmt.a(6, value.getInfoVersion());
        if (value.getTags() == null) {
          stmt.b(7);
        } else {
          stmt.a(7, value.getTags());
        }
        stmt.a(8, value.getCreateTime());
        if (value.getTextPath() == null) {
          stmt.b(9);
        } else {
          stmt.a(9, value.getTextPath());
        }
      }
    };
    this.__deletionAdapterOfAudio = new b<Audio>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Audio` WHERE `id` = ?";
      }

      @Override
      public void bind(c.s.a.f_2 stmt, Audio value) {
        stmt.a(1, value.getId());
      }
    };
    this.__updateAdapterOfAudio = new b<Audio>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 9 carry the new values and parameter 10 picks the row. Both come from
        // getId, so the id never changes here. An entity whose id matches no row updates nothing.
        return "UPDATE OR ABORT `Audio` SET `id` = ?,`path` = ?,`duration` = ?,`fromFlag` = ?,`info` = ?,`infoVersion` = ?,`tags` = ?,`createTime` = ?,`textPath` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(c.s.a.f_2 stmt, Audio value) {
        stmt.a(1, value.getId());
        if (value.getPath() == null) {
          stmt.b(2);
        } else {
          stmt.a(2, value.getPath());
        }
        stmt.a(3, value.getDuration());
        stmt.a(4, value.getFromFlag());
        if (value.getInfo() == null) {
          stmt.b(5);
        } else {
          stmt.a(5, value.getInfo());
        }
        stmt.a(6, value.getInfoVersion());
        if (value.getTags() == null) {
          stmt.b(7);
        } else {
          stmt.a(7, value.getTags());
        }
        stmt.a(8, value.getCreateTime());
        if (value.getTextPath() == null) {
          stmt.b(9);
        } else {
          stmt.a(9, value.getTextPath());
        }
        // This is the same id as parameter 1, used only in the WHERE clause.
        stmt.a(10, value.getId());
      }
    };
  }

  /**
   * If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in finally
   * rolls the insert back.
   */
  @Override
  public long insert(final Audio audio) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAudio.insertAndReturnId(audio);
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
    c.q.o.c_2.a(_stringBuilder, ids.length);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final d_2 _stmt = __db.compileStatement(_sql);
    // Arguments are 1-based and there is one per id, so the list appended above must hold exactly
    // ids.length parameters. For example, ids {4, 9} binds 4 at 1 and 9 at 2.
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.a(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    final f_2 _frameworkStmt = (f_2) _stmt;
    try {
      _frameworkStmt.b();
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
      __updateAdapterOfAudio.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Audio> getAll() {
    // Rows come back with the highest id first.
    final String _sql = "SELECT * FROM audio ORDER BY id DESC";
    final i _statement = i.a(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = c.q.o.b.a(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, before the loop. SELECT * then still maps
      // correctly if the table's column order differs.
      final int _cursorIndexOfId = m.i.a(_cursor, "id");
      final int _cursorIndexOfPath = m.i.a(_cursor, "path");
      final int _cursorIndexOfDuration = m.i.a(_cursor, "duration");
      final int _cursorIndexOfFromFlag = m.i.a(_cursor, "fromFlag");
      final int _cursorIndexOfInfo = m.i.a(_cursor, "info");
      final int _cursorIndexOfInfoVersion = m.i.a(_cursor, "infoVersion");
      final int _cursorIndexOfTags = m.i.a(_cursor, "tags");
      final int _cursorIndexOfCreateTime = m.i.a(_cursor, "createTime");
      final int _cursorIndexOfTextPath = m.i.a(_cursor, "textPath");
      // The list is sized to the row count up front.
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
      _cursor.close();
      _statement.b();
    }
  }
}
