/*
 * Room migration that adds the nullable TEXT columns tags and textPath to the audio table, and
 * creates the RecognizerMode table if it is missing. SQLite rejects ALTER TABLE ADD COLUMN for a
 * column that already exists, so the schema must not yet have either column.
 */
package app.recorder.core;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class RecognizerMigration extends Migration {
	public RecognizerMigration(int startVersion, int endVersion) {
		super(startVersion, endVersion);
	}

    @Override
    public void migrate(SupportSQLiteDatabase repository) {
        repository.execSQL("ALTER TABLE audio ADD COLUMN `tags` TEXT");

        repository.execSQL("ALTER TABLE audio ADD COLUMN `textPath` TEXT");

        String createTable = "CREATE TABLE IF NOT EXISTS `RecognizerMode` " +
                "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`modeId` INTEGER NOT NULL, " +
                "`path` TEXT, " +
                "`title` TEXT, " +
                "`versionCode` INTEGER NOT NULL, " +
                "`versionName` TEXT, " +
                "`totalSize` INTEGER NOT NULL, " +
                "`state` INTEGER NOT NULL)";

        repository.execSQL(createTable);
    }
}
