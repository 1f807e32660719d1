/*
 * Drives the main screen's navigation drawer under Robolectric. Each test builds MainActivity over
 * an installed database through main(), clicks list entries by position through tap(), and checks
 * the recorded Intent's target class and task flags. settle() pumps the main looper so the
 * drawer's open and close motion finishes before its state is read. The session test opens
 * PageActivity first, which writes the AppSession preferences, then checks that entry 8 closes the
 * drawer, starts nothing and empties that record. ParseTestSupport.reset() after each test keeps
 * Parse state from leaking into the next one.
 */
package com.dalvevio.keepingquran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevio.keepingquran.activity.*;
import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/** J16, J17, J19: the drawer's entries and the session. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Both bits together: an entry counts as clearing the task only when the masked flags equal
     * this whole value, so having just one of the bits fails.
     */
    private static final int NEW_CLEAR = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    private static MainActivity main() throws Exception {
        SearchTest.installDatabase();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void settle(DrawerLayout drawer) {
        // 60 steps of 16 ms give about 0.96 s of looper time. computeScroll is called after each
        // step so the drawer's slide advances the way frames would advance it.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static Intent tap(BaseActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity has already removed the first intent, so any second one still
        // queued means one click started two screens. A click that starts nothing returns null,
        // and that null is passed through.
        assertNull("started twice", shadowOf(activity).peekNextStartedActivity());
        return started;
    }

    @Test
    public void aboutShowsItsLinksAndSupportOpensItsScreen() throws Exception {
        MainActivity main = main();
        // The intent tapped from entry 3 is fed to a real AboutUS, so its title and views can be
        // inspected.
        AboutUS screen = Robolectric.buildActivity(AboutUS.class, tap(main, 3)).setup().get();
        assertEquals("About", screen.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.osama, R.id.mohamed}) {
            TextView link = screen.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            // Each credit line must carry exactly one URL span, and LinkMovementMethod makes that
            // span clickable.
            assertEquals(1, link.getUrls().length);
        }
        Intent support = tap(main, 9);
        assertEquals(SupportUS.class.getName(), support.getComponent().getClassName());
        assertEquals(NEW_CLEAR, support.getFlags() & NEW_CLEAR);
        Robolectric.buildActivity(SupportUS.class, support).setup();
    }

    @Test
    public void shareStoreAndFacebookEntriesStartTheirIntents() throws Exception {
        MainActivity main = main();
        Intent share = tap(main, 4);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.shareApp), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent store = tap(main, 6);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        Intent facebook = tap(main, 7);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("www.facebook.com", facebook.getData().getHost());
    }

    @Test
    public void entriesOpenTheirScreensAndOnlyTheFirstFiveClearTheTask() throws Exception {
        MainActivity main = main();
        // null marks entries 4, 6 and 7 (share, store, Facebook), whose intents name no app
        // screen, so only their flags are checked.
        Class<?>[] screens = {MainActivity.class, RosesDaily.class, QuranKeeping.class, AboutUS.class, null, TranslationSugestion.class, null, null};
        for (int position = 0; position < screens.length; position++) {
            Intent started = tap(main, position);
            if (screens[position] != null) {
                assertEquals(screens[position].getName(), started.getComponent().getClassName());
            }
            // Entries 0 to 4 must carry both NEW_TASK and CLEAR_TASK, and from 5 on neither bit.
            // For example, entry 5 (TranslationSugestion) masks to 0.
            assertEquals("entry " + position, position < 5 ? NEW_CLEAR : 0, started.getFlags() & NEW_CLEAR);
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        settle(drawer);
        drawer.closeDrawers();
        settle(drawer);
        // After the loop and a full open-close cycle, the title must read "Facebook page", which
        // matches entry 7, the last entry tapped.
        assertEquals("Facebook page", main.getSupportActionBar().getTitle());
    }

    @Test
    public void readerStartsTheSessionAndEntryEightEndsAndClearsIt() throws Exception {
        SearchTest.installDatabase();
        // Opening the reader at page 2 is what writes the AppSession record checked below.
        Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("postion", 2)).setup();
        SharedPreferences record = RuntimeEnvironment.getApplication().getSharedPreferences("AppSession", Context.MODE_PRIVATE);
        // The seven values sit in one list so a mismatch prints all of them. Defaults are chosen
        // opposite to the expected values where possible (verbose defaults to true, expected
        // false). A size of 7 proves no key besides these six and begun was written.
        assertEquals(Arrays.asList(true, 2, 3, 1, false, PageActivity.class.getName(), 7), Arrays.asList(record.getBoolean("enabled", false),
                record.getInt("maxRetries", 0), record.getInt("delay", 0), record.getInt("level", 0), record.getBoolean("verbose", true),
                record.getString("screen", null), record.getAll().size()));
        // begun must hold a positive long, so the default 0 fails the check.
        assertTrue(record.getLong("begun", 0) > 0);

        MainActivity main = main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Entry 8 starts no activity, so tap returns null.
        assertNull(tap(main, 8));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The whole session record is removed, not only switched off.
        assertTrue(record.getAll().isEmpty());
    }
}
