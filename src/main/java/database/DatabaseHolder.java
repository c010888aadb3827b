/*
 * A process-wide singleton that opens the dictionary file read-only on first use and hands the
 * same connection to later callers.
 */
package database;

import android.database.sqlite.SQLiteDatabase;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

/**
 * Holds the open dictionary database (DictionaryDatabase.databaseFile).
 */
public class DatabaseHolder {

	private static final DatabaseHolder instance = new DatabaseHolder();
	private SQLiteDatabase database;

	private DatabaseHolder() {
	}

	public static DatabaseHolder getInstance() {
		return instance;
	}

	/** Returns the dictionary database, opening it on first use. */
	public synchronized SQLiteDatabase getDatabase() {
		// A closed connection counts as absent, so after a close (the tests close it between runs)
		// the next call reopens it and sets DictionaryDatabase.ready again.
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(DictionaryDatabase.databaseFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DictionaryDatabase.ready = true;
		}
		return database;
	}

}
