/*
 * Follows the launcher start: MainBaseActivity, given the MAIN/LAUNCHER intent from launch, has
 * the bundled database installed through DatabaseInstaller, then starts MainActivity and finishes.
 * awaitStarted pumps the main looper until that start appears. Other tests cover a second start,
 * which finds the database READY and rewrites nothing. A last test starts while DatabaseCopyTask
 * is still copying, with the copy frozen by holding AsyncTask runnables, and nothing is started.
 */
package com.dalvevio.keepingquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalvevio.keepingquran.adapter.SurahListAdapter;
import com.dalvevio.keepingquran.data.database.DatabaseCopyTask;
import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * J1 and J2: the launcher start installs the bundled database and opens the main screen. Run
 * alone (see README) it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // Runs after every test, resetting ParseTestSupport state.
        ParseTestSupport.reset();
    }

    static Intent launch() {
        // The same action and category the home screen uses to open the app.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Idles the main looper until the activity has started another one (or 10 s pass). */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        Intent started;
        // getNextStartedActivity removes the intent it returns, so it is kept in the loop
        // condition. After 10 s without a start the result is null.
        while ((started = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return started;
    }

    @Test
    public void launcherInstallsDatabaseAndShowsMainScreen() throws Exception {
        Activity base = Robolectric.buildActivity(MainBaseActivity.class, launch()).setup().get();
        Intent started = awaitStarted(base);
        assertNotNull("MainBaseActivity opened nothing", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Handing over to MainActivity also finishes the launcher activity.
        assertTrue(base.isFinishing());

        // openDatabase is paired with closeDatabase below. The copy must be version 2 and hold 30
        // quran_suras rows with zero ayas.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        assertEquals(2, db.getVersion());
        Cursor juz = db.rawQuery("SELECT count(*) FROM quran_suras WHERE ayas = 0", null);
        juz.moveToFirst();
        assertEquals(30, juz.getInt(0));
        juz.close();
        DatabaseManager.getInstance().closeDatabase();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        RecyclerView list = main.findViewById(R.id.fr_suroh_list);
        SurahListAdapter adapter = (SurahListAdapter) list.getAdapter();
        // 144 list items equal 114 suras plus the 30 zero-aya rows counted above.
        assertEquals(144, adapter.getItemCount());
        // Measure and layout create the visible rows; only those that fit 1080 by 1920 are printed
        // below.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        System.out.println("First screen: " + main.getClass().getSimpleName() + " \"" + main.getSupportActionBar().getTitle() + "\"");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        System.out.println("Tabs: " + titles);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text3);
            TextView page = list.getChildAt(i).findViewById(R.id.text1);
            System.out.println("  " + name.getText() + "  (page " + page.getText() + ")");
        }
    }

    @Test
    public void secondStartFindsDatabaseReadyAndCopiesNothing() throws Exception {
        awaitStarted(Robolectric.buildActivity(MainBaseActivity.class, launch()).setup().get());
        // Records when the first start wrote the database file, to show below that a second start
        // leaves it alone.
        long installed = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseManager.DATABASE_NAME).lastModified();
        assertEquals(DatabaseInstaller.InstallState.READY, new DatabaseInstaller(RuntimeEnvironment.getApplication()).getState());

        // Only create() runs, so the check for a ready database, the start of MainActivity and the
        // finish all happen in onCreate.
        Activity again = Robolectric.buildActivity(MainBaseActivity.class, launch()).create().get();
        assertFalse(DatabaseCopyTask.isCopying());
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // An unchanged modification time means the file was not copied again.
        assertEquals(installed, RuntimeEnvironment.getApplication().getDatabasePath(DatabaseManager.DATABASE_NAME).lastModified());
    }

    @Test
    public void startDuringACopyStartsNothing() throws Exception {
        final List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is queued in held instead of run, so the copy started next stays in
        // progress.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            // A fresh installer given a listener leaves a copy task pending, which isCopying
            // reports.
            new DatabaseInstaller(RuntimeEnvironment.getApplication()).setListener((succes, error) -> { });
            assertTrue(DatabaseCopyTask.isCopying());

            Activity base = Robolectric.buildActivity(MainBaseActivity.class, launch()).setup().get();
            assertNull(shadowOf(base).getNextStartedActivity());
            // While a copy runs, the launcher activity neither starts MainActivity nor finishes.
            assertFalse(base.isFinishing());
        } finally {
            // Restores the executor, then runs the held tasks here and idles the looper, so the
            // copy ends and later tests find no copy in progress.
            ShadowPausedAsyncTask.overrideExecutor(null);
            for (Runnable r : held) {
                r.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(DatabaseCopyTask.isCopying());
    }
}
