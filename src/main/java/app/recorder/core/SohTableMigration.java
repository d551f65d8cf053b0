package app.recorder.core;

import c.q.n.a;
import c.s.a.b;

/**
 * Creates the soh table. IF NOT EXISTS makes running it again harmless.
 */
public final class SohTableMigration extends a {
	public SohTableMigration(int startVersion, int endVersion) {
		super(startVersion, endVersion);
	}
	@Override
	public void a(b repository) {
		// The cast fails unless the repository is a c.s.a.g.a.
		c.s.a.g.a sqliteDb = (c.s.a.g.a) repository;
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

		sqliteDb.a.execSQL(createTable);
	}
}
