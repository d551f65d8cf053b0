/*
 * Supplies the open helper, invalidation tracker, table clearing and DAO getters that Room needs
 * for MyDatabase. On open, RoomOpenHelper either creates the three tables at version 3 or runs the
 * registered migrations. It then calls onValidateSchema to compare each table with the columns
 * listed there, and fails the open on any mismatch. The identity hash is written into
 * room_master_table on creation and checked on later opens. DAOs are built lazily, one per
 * database instance.
 */
package com.solvavan.superrecorder.helper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.solvavan.superrecorder.dao.AudioDao;
import com.solvavan.superrecorder.dao.AudioDao_Impl;
import com.solvavan.superrecorder.dao.RecognizerModeDao;
import com.solvavan.superrecorder.dao.RecognizerModeDao_Impl;
import com.solvavan.superrecorder.dao.SpeechOnlineHistoryDao;
import com.solvavan.superrecorder.dao.SpeechOnlineHistoryDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Written by hand in the shape room-compiler 2.2.x generates (no annotation processor runs). */
public final class MyDatabase_Impl extends MyDatabase {
  /**
   * Written into room_master_table at creation and compared on every later open. Changing it
   * without a matching schema change makes existing files fail that identity check.
   */
  private static final String IDENTITY_HASH = "3c9e4b7a1f20d6e85a0b4c3d2e1f6a79";

  /**
   * Volatile so the unlocked first check in audioDao sees a fully built DAO; the two fields below
   * work the same way.
   */
  private volatile AudioDao _audioDao;

  private volatile SpeechOnlineHistoryDao _speechOnlineHistoryDao;

  private volatile RecognizerModeDao _recognizerModeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback =
        new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
          @Override
          public void createAllTables(SupportSQLiteDatabase _db) {
            // These columns must match onValidateSchema exactly in type, nullability and key.
            // Otherwise a freshly created file would fail its own validation.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `Audio` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `duration` INTEGER NOT NULL, `fromFlag` INTEGER NOT NULL, `info` TEXT, `infoVersion` INTEGER NOT NULL, `tags` TEXT, `createTime` INTEGER NOT NULL, `textPath` TEXT)");
            _db.execSQL("CREATE TABLE IF NOT EXISTS `RecognizerMode` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `modeId` INTEGER NOT NULL, `path` TEXT, `title` TEXT, `versionCode` INTEGER NOT NULL, `versionName` TEXT, `totalSize` INTEGER NOT NULL, `state` INTEGER NOT NULL)");
            _db.execSQL("CREATE TABLE IF NOT EXISTS `soh` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `open_id` TEXT, `order_id` TEXT, `device_id` TEXT, `consume_id` TEXT, `pack_id` TEXT, `status` INTEGER NOT NULL, `start` INTEGER NOT NULL, `duration` INTEGER NOT NULL)");
            // Row 42 holds the identity hash that later opens compare with IDENTITY_HASH.
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
          }

          @Override
          public void dropAllTables(SupportSQLiteDatabase _db) {
            // Drops only the three entity tables; room_master_table stays.
            _db.execSQL("DROP TABLE IF EXISTS `Audio`");
            _db.execSQL("DROP TABLE IF EXISTS `RecognizerMode`");
            _db.execSQL("DROP TABLE IF EXISTS `soh`");
          }

          @Override
          protected void onCreate(SupportSQLiteDatabase _db) {
            // mCallbacks holds the callbacks added on the builder. getInstance adds none, so the
            // loop may run zero times.
            if (mCallbacks != null) {
              for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                mCallbacks.get(_i).onCreate(_db);
              }
            }
          }

          @Override
          public void onOpen(SupportSQLiteDatabase _db) {
            // mDatabase must be set before the tracker is initialised, and both before any DAO
            // query, because the tracker watches the three tables on this connection.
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
            // Runs before any migration step.
            DBUtil.dropFtsSyncTriggers(_db);
          }

          @Override
          public void onPostMigrate(SupportSQLiteDatabase _db) {}

          @Override
          protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
            // Each Column gives the name, type, not-null flag, primary-key position (1 for id, 0
            // otherwise) and no default. For example, a migration that made Audio.tags NOT NULL
            // would make the comparison below fail.
            final HashMap<String, TableInfo.Column> _columnsAudio = new HashMap<String, TableInfo.Column>(9);
            _columnsAudio.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("fromFlag", new TableInfo.Column("fromFlag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("info", new TableInfo.Column("info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("infoVersion", new TableInfo.Column("infoVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsAudio.put("textPath", new TableInfo.Column("textPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            final TableInfo _infoAudio = new TableInfo("Audio", _columnsAudio, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
            final TableInfo _existingAudio = TableInfo.read(_db, "Audio");
            // TableInfo.read describes the live table. Any difference returns false with both
            // descriptions, and Room then refuses the open.
            if (!_infoAudio.equals(_existingAudio)) {
              return new RoomOpenHelper.ValidationResult(false, "Audio(com.solvavan.superrecorder.dao.data.Audio).\n"
                  + " Expected:\n" + _infoAudio + "\n"
                  + " Found:\n" + _existingAudio);
            }
            final HashMap<String, TableInfo.Column> _columnsRecognizerMode = new HashMap<String, TableInfo.Column>(8);
            _columnsRecognizerMode.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsRecognizerMode.put("modeId", new TableInfo.Column("modeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsRecognizerMode.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsRecognizerMode.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsRecognizerMode.put("versionCode", new TableInfo.Column("versionCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsRecognizerMode.put("versionName", new TableInfo.Column("versionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsRecognizerMode.put("totalSize", new TableInfo.Column("totalSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsRecognizerMode.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            final TableInfo _infoRecognizerMode = new TableInfo("RecognizerMode", _columnsRecognizerMode, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
            final TableInfo _existingRecognizerMode = TableInfo.read(_db, "RecognizerMode");
            if (!_infoRecognizerMode.equals(_existingRecognizerMode)) {
              return new RoomOpenHelper.ValidationResult(false, "RecognizerMode(com.solvavan.superrecorder.dao.data.RecognizerMode).\n"
                  + " Expected:\n" + _infoRecognizerMode + "\n"
                  + " Found:\n" + _existingRecognizerMode);
            }
            final HashMap<String, TableInfo.Column> _columnsSoh = new HashMap<String, TableInfo.Column>(9);
            _columnsSoh.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("open_id", new TableInfo.Column("open_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("order_id", new TableInfo.Column("order_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("consume_id", new TableInfo.Column("consume_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("pack_id", new TableInfo.Column("pack_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("start", new TableInfo.Column("start", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columnsSoh.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            final TableInfo _infoSoh = new TableInfo("soh", _columnsSoh, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
            final TableInfo _existingSoh = TableInfo.read(_db, "soh");
            if (!_infoSoh.equals(_existingSoh)) {
              return new RoomOpenHelper.ValidationResult(false, "soh(com.solvavan.superrecorder.dao.data.SpeechOnlineHistory).\n"
                  + " Expected:\n" + _infoSoh + "\n"
                  + " Found:\n" + _existingSoh);
            }
            // Reached only when all three tables match.
            return new RoomOpenHelper.ValidationResult(true, null);
          }
        }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig =
        SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // configuration.name is the absolute path set in MyDatabase.getInstance, so the file is opened
    // there.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these three tables are observed. There are no views and no shadow tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Audio", "RecognizerMode", "soh");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes share one transaction, so either all three tables are emptied or none
      // is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Audio`");
      _db.execSQL("DELETE FROM `RecognizerMode`");
      _db.execSQL("DELETE FROM `soh`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after endTransaction because VACUUM fails inside a
      // transaction. The inTransaction check skips VACUUM while an outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AudioDao audioDao() {
    // Unlocked fast path. The locked check below keeps two threads from building two DAOs; the
    // other two getters follow the same pattern.
    if (_audioDao != null) {
      return _audioDao;
    }
    synchronized (this) {
      if (_audioDao == null) {
        _audioDao = new AudioDao_Impl(this);
      }
      return _audioDao;
    }
  }

  @Override
  public SpeechOnlineHistoryDao speechOnlineHistoryDao() {
    if (_speechOnlineHistoryDao != null) {
      return _speechOnlineHistoryDao;
    }
    synchronized (this) {
      if (_speechOnlineHistoryDao == null) {
        _speechOnlineHistoryDao = new SpeechOnlineHistoryDao_Impl(this);
      }
      return _speechOnlineHistoryDao;
    }
  }

  @Override
  public RecognizerModeDao recognizerModeDao() {
    if (_recognizerModeDao != null) {
      return _recognizerModeDao;
    }
    synchronized (this) {
      if (_recognizerModeDao == null) {
        _recognizerModeDao = new RecognizerModeDao_Impl(this);
      }
      return _recognizerModeDao;
    }
  }
}
