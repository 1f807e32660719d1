package com.dalvevio.keepingquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvevio.keepingquran.adapter.SearchResultsAdapter;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules search rests on: the table rebuild, the folding, the LIKE fallback, the adapter, getPageForId. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    private static String folded(SQLiteDatabase db, int id) {
        Cursor c = db.rawQuery("SELECT searchable_text FROM quran_aya WHERE _id=?", new String[]{"" + id});
        c.moveToFirst();
        String text = c.getString(0);
        c.close();
        return text;
    }

    @Test
    public void missingColumnIsRebuiltAndMarksAndLetterFormsMatchAlike() throws Exception {
        SQLiteDatabase db = SearchTest.installDatabase();
        assertEquals(Arrays.asList("2"), SearchTest.ids(DatabaseUtils.searchAyas(db, "الحمد", 150)));
        assertEquals("بسم الله الرحمن الرحيم", folded(db, 1));
        Cursor all = db.rawQuery("SELECT count(*) FROM quran_aya", null);
        all.moveToFirst();
        assertEquals(27, all.getInt(0));
        all.close();

        assertEquals("الرحمن", DatabaseUtils.normalizeArabic("الرَّحْمَٰنِ"));
        assertEquals(Arrays.asList("1", "3"), SearchTest.ids(DatabaseUtils.searchAyas(db, "الرَّحْمَٰنِ", 150)));
        assertEquals(Arrays.asList("6233"), SearchTest.ids(DatabaseUtils.searchAyas(db, "إِلَه", 150)));
        assertEquals(Arrays.asList("6236"), SearchTest.ids(DatabaseUtils.searchAyas(db, "الجنه", 150)));
        assertEquals(Arrays.asList("6231"), SearchTest.ids(DatabaseUtils.searchAyas(db, "قل الناس", 150)));
        assertEquals(Arrays.asList("6231", "6232"), SearchTest.ids(DatabaseUtils.searchAyas(db, "الناس", 2)));
    }

    @Test
    public void likeFallbackFoldsLikeTheTable() throws Exception {
        SQLiteDatabase db = SearchTest.installDatabase();
        // a normal permission, granted at install on a device: the failure report is saved eventually
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // a row the rebuilt table refuses (text NOT NULL): the rebuild rolls back, LIKE answers
        db.execSQL("INSERT INTO quran_aya (_id, aya_id, sura_id, text) VALUES (9000, 1, 1, NULL)");
        assertEquals(Arrays.asList("1", "3"), SearchTest.ids(DatabaseUtils.searchAyas(db, "الرحمن", 150)));
        assertEquals(Arrays.asList("6236"), SearchTest.ids(DatabaseUtils.searchAyas(db, "الجنة", 150)));
        assertEquals(Arrays.asList("6233"), SearchTest.ids(DatabaseUtils.searchAyas(db, "إله", 150)));
    }

    @Test
    public void pageForIdComesFromThePoints() throws Exception {
        SQLiteDatabase db = SearchTest.installDatabase();
        assertEquals(2, DatabaseUtils.getPageForId(db, 8));
        assertEquals(604, DatabaseUtils.getPageForId(db, 6236));
        try {
            DatabaseUtils.getPageForId(db, 5000);
            fail("an id without a point gave a page");
        } catch (RuntimeException expected) {
        }
    }

    private static CharSequence shown(String text, String query, int searchMode) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "aya_id", "sura_id", "page", "text", "surha"});
        cursor.addRow(new Object[]{2, 2, 1, 1, text, "الفاتحة"});
        SearchResultsAdapter adapter = new SearchResultsAdapter(RuntimeEnvironment.getApplication(), R.layout.simple_list_item_2, cursor,
                new String[]{"text", "aya_id", "surha"}, new int[]{R.id.text4, R.id.text1, R.id.text2}, 2, query, searchMode);
        TextView row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.text4);
        return row.getText();
    }

    @Test
    public void adapterHighlightsEachWordAndTrimsSuggestionsOnly() {
        String verse = "الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ";
        Spanned both = (Spanned) shown(verse, "الحمد رب", 150);
        ForegroundColorSpan[] spans = both.getSpans(0, both.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("الْحَمْدُ", both.subSequence(both.getSpanStart(spans[0]), both.getSpanEnd(spans[0])).toString().trim());
        assertTrue(both.subSequence(both.getSpanStart(spans[1]), both.getSpanEnd(spans[1])).toString().trim().endsWith("رَبِّ"));
        assertTrue(both.toString().startsWith("1 - "));

        String text = "aaaa bbbb cccc dddd eeee ffff الحمد gggg hhhh iiii jjjj kkkk llll";
        String suggestion = shown(text, "الحمد", 10).toString();
        assertFalse(suggestion, suggestion.contains("bbbb"));
        assertTrue(suggestion, suggestion.contains("cccc dddd eeee ffff الحمد gggg hhhh"));
        assertFalse(suggestion, suggestion.contains("jjjj"));
        assertEquals("1 - " + text, shown(text, "الحمد", 150).toString());
    }
}
