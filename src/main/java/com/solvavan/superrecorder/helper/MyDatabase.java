/*
 * Opens a single Room database for recordings, local models and online history. The file is stored
 * under the app's storage root instead of the default database folder. getInstance builds it once
 * with double-checked locking on the volatile instance and registers the two migrations in version
 * order. isAvailable lets callers check external storage first.
 */
package com.solvavan.superrecorder.helper;

import android.content.Context;
import android.os.Environment;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.recorder.core.RecognizerMigration;
import app.recorder.core.SohTableMigration;
import app.util.ViewUtils;

import com.solvavan.superrecorder.dao.AudioDao;
import com.solvavan.superrecorder.dao.RecognizerModeDao;
import com.solvavan.superrecorder.dao.SpeechOnlineHistoryDao;
import com.solvavan.superrecorder.dao.data.Audio;
import com.solvavan.superrecorder.dao.data.RecognizerMode;
import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;

import java.io.File;

/**
 * Version 1 held only audio; 2 added its tags and textPath columns and RecognizerMode; 3 added soh.
 * MyDatabase_Impl is written by hand, so the annotation only documents the schema.
 */
@Database(entities = {Audio.class, RecognizerMode.class, SpeechOnlineHistory.class}, version = 3, exportSchema = false)
public abstract class MyDatabase extends RoomDatabase {
    public static volatile MyDatabase instance;

    public static MyDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (MyDatabase.class) {
                if (instance == null) {
                    // Kept beside the tags file, so the list outlives a reinstall like the recordings do.
                    File file = new File(ViewUtils.getStorageRoot(), "db/record.db");
                    // SQLite creates the database file but not any missing folders above it.
                    file.getParentFile().mkdirs();
                    // The application context keeps the singleton from holding on to an early
                    // caller's activity. A version 1 file runs both migrations in turn; a version
                    // 2 file runs only the second.
                    instance = Room.databaseBuilder(context.getApplicationContext(), MyDatabase.class, file.getAbsolutePath())
                            .addMigrations(new RecognizerMigration(1, 2), new SohTableMigration(2, 3))
                            .build();
                }
            }
        }
        return instance;
    }

    /** The file lives on external storage, which can be unmounted. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public abstract AudioDao audioDao();

    public abstract SpeechOnlineHistoryDao speechOnlineHistoryDao();

    public abstract RecognizerModeDao recognizerModeDao();
}
