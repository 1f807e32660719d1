/*
 * Checks verse search on the database the installer copies in, at three levels: DatabaseUtils
 * queries read through ids, the SearchableActivity reached from MainActivity with its SearchView
 * suggestions and result list, and SearchResultsAdapter rows built by shown from a one-row
 * MatrixCursor. Every test that touches the database first calls installDatabase, which pumps the
 * main looper until the DatabaseInstaller reports back and then returns DatabaseManager's open
 * database. Expected ids are compared as ordered lists, so result order is part of what is
 * checked.
 */
package com.dalvevio.keepingquran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevio.keepingquran.activity.SearchableActivity;
import com.dalvevio.keepingquran.adapter.SearchResultsAdapter;
import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J6: search on the bundled database, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, resetting ParseTestSupport state before the next
        // test starts.
        ParseTestSupport.reset();
    }

    /** Installs the bundled database as the first start does (once). */
    static SQLiteDatabase installDatabase() throws InterruptedException {
        DatabaseInstaller installer = new DatabaseInstaller(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda below write the flag. It starts true when the
        // installer already reports READY, so a database installed by an earlier call is not
        // waited on again.
        final boolean[] done = {installer.getState() == DatabaseInstaller.InstallState.READY};
        // Success and error are ignored: any completion ends the wait, and nothing below checks
        // that the install succeeded.
        installer.setListener((succes, error) -> done[0] = true);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for at most 10 s. Each pass runs the queued main-looper tasks and then sleeps 20
        // ms so work on other threads can advance.
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("not installed", done[0]);
        return DatabaseManager.getInstance().getDatabase();
    }

    private static SearchView searchView(SearchableActivity activity) {
        // Runs pending main-looper tasks first so the toolbar menu holding action_search is in
        // place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    private static List<String> ids(SQLiteDatabase db, String query, int limit) {
        Cursor c = DatabaseUtils.searchAyas(db, query, limit);
        List<String> ids = new ArrayList<>();
        // On an empty cursor moveToFirst leaves isAfterLast true, so no match yields an empty
        // list.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) ids.add(c.getString(0));
        c.close();
        return ids;
    }

    @Test
    public void searchFromMainScreenSuggestsListsAndOpensTheVerse() throws Exception {
        installDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search_view).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        SearchView view = searchView(activity);

        // Submitting a two-letter query shows the shortTextproblem snackbar and leaves the result
        // list without an adapter.
        view.setQuery("ال", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.shortTextproblem),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        ListView list = activity.findViewById(R.id.serchablelistView1);
        assertNull(list.getAdapter());

        // With submit false only the suggestions update. Submitting the same text afterwards fills
        // the list with the same 2 rows.
        view.setQuery("الرحمن", false);
        assertEquals(2, view.getSuggestionsAdapter().getCount());
        view.setQuery("الرحمن", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // Measuring and laying out the ListView makes it create its row views; without this
        // getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView row = list.getChildAt(1).findViewById(R.id.text4);
        // The number before " - " is the 1-based row position: row 1 reads "2 - " here, and the
        // single row in the adapter tests reads "1 - ".
        assertTrue(row.getText().toString().startsWith("2 - "));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
        // Clicking row 1 opens PageActivity with the row's _id (3) and, under the key spelled
        // postion, the value 1. The suggestion test gets 604 for _id 6236.
        assertEquals(3, opened.getIntExtra("_id", 0));
        assertEquals(1, opened.getIntExtra("postion", 0));
    }

    @Test
    public void suggestionClickAndRotationKeepTheQuery() throws Exception {
        installDatabase();
        ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class).setup();
        SearchView view = searchView(controller.get());
        view.setQuery("الناس", false);
        assertEquals(5, view.getSuggestionsAdapter().getCount());
        SearchView.SearchAutoComplete field = view.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // Calls the suggestion field's listener directly for position 4, with null parent and
        // view, as a tap on the fifth suggestion would.
        field.getOnItemClickListener().onItemClick(null, null, 4, 4);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(6236, opened.getIntExtra("_id", 0));
        assertEquals(604, opened.getIntExtra("postion", 0));

        // After recreation the list holds the 5 rows again without the query being set again, so
        // the query is carried into the recreated activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.serchablelistView1);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void tableRebuiltFoldingAndPageForId() throws Exception {
        SQLiteDatabase db = installDatabase();
        assertEquals(Arrays.asList("2"), ids(db, "الحمد", 150));
        // The install leaves a searchable_text column holding verse text without vowel marks, as
        // _id 1 shows.
        Cursor c = db.rawQuery("SELECT searchable_text FROM quran_aya WHERE _id=1", null);
        c.moveToFirst();
        assertEquals("بسم الله الرحمن الرحيم", c.getString(0));
        c.close();

        assertEquals("الرحمن", DatabaseUtils.normalizeArabic("الرَّحْمَٰنِ"));
        // A vowelled query finds the same rows as its plain form, so queries are folded the same
        // way the stored text is.
        assertEquals(Arrays.asList("1", "3"), ids(db, "الرَّحْمَٰنِ", 150));
        assertEquals(Arrays.asList("6233"), ids(db, "إِلَه", 150));
        // This spelling ends in heh. The fallback test finds the same verse with teh marbuta, so
        // both endings match.
        assertEquals(Arrays.asList("6236"), ids(db, "الجنه", 150));
        // All words must match: with both words only 6231 remains, while the second word alone
        // also gives 6232.
        assertEquals(Arrays.asList("6231"), ids(db, "قل الناس", 150));
        // The limit caps the rows: 2 returns the first two ids in ascending order.
        assertEquals(Arrays.asList("6231", "6232"), ids(db, "الناس", 2));

        assertEquals(2, DatabaseUtils.getPageForId(db, 8));
        try {
            // An id past every page point throws. The same call on a database whose query fails
            // returns 1, as the last test shows.
            DatabaseUtils.getPageForId(db, 5000);
            fail("an id without a point gave a page");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void likeFallbackFoldsLikeTheTable() throws Exception {
        SQLiteDatabase db = installDatabase();
        // granted at install on a device; the error report needs it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // a row the rebuilt table refuses (text NOT NULL): the rebuild rolls back, LIKE answers
        db.execSQL("INSERT INTO quran_aya (_id, aya_id, sura_id, text) VALUES (9000, 1, 1, NULL)");
        // The LIKE path gives the same ids as the table search above, so it folds letters and
        // vowel marks the same way.
        assertEquals(Arrays.asList("1", "3"), ids(db, "الرحمن", 150));
        assertEquals(Arrays.asList("6236"), ids(db, "الجنة", 150));
        assertEquals(Arrays.asList("6233"), ids(db, "إله", 150));
    }

    private static CharSequence shown(String text, String query, int searchMode) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "aya_id", "sura_id", "page", "text", "surha"});
        // One row with _id 2, aya_id 2, sura_id 1 and page 1; only its text changes between calls.
        cursor.addRow(new Object[]{2, 2, 1, 1, text, "الفاتحة"});
        // The adapter maps text, aya_id and surha to text4, text1 and text2. searchMode 10 gives
        // the trimmed suggestion form and 150 the full text, as the tests below show.
        SearchResultsAdapter adapter = new SearchResultsAdapter(RuntimeEnvironment.getApplication(), R.layout.simple_list_item_2, cursor,
                new String[]{"text", "aya_id", "surha"}, new int[]{R.id.text4, R.id.text1, R.id.text2}, 2, query, searchMode);
        // getView is called with no recycled view and a FrameLayout parent. The text is returned
        // as a CharSequence so its highlight spans survive.
        return ((TextView) adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.text4)).getText();
    }

    @Test
    public void adapterHighlightsEachWordAndTrimsSuggestionsOnly() {
        Spanned both = (Spanned) shown("الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ", "الحمد رب", 150);
        // Each query word found in the vowelled text gets one ForegroundColorSpan, 2 in all.
        assertEquals(2, both.getSpans(0, both.length(), ForegroundColorSpan.class).length);

        String text = "aaaa bbbb cccc dddd eeee ffff الحمد gggg hhhh iiii jjjj kkkk llll";
        String suggestion = shown(text, "الحمد", 10).toString();
        // In suggestion mode the text is cut to four words on either side of the match. The match
        // is word 7, so words 3 to 11 remain; the pattern allows more than one space after the
        // dash.
        assertTrue(suggestion, suggestion.matches("1 - +cccc dddd eeee ffff الحمد gggg hhhh iiii"));
        assertEquals("1 - " + text, shown(text, "الحمد", 150).toString());
    }

    @Test
    public void adapterTakesDoubleSpacesAndBrackets() {
        Spanned spaced = (Spanned) shown("الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ", "الحمد  رب", 150);
        // A double space between query words adds no empty word: the text is unchanged and there
        // are still 2 spans.
        assertEquals("1 - الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ", spaced.toString());
        assertEquals(2, spaced.getSpans(0, spaced.length(), ForegroundColorSpan.class).length);
        Spanned bracket = (Spanned) shown("الحمد (لله)", "الحمد(", 150);
        // A bracket in the query does not stop the match: the row is shown in full with 1 span.
        assertEquals("1 - الحمد (لله)", bracket.toString());
        assertEquals(1, bracket.getSpans(0, bracket.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void failedVerseAndPageQueriesDoNotThrow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        SQLiteDatabase empty = SQLiteDatabase.create(null); // no tables: both queries fail
        // When the query fails, getPageForId returns 1 and getVerseText returns an empty string
        // instead of throwing.
        assertEquals(1, DatabaseUtils.getPageForId(empty, 8));
        assertEquals("", DatabaseUtils.getVerseText(empty, 2, 1, 2));
        empty.close();
    }
}
