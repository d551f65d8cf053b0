/*
 * Tests the MyDatabase singleton and its two DAOs against a real SQLite file under mounted
 * external storage. One test round-trips inserts, updates, queries and deletes. The other builds a
 * version-1 file by hand and checks that opening it upgrades to version 3 with the old row kept
 * and new columns usable. Each test starts and ends by closing and nulling MyDatabase.instance so
 * getInstance opens the file anew. Every DAO call goes through offMain.
 */
package com.solvavan.superrecorder.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import app.util.ViewUtils;

import com.solvavan.superrecorder.dao.AudioDao;
import com.solvavan.superrecorder.dao.SpeechOnlineHistoryDao;
import com.solvavan.superrecorder.dao.data.Audio;
import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {
    @Before
    public void mount() {
        // Also closes any instance left open before this test, ahead of mounting storage for it.
        close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void close() {
        if (MyDatabase.instance != null) MyDatabase.instance.close();
        MyDatabase.instance = null;
    }

    // The DAOs refuse the main thread; the app calls them from its worker thread.
    private static <T> T offMain(Callable<T> job) throws Exception {
        // Uses a new single-thread executor per call. get() blocks until the job ends and rethrows
        // its exception wrapped in ExecutionException, and shutdown in finally releases the
        // thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(job).get();
        } finally {
            worker.shutdown();
        }
    }

    /**
     * Builds an Audio with fixed duration and createTime; every test row shares createTime 5.
     */
    private static Audio audio(String path) {
        Audio a = new Audio();
        a.path = path;
        a.duration = 1000;
        a.createTime = 5;
        return a;
    }

    @Test
    public void daosInsertQueryDelete() throws Exception {
        assertTrue(MyDatabase.isAvailable());
        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        AudioDao audioDao = db.audioDao();
        Audio first = audio("/r/a.m4a");
        // insert returns the generated id, which is stored back so the later update and deletes
        // target this row.
        first.id = offMain(() -> audioDao.insert(first));
        Audio second = audio("/r/b.m4a");
        second.tags = "1";
        second.id = offMain(() -> audioDao.insert(second));
        Audio third = audio("/r/c.m4a");
        third.id = offMain(() -> audioDao.insert(third));
        first.textPath = "/r/a.txt";
        offMain(() -> { audioDao.update(first); return null; });
        List<Audio> rows = offMain(audioDao::getAll);
        // With equal createTime, rows come back in reverse insertion order: c, then b with tags
        // "1", then a with its updated textPath.
        assertEquals(3, rows.size());
        assertEquals("/r/c.m4a", rows.get(0).path);
        assertEquals("1", rows.get(1).tags);
        assertEquals("/r/a.txt", rows.get(2).textPath);
        // Deletes by entity and by a list of ids, which together empty the table.
        offMain(() -> { audioDao.delete(second); audioDao.delete(first.id, third.id); return null; });
        assertTrue(offMain(audioDao::getAll).isEmpty());

        SpeechOnlineHistoryDao historyDao = db.speechOnlineHistoryDao();
        SpeechOnlineHistory one = new SpeechOnlineHistory("o", "ord", "dev", null, "p", 1, 10, 15000);
        one.id = offMain(() -> historyDao.insert(one));
        SpeechOnlineHistory two = new SpeechOnlineHistory("o", "ord2", "dev", "c", "p", 0, 20, 30000);
        two.id = offMain(() -> historyDao.insert(two));
        List<SpeechOnlineHistory> history = offMain(historyDao::getAll);
        // The history also lists the later insert first, and the null consume_id and 15000
        // duration are read back as stored.
        assertEquals("ord2", history.get(0).order_id);
        assertNull(history.get(1).consume_id);
        assertEquals(15000, history.get(1).duration);
        offMain(() -> { historyDao.delete(one); return null; });
        assertEquals(1, offMain(historyDao::getAll).size());
        // Deleting by id removes the last row.
        offMain(() -> { historyDao.delete(two.id); return null; });
        assertTrue(offMain(historyDao::getAll).isEmpty());
    }

    @Test
    public void upgradesVersionOneFile() throws Exception {
        // Version 1: audio without tags and textPath, no RecognizerMode, no soh.
        File file = new File(ViewUtils.getStorageRoot(), "db/record.db");
        file.getParentFile().mkdirs();
        // Removes any file a previous run left, so the table is created fresh.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `Audio` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `duration` INTEGER NOT NULL, `fromFlag` INTEGER NOT NULL, `info` TEXT, `infoVersion` INTEGER NOT NULL, `createTime` INTEGER NOT NULL)");
        ContentValues values = new ContentValues();
        values.put("path", "/r/old.m4a");
        values.put("duration", 1000);
        values.put("fromFlag", 0);
        values.put("infoVersion", 1);
        values.put("createTime", 5);
        old.insert("Audio", null, values);
        // Marking the file version 1 forces opening through MyDatabase to upgrade it.
        old.setVersion(1);
        old.close();

        MyDatabase db = MyDatabase.getInstance(RuntimeEnvironment.getApplication());
        List<Audio> rows = offMain(db.audioDao()::getAll);
        assertEquals("/r/old.m4a", rows.get(0).path);
        // The old row survives the upgrade, with the added tags column null.
        assertNull(rows.get(0).tags);
        Audio kept = rows.get(0);
        kept.tags = "1";
        kept.textPath = "/r/old.txt";
        offMain(() -> { db.audioDao().update(kept); return null; });
        assertEquals("/r/old.txt", offMain(db.audioDao()::getAll).get(0).textPath);
        SpeechOnlineHistory h = new SpeechOnlineHistory("o", "ord", "dev", "c", "p", 0, 1, 15000);
        offMain(() -> db.speechOnlineHistoryDao().insert(h));
        assertEquals(1, offMain(db.speechOnlineHistoryDao()::getAll).size());
        // After the upgrade the file reports version 3.
        assertEquals(3, offMain(() -> db.getOpenHelper().getReadableDatabase().getVersion()).intValue());
    }
}
