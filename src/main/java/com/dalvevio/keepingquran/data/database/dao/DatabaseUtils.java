/*
 * Reads and writes the Quran database: surah and juz listings, pages kept in the important table,
 * verse text, per-page point rows and text search over quran_aya. Every public method takes an
 * already open SQLiteDatabase. Most of them catch failures and report each one as a DataBaseError
 * ParseObject through ErrorReporter with saveEventually, then return null, an empty list, false or
 * a default instead. Methods returning a Cursor leave it for the caller to close. searchAyas
 * depends on recreateSearchableAyahTable to add the searchable_text column. populateJuz adds the
 * juz rows that getSurahList mixes in among the surahs.
 */
package com.dalvevio.keepingquran.data.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Parcel;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.adapter.SurhListe;
import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * Holds only static helpers and no fields, so the methods share no state beyond the database
 * passed in.
 */
public class DatabaseUtils {

	/**
	 * Returns _id, name and page of the quran_suras rows whose ayas count is above zero, which
	 * leaves out the juz rows that insertJuzRows writes with ayas 0. The result is null if the
	 * query throws.
	 */
	public static Cursor getSurahsCursor(final SQLiteDatabase sqLiteDatabase) {
		final String selectionArgs[] = new String[1];
		selectionArgs[0] = "0";

		Cursor cursor = null;

		try {

			cursor = sqLiteDatabase.query("quran_suras",
					new String[] { "_id", "name",
							"page" }, "ayas" + ">?",
					selectionArgs, null, null, null, null);

			cursor.moveToFirst();

		} catch (Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.SurahList", parseObject).saveEventually();
		}

		return cursor;
	}

	/**
	 * Reads every quran_suras row, surahs and juz alike, ordered by page, and turns the rows into
	 * list items. If the query throws, cursor stays null, toSurahList fails on it and catches
	 * that, and an empty list comes back.
	 */
	public static ArrayList<SurhListe> getSurahList(final SQLiteDatabase sqLiteDatabase) {
		Cursor cursor = null;

		try {

			cursor = sqLiteDatabase
					.query("quran_suras", new String[] {
							"_id", "name",
							"page", "ayas" }, null,
							null, null, null, "  " + "page"
									+ " ASC");

			cursor.moveToFirst();

		} catch (Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.SurahList", parseObject).saveEventually();
		}
		return toSurahList(cursor);
	}

	/**
	 * Consumes the cursor and closes it. The fourth column, ayas, goes into kind, so juz rows
	 * carry kind 0. Example: after a surah row with page 22 is appended, a juz row with _id 116
	 * and page 22 is added at size()-1, so the juz comes just before that surah.
	 */
	private static ArrayList<SurhListe> toSurahList(final Cursor cursor) {
		final ArrayList<SurhListe> suraList = new ArrayList<>();

		try {

			int previousPage = 0;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				final SurhListe currentSuraList = new SurhListe(Parcel.obtain());

				currentSuraList.index = cursor.getInt(0);
				currentSuraList.name = cursor.getString(1);
				currentSuraList.page = cursor.getInt(2);
				currentSuraList.kind = cursor.getInt(3);

				// A juz entry (id above 114) starting on the same page as the
				// previous entry is placed before that entry.
				if (currentSuraList.index > 114
						&& previousPage == currentSuraList.page) {
					suraList.add(suraList.size() - 1, currentSuraList);

				} else {
					suraList.add(currentSuraList);

				}

				// Updated after either branch, so the next row is compared with the page of the
				// row just read, even when that row was placed before its neighbour.
				previousPage = currentSuraList.page;
			}

		} catch (final RuntimeException runtimeException) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(runtimeException,
					"DatabaseUtils.cursorToList", parseObject)
					.saveEventually();

		} finally {
			// Runs on success and on failure; the null check covers a query that never produced a
			// cursor.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return suraList;
	}

	/**
	 * The important table keeps page numbers in its important column, and a page counts as marked
	 * when at least one row matches. A failed query also gives false, so callers cannot tell an
	 * error from an unmarked page.
	 */
	public static boolean isImportant(final SQLiteDatabase sqLiteDatabase, final int page) {
		try {

			final String selection = "important" + "=?";
			final String[] selectionArgs = { page + "" };

			final Cursor cursor = sqLiteDatabase.query("important",
					new String[] { "important" }, selection,
					selectionArgs, null, null, null, null);

			if (cursor.getCount() > 0) {

				cursor.close();
				return true;
			}
			cursor.close();

		} catch (final RuntimeException e) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(e, "DatabaseUtils.important",
					parseObject).saveEventually();
		}
		return false;
	}

	/**
	 * Flips the mark with a read followed by a write, outside any transaction. Example: for
	 * unmarked page 5 a row with 5 is inserted; the next call deletes every row equal to 5.
	 */
	public static void toggleImportant(final SQLiteDatabase sqLiteDatabase, final int page) {
		try {
			if (!isImportant(sqLiteDatabase, page)) {

				final ContentValues contentValues = new ContentValues();
				contentValues.put("important", page);
				sqLiteDatabase.insert("important", null,
						contentValues);

			} else {

				sqLiteDatabase.delete("important",
						"important" + "=?", new String[] { page
								+ "" });

			}

		} catch (Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.importantSet", parseObject).saveEventually();
		}
	}

	/**
	 * Aliases the page column as _id so the cursor has the _id column that Android's CursorAdapter
	 * requires. The name goes page to quran_points.sura_id to quran_suras.name, and each scalar
	 * subquery keeps one row, so a page shared by two surahs shows one name. Unlike the other
	 * queries, this cursor is not moved to its first row. The result is null on failure.
	 */
	public static Cursor getImportantList(final SQLiteDatabase sqLiteDatabase) {
		Cursor cursor = null;
		try {

			final String qurey = "Select important as _id,(select name from quran_suras where quran_suras._id = (select sura_id from quran_points where quran_points.page = important.important))as name from important";

			cursor = sqLiteDatabase.rawQuery(qurey, null);

		} catch (final Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.importantList", parseObject)
					.saveEventually();
		}
		return cursor;
	}

	/**
	 * Tries the search on searchable_text first. Only an error whose message mentions a missing
	 * column triggers the rebuild, a retry and then the on-the-fly search. Any other error is
	 * logged and null is returned. limit caps the rows.
	 */
	public static Cursor searchAyas(SQLiteDatabase sqLiteDatabase, String query, int limit) {

		LogUtil.verbose("DatabaseUtils","SearchAbleActivity");

		Cursor cursor = null;

		try {

			cursor = searchFts(sqLiteDatabase, query, limit);

		} catch (final Exception exception) {

			LogUtil.errorWithThrowable("DatabaseUtils","SearchActivity",exception);
			// Without the searchable_text column the table is rebuilt and the
			// search retried, falling back to a plain LIKE search.
			if (exception.getMessage().contains("no such column")) {

				// The rebuild catches its own errors and rolls back, so the retry below can still
				// fail and fall through to searchWithLike.
				recreateSearchableAyahTable(sqLiteDatabase);

				try {

					cursor = searchFts(sqLiteDatabase, query,limit);

				} catch (final Exception exception2) {

					LogUtil.errorWithThrowable("DatabaseUtils","can not create serchable ayah table",exception2);
					final ParseObject parseObject = new ParseObject(
							"DataBaseError");
					ErrorReporter.addErrorDetails(exception2,
							"DatabaseUtils.SearchActivity", parseObject)
							.saveEventually();
					try {

						// This search derives its normalized text inside the query, so it works
						// without the searchable_text column.
						cursor = searchWithLike(sqLiteDatabase, query,limit);

					} catch (final Exception e) {
						LogUtil.errorWithThrowable("DatabaseUtils","can not create serchable ayah table",e);
						final ParseObject parseObjectt = new ParseObject(
								"DataBaseError");
						ErrorReporter.addErrorDetails(e,
								"DatabaseUtils.SearchActivity", parseObjectt)
								.saveEventually();

					}
				}
			}
		}

		return cursor;

	}

	public static void populateJuz(final SQLiteDatabase database){
		insertJuzRows(database);
	}

	/**
	 * Writes 30 rows with _id 115 to 144, one more than the id threshold toSurahList checks, and
	 * ayas 0. The database version is set in the same transaction, so it is committed only
	 * together with the rows.
	 */
	private static void insertJuzRows(final SQLiteDatabase database) {

		final int [] juzPages= {1,22,42,62,82,102,121,142,162,182,201,222,241,262,282,302,322,342,362,382,402,422,442,462,482,502,522,542,562,582};

		// beginTransactionNonExclusive exists from API 11 on; older systems fall back to the
		// exclusive form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			database.beginTransactionNonExclusive();
		} else {

			database.beginTransaction();
		}

		try {

			for(int juz=1;juz<=30;juz++){
				final ContentValues contentValues = new ContentValues();

				// Example: juz 3 gets _id 117, page juzPages[2] and a name made of the fixed
				// prefix followed by 3.
				contentValues.put("_id", juz + 114);
				contentValues.put("name", "الجزء " + juz);
				contentValues.put("page", juzPages[juz-1]);
				contentValues.put("ayas", 0);

				database.insert("quran_suras", null, contentValues);

			}
			database.setVersion(DatabaseInstaller.VERSION);

			database.setTransactionSuccessful();
			
		} catch (final Exception exception) {

			LogUtil.errorWithThrowable("DatabaseUtils", "AddJuzData", exception);
			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.AddJuzData", parseObject)
					.saveEventually();

		} finally {
			// Commits only when setTransactionSuccessful was reached; after an exception every
			// insert and the version change are rolled back.
			database.endTransaction();
		}
	}

	/**
	 * Copies quran_aya into temp with a computed searchable_text column, drops the original and
	 * renames temp into its place. Only _id, aya_id, sura_id and text are carried over. The work
	 * runs in one transaction, so a failure leaves the old table in place.
	 */
	private static void recreateSearchableAyahTable(final SQLiteDatabase sqLiteDatabase) {

		LogUtil.verbose("DatabaseUtils", "createSearchableAyahTable");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			sqLiteDatabase.beginTransactionNonExclusive();

		} else {

			sqLiteDatabase.beginTransaction();

		}
		try {
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS temp");
			sqLiteDatabase
					.execSQL("CREATE  TABLE temp ("
							+ "_id     Integer NOT NULL PRIMARY KEY,"
							+ "aya_id  Integer NOT NULL ,"
							+ "sura_id Integer NOT NULL ,"
							+ "text   Text NOT NULL ,"
							+ "searchable_text Text NOT NULL)");

			// The nested REPLACE calls make the same letter swaps and removals as normalizeArabic,
			// so stored text and queries compare in one form. They also strip some marks next to
			// spaces that normalizeArabic leaves alone. Insertion is by position, so the trailing
			// alias has no effect.
			sqLiteDatabase
					.execSQL("insert into temp select _id,aya_id,sura_id,text, "
							+ "REPLACE(REPLACE(REPLACE(REPLACE( "
							+ "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE("
							+ "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(text,"
							+ "'\u0625','\u0627'),'\u0623','\u0627'),'\u0622','\u0627'),"
							+ "'\u0650',''),'\u0652',''),'\u0651',''),'\u0650',''),'\u064d',''),"
							+ "'\u064e',''),'\u064b',''),'\u064f',''),'\u064c',''),'~',''),"
							+ "'\u0629','\u0647'),'\u0670',''),' \u06db',''),' \u06d6 ',''),"
							+ "' \u06d7 ',''),' \u06da ',''),' \u06d9',''),'\u06e3','') "
							+ "AS text from quran_aya");

			// The original is dropped only after the copy has succeeded inside the same
			// transaction.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS quran_aya");

			sqLiteDatabase
					.execSQL("ALTER TABLE temp RENAME TO quran_aya");

			sqLiteDatabase.setTransactionSuccessful();

		} catch (final Exception exception) {
			LogUtil.errorWithThrowable("DatabaseUtils", "RecreateSearchableAyahTable", exception);

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.RecreateSearchableAyahTable", parseObject)
					.saveEventually();

		} finally {

			sqLiteDatabase.endTransaction();

		}
	}

	/**
	 * Uses LIKE on the precomputed searchable_text column and looks up each row's page and surah
	 * name with correlated subqueries. It throws when that column is absent, which is the error
	 * searchAyas checks for. limit is an int, so joining it into the SQL adds only digits.
	 */
	private static Cursor searchFts(final SQLiteDatabase sqLiteDatabase,String query, int limit) {

		LogUtil.verbose("DatabaseUtils","getseachCursoreFTS3");

		// Spaces become % before normalizing, so words may be split by any text: "ab cd" is
		// matched as %ab%cd%.
		query=query.replaceAll(" ", "%");
			query=normalizeArabic(query);		
		final String getSearchCursor = "SELECT _id,aya_id,sura_id,(SELECT page FROM quran_points WHERE quran_aya._id = quran_points._id ) AS page,text,(SELECT name FROM quran_suras WHERE sura_id = quran_suras._id ) AS surha   FROM quran_aya "
				+ "where searchable_text like ?  LIMIT " + limit;
		final Cursor result = sqLiteDatabase.rawQuery(getSearchCursor,
				new String[] { "%" + query + "%" });
		result.moveToFirst();

		LogUtil.verbose("DatabaseUtils","getseachCursoreFTS3 end query with count result ="+result.getCount());
		return result;
	}


	/**
	 * Normalizes text in the query as text2. The outer REPLACE wraps each literal occurrence of
	 * the query in font and bold HTML tags, and the WHERE filters on text2. REPLACE is literal, so
	 * a multi-word query, which now contains %, matches without any highlight. Unlike the rebuilt
	 * column, this path does not strip the marks next to spaces.
	 */
	private static Cursor searchWithLike(final SQLiteDatabase sqLiteDatabase,String currentQuery,int limit){
		LogUtil.verbose("DatabaseUtils","getseachCursore");
		currentQuery=currentQuery.replaceAll(" ", "%");
		currentQuery=normalizeArabic(currentQuery);
			
		final String getSearchCursor="SELECT "
						+ "_id,aya_id,sura_id,(SELECT page FROM quran_points WHERE quran_aya._id = quran_points._id ) AS page,"
						+ "text,"
						+ " REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(text,'\u0625','\u0627'),'\u0623','\u0627'),'\u0622','\u0627')"
							+ ",'\u0650',''),'\u0652',''),'\u0651',''),'\u0650',''),'\u064d',''),'\u064e',''),'\u064b',''),'\u064f',''),'\u064c',''),'~',''),'\u0629','\u0647'),'\u0670','')"
							+ ",?,?) AS text2,"
						+ "(SELECT name FROM quran_suras WHERE sura_id = quran_suras._id ) AS surha "
						+ "  FROM quran_aya "
						+ "WHERE text2 like ? LIMIT " + limit;
		final Cursor result = sqLiteDatabase.rawQuery(getSearchCursor,
				new String[] { currentQuery,
						"<font color=#0000EE><b>" + currentQuery + "</b></font>",
						"%" + currentQuery + "%" });
		result.moveToFirst();

		return result;
	}

	/**
	 * replaceAll takes a regular expression, but every pattern here is one literal character with
	 * no regex meaning, so each call acts as a plain replace. The rules match the REPLACE chains
	 * in the SQL.
	 */
	public static String normalizeArabic(String currentQuery){
		currentQuery=currentQuery.replaceAll("\u0625", "\u0627");
		currentQuery=currentQuery.replaceAll("\u0623", "\u0627");
		currentQuery=currentQuery.replaceAll("\u0622", "\u0627");
		currentQuery=currentQuery.replaceAll("\u0629", "\u0647");
		currentQuery=currentQuery.replaceAll("\u0650", "");
		currentQuery=currentQuery.replaceAll("\u0652", "");
		currentQuery=currentQuery.replaceAll("\u0651", "");
		currentQuery=currentQuery.replaceAll("\u0650", "");
		currentQuery=currentQuery.replaceAll("\u064d", "");
		currentQuery=currentQuery.replaceAll("\u064e", "");
		currentQuery=currentQuery.replaceAll("\u064b", "");
		currentQuery=currentQuery.replaceAll("\u064f", "");
		currentQuery=currentQuery.replaceAll("\u064c", "");
		currentQuery=currentQuery.replaceAll("~", "");
		currentQuery=currentQuery.replaceAll("\u0670", "");
		return currentQuery;
	}



	/**
	 * Builds "#" + surah name + "_" + verse + newline + text. For a surah named X and verse 7 the
	 * header is #X_7. ayaId picks the quran_aya row, suraId the name, and verse appears only in
	 * the header. The ids are ints, so joining them into the SQL adds only digits.
	 */
	public static String getVerseText(final SQLiteDatabase sqLiteDatabase,final int ayaId, final int suraId,final int verse) {

		Cursor cursor = null;

		try {

			cursor = sqLiteDatabase.rawQuery("SELECT text,"
					+ "(select name from quran_suras WHERE _id="
					+ suraId + ") FROM quran_aya WHERE _id=" + ayaId, null);

			cursor.moveToFirst();

		} catch (final Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.getSelectedVerses", parseObject)
					.saveEventually();
			// No cursor to read: the verse line is left out.
			if (cursor != null) cursor.close();
			return "";

		}
		String result = "#" + cursor.getString(1) + "_" + verse + "\n"
				+ cursor.getString(0);

		cursor.close();

		return result;

	}

	/**
	 * ayaId is a quran_points _id. The first matching row's page is returned, or 1 when the query
	 * throws.
	 */
	public static int getPageForId(final SQLiteDatabase  database,final int ayaId){
		LogUtil.verbose("DatabaseUtils","onclickSearchresult with id = "+ ayaId);

		final String sqlWhere = "_id=?";
		final String[] selectionArgs = { "" + ayaId };
		Cursor cursor = null;

		try {

			cursor = database.query("quran_points",
					new String[] { "page" }, sqlWhere,
					selectionArgs, null, null, null, null);

			cursor.moveToFirst();

		} catch (final Exception exception) {

			LogUtil.errorWithThrowable("DatabaseUtils","onclickSearchresult ", exception);
			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.onclickSearchresult", parseObject)
					.saveEventually();
			// No cursor to read: page 1, the reader's own default.
			if (cursor != null) cursor.close();
			return 1;

		}

		final int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * Joins every point of one surah with its name. startSura is bound as a string argument, and
	 * the caller closes the cursor, which is null on failure.
	 */
	public static Cursor getSuraPoints(final SQLiteDatabase sqLiteDatabase,final String startSura){
		Cursor points = null;
		try {

			points = sqLiteDatabase
					.rawQuery(
							"SELECT a.sura_id,a.aya_id,b.name,a._id FROM quran_points a INNER JOIN quran_suras b ON a.sura_id=b._id WHERE  a.sura_id=?",
							new String[] { startSura });

			points.moveToFirst();

		} catch (final Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.audiodwonloadSura", parseObject)
					.saveEventually();
		}
		return points;
	}

	/**
	 * Both bounds are inclusive: 10 and 12 give the points with _id 10, 11 and 12. There is no
	 * ORDER BY, so row order is left to SQLite. The column order matches the other point queries,
	 * so callers can read by index.
	 */
	public static  Cursor getPointsByIdRange(final SQLiteDatabase sqLiteDatabase,int startAya,int endAya){
		Cursor points=null;
		try {
			final String sqlWhere = "_id>=? AND _id<=?";
			final String[] selectionArgs = { "" + startAya, "" + endAya };

			points = sqLiteDatabase.query("quran_points",
					new String[] { "sura_id",
							"aya_id", "x",
							"y", "_id",
							"page" }, sqlWhere,
					selectionArgs, null, null, null, null);
			
			points.moveToFirst();

		} catch (final Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.versesRepeat", parseObject)
					.saveEventually();
		}
		return points;
	}

	/**
	 * Returns the points on one page whose _id is at least startAya, the rest of that page from a
	 * given point on.
	 */
	public static  Cursor getPointsByIdAndPage(final SQLiteDatabase sqLiteDatabase,int startAya,int page){
		Cursor points=null;
		
		try {
			
			final String sqlWhere = "_id>=? AND page=?";
			final String[] selectionArgs = { "" + startAya, "" + page };

			points = sqLiteDatabase.query("quran_points",
					new String[] { "sura_id",
							"aya_id", "x",
							"y", "_id",
							"page" }, sqlWhere,
					selectionArgs, null, null, null, null);
			
			points.moveToFirst();

		} catch (final Exception exception) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");
			ErrorReporter.addErrorDetails(exception,
					"DatabaseUtils.versessStart", parseObject)
					.saveEventually();
		}
		return points;
	}


	/**
	 * Returns every point on one page in the same column order, or null when the query fails.
	 */
	public static Cursor getPointsByPage(final SQLiteDatabase sqLiteDatabase,int page) {
		Cursor points=null;
		
		try {
			final String sqlWhere = "page=?";
			final String[] selectionArgs = { "" + page };

			points = sqLiteDatabase.query("quran_points",
					new String[] { "sura_id",
							"aya_id", "x",
							"y", "_id",
							"page" }, sqlWhere,
					selectionArgs, null, null, null, null);

			points.moveToFirst();
			
		} catch (final RuntimeException runtimeException) {

			final ParseObject parseObject = new ParseObject(
					"DataBaseError");

			ErrorReporter.addErrorDetails(runtimeException,
					"DatabaseUtils.QuranPoints", parseObject)
					.saveEventually();

		}
		return points;
	}
	
}
