/*
 * Process-wide holder of one read-write SQLiteDatabase, created by initialize and reached through
 * getInstance. Every member synchronizes on the instance, so the open count and the connection
 * change together.
 */
package com.dalvevio.keepingquran.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The one shared connection to the installed Quran database. openDatabase and closeDatabase come
 * in pairs: the connection closes when the last opener closes it.
 */
public class DatabaseManager {
	public static final String DATABASE_NAME = "quran.db";

	private static DatabaseManager instance;
	private final Context context;
	private SQLiteDatabase database;
	private int openCount;

	private DatabaseManager(Context context) {
		this.context = context;
	}

	/**
	 * Must run before the first getInstance, as the Application does.
	 */
	public static synchronized void initialize(Context context) {
		// Only the application context is kept, so the singleton holds no screen; calling again
		// replaces the instance and resets its count.
		instance = new DatabaseManager(context.getApplicationContext());
	}

	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		openCount++;
		return getDatabase();
	}

	public synchronized void closeDatabase() {
		// Extra closes are ignored, since the count never drops below zero. Example: after two
		// opens, the second close shuts the connection.
		if (openCount > 0 && --openCount == 0 && database != null) {
			database.close();
		}
	}

	/**
	 * The shared connection, opened again if it was closed.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		// getDatabase by itself does not count as an opener, so another caller's last
		// closeDatabase can close the connection it handed out.
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
		}
		return database;
	}
}
