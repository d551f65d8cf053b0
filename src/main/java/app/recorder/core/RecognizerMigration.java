package app.recorder.core;

import c.q.n.a;
import c.s.a.b;

/**
 * Adds the tags and textPath columns to audio and creates RecognizerMode. ADD COLUMN errors in
 * SQLite if the column already exists, so this must run only once per database.
 */
public final class RecognizerMigration extends a {
	public RecognizerMigration(int startVersion, int endVersion) {
		super(startVersion, endVersion);
	}

    @Override
    public void a(b repository) {
        c.s.a.g.a sqliteDb = (c.s.a.g.a) repository;
        sqliteDb.a.execSQL("ALTER TABLE audio ADD COLUMN `tags` TEXT");

        c.s.a.g.a sqliteDb1 = (c.s.a.g.a) repository;
        sqliteDb1.a.execSQL("ALTER TABLE audio ADD COLUMN `textPath` TEXT");

        String createTable = "CREATE TABLE IF NOT EXISTS `RecognizerMode` " +
                "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`modeId` INTEGER NOT NULL, " +
                "`path` TEXT, " +
                "`title` TEXT, " +
                "`versionCode` INTEGER NOT NULL, " +
                "`versionName` TEXT, " +
                "`totalSize` INTEGER NOT NULL, " +
                "`state` INTEGER NOT NULL)";

        sqliteDb1.a.execSQL(createTable);
    }
}
