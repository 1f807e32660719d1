package com.dalvevio.keepingquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevio.keepingquran.activity.TranslationSugestion;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** J18 (translation suggestions) and J20 (error reports) against the local parse-server. */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {
    static final String PARSE = "http://127.0.0.1:1337/parse";

    @Before
    public void serverUp() {
        // normal permissions are granted at install on a device, before the app starts Parse
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        useParse("keepingquran-client-key");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(PARSE + "/health").openConnection();
            c.setConnectTimeout(2000);
            assertEquals(200, c.getResponseCode());
        } catch (Exception e) {
            fail("parse-server is not running at " + PARSE + " (bash scripts/start-servers.sh): " + e);
        }
    }

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    /** Idles the main looper until the condition holds, or fails after the deadline. */
    static void await(String what, long millis, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Starts the app from the launcher and clicks the main screen's drawer entry. */
    static Intent openFromDrawer(int position) throws Exception {
        Intent main = StartTest.awaitStarted(Robolectric.buildActivity(MainBaseActivity.class, StartTest.launch()).setup().get());
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The rows of a class on the server (read with the master key). */
    static JSONArray rows(String className, String where) throws Exception {
        URL url = new URL(PARSE + "/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "keepingquran");
        c.setRequestProperty("X-Parse-Master-Key", "keepingquran-master-key");
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("results");
        }
    }

    static JSONObject awaitRow(String className, String where) throws Exception {
        JSONArray[] found = new JSONArray[1];
        await(className + " " + where + " on the server", 30000, () -> (found[0] = rows(className, where)).length() > 0);
        return found[0].getJSONObject(0);
    }

    static void useParse(String clientKey) {
        ParseTestSupport.reset();
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId("keepingquran").clientKey(clientKey).server(PARSE + "/").build());
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void suggestionFromTheDrawerReachesTheServer() throws Exception {
        Intent started = openFromDrawer(5);
        assertEquals(TranslationSugestion.class.getName(), started.getComponent().getClassName());
        TranslationSugestion activity = Robolectric.buildActivity(TranslationSugestion.class, started).setup().get();
        Spinner words = activity.findViewById(R.id.words);
        await("the words", 20000, () -> words.getAdapter() != null);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String[] expected = {"رحمة", "صبر", "علم", "نور"};
        assertEquals(expected.length, words.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            TextView row = (TextView) words.getAdapter().getView(i, null, words);
            assertEquals(expected[i], row.getText().toString());
        }

        words.setSelection(0, false);
        Spinner lang = activity.findViewById(R.id.langtranslate);
        lang.setSelection(3, false);
        assertEquals(activity.getResources().getStringArray(R.array.languages)[2], lang.getSelectedItem());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected[0], ((TextView) activity.findViewById(R.id.textTrans)).getText().toString());
        EditText text = activity.findViewById(R.id.editTexttranslate);
        String suggestion = "mercy " + System.nanoTime();
        text.setText(suggestion);
        activity.findViewById(R.id.buttontranslate).performClick();
        assertEquals(activity.getString(R.string.thanks_translate), toast());
        assertEquals("", text.getText().toString());

        JSONObject saved = awaitRow("translation", new JSONObject().put("translation", suggestion).toString());
        assertEquals(3, saved.getInt("lang"));
        String wordId = ((ParseObject) words.getAdapter().getItem(0)).getObjectId();
        assertEquals(wordId, saved.getJSONObject("word_id").getString("objectId"));
        assertEquals(expected[0], rows("translate", new JSONObject().put("objectId", wordId).toString()).getJSONObject(0).getString("word"));
    }

    @Test
    public void failedLoadRetriesAndCancelClosesTheScreen() throws Exception {
        useParse("wrong-key");
        TranslationSugestion activity = Robolectric.buildActivity(TranslationSugestion.class).setup().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        await("the failure", 20000, () -> first.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        activity.findViewById(R.id.buttontranslate).performClick();
        assertEquals(activity.getString(R.string.choise_words), toast());

        useParse("keepingquran-client-key");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner words = activity.findViewById(R.id.words);
        await("the words after retry", 20000, () -> words.getAdapter() != null);
        assertEquals(4, words.getAdapter().getCount());
        assertFalse(first.isShowing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        TranslationSugestion other = Robolectric.buildActivity(TranslationSugestion.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void sendButtonChecksLanguageLengthAndNetwork() throws Exception {
        TranslationSugestion activity = Robolectric.buildActivity(TranslationSugestion.class).setup().get();
        Spinner words = activity.findViewById(R.id.words);
        await("the words", 20000, () -> words.getAdapter() != null);
        words.setSelection(2, false);
        EditText text = activity.findViewById(R.id.editTexttranslate);
        text.setText("abcd");
        activity.findViewById(R.id.buttontranslate).performClick();
        assertEquals(activity.getString(R.string.choseLang), toast());

        ((Spinner) activity.findViewById(R.id.langtranslate)).setSelection(1, false);
        text.setText("abc");
        activity.findViewById(R.id.buttontranslate).performClick();
        assertEquals(activity.getString(R.string.write_words), toast());

        text.setText("abcd");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.buttontranslate).performClick();
        assertEquals(activity.getString(R.string.net_is_not_availble), toast());
        assertEquals("abcd", text.getText().toString());
    }

    @Test
    public void databaseFailureIsReportedToTheServer() throws Exception {
        long since = System.currentTimeMillis() - 1000;
        SQLiteDatabase empty = SQLiteDatabase.create(null);
        assertNull(DatabaseUtils.getSurahsCursor(empty));
        empty.close();
        String where = new JSONObject().put("Erorr_place", "DatabaseUtils.SurahList")
                .put("createdAt", new JSONObject().put("$gte", new JSONObject().put("__type", "Date")
                        .put("iso", java.time.Instant.ofEpochMilli(since).toString()))).toString();
        JSONObject report = awaitRow("DataBaseError", where);
        assertEquals("1.0", report.getString("App_verstion"));
        assertTrue(report.getString("erorr_megess"), report.getString("erorr_megess").contains("DatabaseUtils.getSurahsCursor"));
        assertEquals(android.os.Build.MODEL, report.getString("MODEL"));
        assertEquals(android.os.Build.VERSION.RELEASE, report.getString("android_verstion"));
    }

    @Test
    public void describeConnectionListsStatusUrlAndHeaders() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PARSE + "/health").openConnection();
        String[] lines = ErrorReporter.describeConnection(c).toString().split("\n");
        assertEquals("200 OK", lines[0]);
        assertEquals(PARSE + "/health", lines[1]);
        boolean type = false;
        for (int i = 2; i < lines.length; i++) {
            assertFalse(lines[i], lines[i].startsWith("null"));
            type |= lines[i].startsWith("Content-Type: application/json");
        }
        assertTrue(type);
        assertEquals(0, ErrorReporter.describeConnection(null).length());
    }
}
