/*
 * Installs the Quran database on a background thread. The asset is streamed into a sibling .part
 * file and the juz rows are added there. Only a file that then reports VERSION is renamed into
 * place. Any failure deletes the .part file and becomes the result, which onPostExecute passes to
 * the listener on the main thread.
 */
package com.dalvevio.keepingquran.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled database from the assets into the app's databases folder and adds the juz
 * rows, which brings it to version 2. The result is null on success, else the failure.
 */
public class DatabaseCopyTask extends AsyncTask<Void, Void, Exception> {
	/**
	 * Shared by all tasks: the constructor sets it and onPostExecute clears it.
	 */
	private static boolean copying;

	private final Context context;
	private final DatabaseInstaller.InstallListener listener;

	DatabaseCopyTask(Context context, DatabaseInstaller.InstallListener listener) {
		this.context = context;
		this.listener = listener;
		copying = true;
	}

	public static boolean isCopying() {
		return copying;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		File target = context.getDatabasePath(DatabaseManager.DATABASE_NAME);
		// Because the work happens beside the target, DatabaseInstaller.getState never sees a
		// half-copied file or one still at version 1.
		File part = new File(target.getPath() + ".part");
		try {
			target.getParentFile().mkdirs();
			InputStream in = context.getAssets().open(DatabaseManager.DATABASE_NAME);
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the asset, which ends the loop.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			SQLiteDatabase database = SQLiteDatabase.openDatabase(part.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			try {
				DatabaseUtils.populateJuz(database);
				// populateJuz must leave the stored version at VERSION; a file left at 1 would
				// read as NOT_INSTALLED.
				if (database.getVersion() != DatabaseInstaller.VERSION) {
					throw new IllegalStateException("juz rows not added");
				}
			} finally {
				database.close();
			}
			// renameTo reports failure by returning false rather than throwing, so the failure is
			// turned into an exception here.
			if (!part.renameTo(target)) {
				throw new IllegalStateException("cannot install " + target);
			}
			return null;
		} catch (Exception e) {
			// Also reached when the rename fails, so no .part file is left behind; the target is
			// not touched.
			part.delete();
			return e;
		}
	}

	@Override
	protected void onPostExecute(Exception error) {
		copying = false;
		listener.onInstallResult(error == null, error);
	}
}
