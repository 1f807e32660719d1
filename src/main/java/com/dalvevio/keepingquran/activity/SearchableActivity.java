/*
 * Searches the verse database and lists results, with live suggestions in the action bar's search
 * view. Text of three or more characters updates the remembered query and the suggestions. A
 * submit or an ACTION_SEARCH intent fills the result list, and each run replaces an adapter and
 * closes the previous cursor. Tapping a result or suggestion opens PageActivity at that verse's
 * page. The shared database is opened in onCreate and closed in onDestroy with the last cursors,
 * and the query survives rotation through the saved state.
 */
package com.dalvevio.keepingquran.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.PageActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.adapter.SearchResultsAdapter;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;

public class SearchableActivity extends AppCompatActivity {

    private SearchResultsAdapter resultsAdapter;
    private SearchResultsAdapter suggestionsAdapter;
    /**
     * The last search text of at least three characters, or null when the text is shorter; it is
     * saved on rotation and rerun by handleIntent.
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter transition waits until the app bar has its transition name, set only on
        // Lollipop and later, so a shared-element transition can land on it.
        supportPostponeEnterTransition();
        setContentView(R.layout.activity_searchable);
        // to make sure the database is open.
        DatabaseManager.getInstance().openDatabase();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout searchBar = (AppBarLayout) findViewById(R.id.app_bar);
            searchBar.setTransitionName(getString(R.string.serch_item_transition));
        }
        supportStartPostponedEnterTransition();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // get query when orientation changed, because onQueryTextChanged listener will not called
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A query restored after rotation wins over the intent's; both run with searchId 150, the
        // same value the submit button and suggestion clicks use.
        if (query != null)
            runQuery(query, 150);
        else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            runQuery(query, 150);
        }
    }

    private void openResult(Cursor c) {
        // Columns are read by index, so searchAyas must return _id, aya_id, sura_id and page at
        // positions 0 to 3; the pager position is looked up from the _id and also shown in a
        // toast.
        int page = DatabaseUtils.getPageForId(DatabaseManager.getInstance().getDatabase(), c.getInt(0));
        Toast.makeText(this, page + "", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("_id", c.getInt(0));
        intent.putExtra("aya_id", c.getInt(1));
        intent.putExtra("sura_id", c.getInt(2));
        intent.putExtra("page", c.getInt(3));
        intent.putExtra("postion", page);
        startActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.serch_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Expanded at once so the search field is open when the screen appears.
            item.expandActionView();
        }
        final SearchView mSearchView = (SearchView) item.getActionView();

        // To make the text black
        EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchText) {
                LogUtil.verbose("SearchableActivity", "onQueryTextSubmit ");
                // For text under three characters, returning true consumes the submit, so the
                // search view takes no default action; longer text fills the list and returns
                // false.
                if (searchText.length() < 3) {
                    Snackbar.make(SearchableActivity.this.findViewById(R.id.coordinator_layout), R.string.shortTextproblem, Snackbar.LENGTH_LONG).show();
                    return true;
                } else {
                    SearchableActivity.this.runQuery(searchText, 150);
                    return false;
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogUtil.verbose("SearchableActivity", "onQueryTextChange ");
                if (newText.length() >= 3) {
                    LogUtil.verbose("SearchableActivity", "onQueryTextChange =" + newText + "lngth is = " + newText.length());
                    query = newText;
                    setSuggestionAdapter(newText, mSearchView);
                } else {
                    // Shorter text clears the query so a rotation doesn't rerun an old search.
                    query = null;
                }
                return false;
            }

        });
        return super.onCreateOptionsMenu(menu);
    }

    private void runQuery(String query, int searchId) {
        LogUtil.verbose("SearchableActivity", "HandleQuery ");
        LogUtil.verbose("SearchableActivity", "HandleQuery query  call");

        LogUtil.verbose("SearchableActivity", "HandleQuery adapter end ");
        // Held so its cursor can be closed after the swap below.
        SearchResultsAdapter previous = resultsAdapter;
        resultsAdapter = createAdapter(query, searchId);
        ListView list = (ListView) findViewById(R.id.serchablelistView1);
        list.setAdapter(resultsAdapter);
        // The replaced list's cursor is closed once the new list is shown.
        if (previous != null && previous.getCursor() != null)
            previous.getCursor().close();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clicks read from whichever adapter is current and are ignored if its cursor is
                // missing or closed.
                if (resultsAdapter != null && resultsAdapter.getCursor() != null &&
                        !resultsAdapter.getCursor().isClosed()) {
                    Cursor c = resultsAdapter.getCursor();
                    c.moveToPosition(position);
                    openResult(c);
                }
            }
        });
    }

    public SearchResultsAdapter createAdapter(String query, int searchId) {
        LogUtil.verbose("SearchableActivity", "getAdapter ");
        Cursor cursor = DatabaseUtils.searchAyas(DatabaseManager.getInstance().getDatabase(), query, searchId);
        // Columns text, aya_id and surha fill text4, text1 and text2 of each row; the
        // content-observer flag lets the adapter react to changes in the cursor's data.
        return new SearchResultsAdapter(getBaseContext(), R.layout.simple_list_item_2, cursor, new String[]{"text", "aya_id", "surha"}, new int[]{R.id.text4, R.id.text1, R.id.text2}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, query, searchId);
    }


    private void setSuggestionAdapter(final String query, final SearchView searchView) {
        LogUtil.verbose("SearchableActivity", "setSugestionAdapter ");
        SearchResultsAdapter previous = suggestionsAdapter;
        // Suggestions come from the same search, with searchId 10 instead of 150.
        searchView.setSuggestionsAdapter(suggestionsAdapter = createAdapter(query, 10));
        // Each keystroke's suggestions replace the last ones, whose cursor is closed here.
        if (previous != null && previous.getCursor() != null)
            previous.getCursor().close();
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true keeps the search view from rewriting its text when a suggestion
                // is only highlighted.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                if (searchView.getSuggestionsAdapter() != null && searchView.getSuggestionsAdapter().getCursor() != null &&
                        !searchView.getSuggestionsAdapter().getCursor().isClosed()) {
                    // The result list is refilled for the typed query before the clicked
                    // suggestion opens; returning true stops the default handling of the click.
                    SearchableActivity.this.runQuery(query, 150); // to update query
                    Cursor c = searchView.getSuggestionsAdapter().getCursor();
                    c.moveToPosition(position);
                    openResult(c);
                }
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save query
        if (query != null) {
            // Only a query of three or more characters is saved.
            outState.putString("query", query);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared database opened in onCreate and the last result list's and
        // suggestions' cursors.
        DatabaseManager.getInstance().closeDatabase();
        if (resultsAdapter != null && resultsAdapter.getCursor() != null)
            resultsAdapter.getCursor().close();
        if (suggestionsAdapter != null && suggestionsAdapter.getCursor() != null)
            suggestionsAdapter.getCursor().close();
    }

}
