/*
 * Room migration that only creates the soh table if it is absent. The table has an autoincrement
 * id, five nullable text columns, and non-null integer status, start and duration columns.
 * Existing tables and rows are left unchanged.
 */
package app.recorder.core;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class SohTableMigration extends Migration {
	public SohTableMigration(int startVersion, int endVersion) {
		super(startVersion, endVersion);
	}
	@Override
	public void migrate(SupportSQLiteDatabase repository) {
		String createTable = "CREATE TABLE IF NOT EXISTS `soh` " +
				"(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
				"`open_id` TEXT, " +
				"`order_id` TEXT, " +
				"`device_id` TEXT, " +
				"`consume_id` TEXT, " +
				"`pack_id` TEXT, " +
				"`status` INTEGER NOT NULL, " +
				"`start` INTEGER NOT NULL, " +
				"`duration` INTEGER NOT NULL)";

		repository.execSQL(createTable);
	}
}
