/*
 * Decides whether the database is installed from the file's stored version, not from whether the
 * file exists, and hands the installing to DatabaseCopyTask. Callers either ask getState or
 * register through setListener. setListener starts a copy whenever the file is missing, unreadable
 * or at another version.
 */
package com.dalvevio.keepingquran.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Tells whether the Quran database is installed, and installs it when a listener is set.
 */
public class DatabaseInstaller {
	/**
	 * The installed version: the bundled file is version 1, the juz rows make it 2.
	 */
	public static final int VERSION = 2;

	public enum InstallState {READY, NOT_INSTALLED}

	public interface InstallListener {
		void onInstallResult(boolean succes, Exception error);
	}

	private final Context context;

	public DatabaseInstaller(Context context) {
		this.context = context;
	}

	public InstallState getState() {
		File file = context.getDatabasePath(DatabaseManager.DATABASE_NAME);
		// A copied file still at version 1, without its juz rows, opens fine but falls through to
		// NOT_INSTALLED.
		if (file.exists()) {
			try {
				SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				int version = database.getVersion();
				database.close();
				if (version == VERSION) {
					return InstallState.READY;
				}
			} catch (RuntimeException e) {
				// an unreadable file is not installed, and is copied again
			}
		}
		return InstallState.NOT_INSTALLED;
	}

	/**
	 * Starts the install unless the database is READY; the listener hears its result.
	 */
	public void setListener(InstallListener listener) {
		// A READY database starts nothing, and the listener is then never called; otherwise each
		// call starts its own copy task.
		if (getState() != InstallState.READY) {
			new DatabaseCopyTask(context, listener).execute();
		}
	}
}
