/*
 * Reads verse translations from a prebuilt SQLite file at directory plus name, opened read-only on
 * first use. getTranslation looks up one verse by sura and ayah, reopening the handle if it was
 * closed. On failure it reports the error and compares the configured storage location with the
 * directory given at construction.
 */
package com.dalvevio.keepingquran.data.translation;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.parse.ParseObject;

public class TranslationDatabase extends SQLiteOpenHelper {

	private SQLiteDatabase database;
    private final String databaseName;
    private final String databasePath;
    private final Context context;

	/**
	 * Keeps a reference of the passed context in order to read the
	 * storage location preference.
	 * 
	 * @param context
	 */
	public TranslationDatabase(Context context,String databaseName,String directory) {
 
		super(context, databaseName, null, 1);
        this.databaseName=databaseName;
        this.databasePath=directory;
		this.context = context;
	}
 
	/**
	 * Opens the database.
	 */
	private void openDatabase() {
		// The two strings are joined as they are, so the directory must end with a separator.
		String path = databasePath + databaseName;
		// Opens when there is no handle yet or the old one was closed, so close() can be followed
		// by more lookups.
		if (this.database == null)
			this.database = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		else if (!this.database.isOpen())
			this.database = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	/**
	 * Close the database.
	 */
	@Override
	public void close() {
		if (this.database != null && this.database.isOpen())
			this.database.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    public String getTranslation(int sura,int ayah){
        String result = "";
        Cursor c = null;
        try {

            openDatabase();
            String q = "SELECT c2text FROM verses_content WHERE  c0sura="
                    + sura
                    + " AND c1ayah=" + ayah;
            c = this.database.rawQuery(q, null);
            c.moveToFirst();
            // A sura and ayah with no row leave moveToFirst false, and getString then throws,
            // landing in the catch with the result still empty.
            result = c.getString(0);
        } catch (Exception e) {
            ErrorReporter.addErrorDetails(e, "Translation.getTranskation",new ParseObject("DataBaseError")).saveEventually();
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // With storge_location "2", the expected folder is the storage path for 2 plus
            // "/KeepingQuran/databases/"; if it differs from the directory given at construction,
            // "EJect" is returned instead of the empty string.
            int p = Integer.parseInt(preferences.getString("storge_location",
                    "1"));
            String newPath = StorageUtil.getStoragePath(p, context) + "/KeepingQuran/databases/";
            if(!newPath.equals(databasePath)){
                return "EJect";
            }
        } finally {
            // Closed whether the lookup found its row or not.
            if (c != null)
                c.close();
        }
        return result;
    }


}
