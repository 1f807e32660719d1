package com.dalvevio.keepingquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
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
import java.util.List;

/** J6: search on the bundled database, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    /** Installs the bundled database as the first start does and opens it. */
    static SQLiteDatabase installDatabase() throws InterruptedException {
        DatabaseInstaller installer = new DatabaseInstaller(RuntimeEnvironment.getApplication());
        final boolean[] done = {installer.getState() == DatabaseInstaller.InstallState.READY};
        installer.setListener((succes, error) -> done[0] = true);
        long deadline = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the database was not installed", done[0]);
        return DatabaseManager.getInstance().getDatabase();
    }

    static SearchView searchView(SearchableActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    static List<String> ids(Cursor c) {
        List<String> ids = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(c.getString(0));
        }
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

        ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class, search).setup();
        SearchableActivity activity = controller.get();
        SearchView view = searchView(activity);

        view.setQuery("ال", true);
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull("no Snackbar for a short text", snack);
        assertEquals(activity.getString(R.string.shortTextproblem), snack.getText().toString());
        ListView list = activity.findViewById(R.id.serchablelistView1);
        assertEquals(null, list.getAdapter());

        view.setQuery("الرحمن", false);
        SearchResultsAdapter suggestions = (SearchResultsAdapter) view.getSuggestionsAdapter();
        assertEquals(2, suggestions.getCount());

        view.setQuery("الرحمن", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView row = list.getChildAt(1).findViewById(R.id.text4);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("2 - "));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("_id", 0));
        assertEquals(1, opened.getIntExtra("postion", 0));
        assertEquals(1, opened.getIntExtra("page", 0));
    }

    @Test
    public void suggestionClickAndRotationKeepTheQuery() throws Exception {
        installDatabase();
        ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class).setup();
        SearchView view = searchView(controller.get());
        view.setQuery("الناس", false);
        assertEquals(5, view.getSuggestionsAdapter().getCount());

        SearchView.SearchAutoComplete field = view.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        field.getOnItemClickListener().onItemClick(null, null, 4, 4);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(6236, opened.getIntExtra("_id", 0));
        assertEquals(604, opened.getIntExtra("postion", 0));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.serchablelistView1);
        assertNotNull("the kept query was not run again", list.getAdapter());
        assertEquals(5, list.getAdapter().getCount());
    }
}
