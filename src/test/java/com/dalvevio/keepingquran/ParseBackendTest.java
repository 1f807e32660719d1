/*
 * Runs the translation-suggestion screen and the error reporter against a running parse-server,
 * then checks what arrived there through its REST API. Before each test, serverUp grants network
 * permissions, initialises Parse through useParse and fails at once if the health endpoint does
 * not answer. useParse resets Parse first, so a test can switch client keys partway through. await
 * alternates idling the main looper with real sleeps, so results from background threads get
 * delivered. awaitRow builds on await to poll a class with a where query until a row exists, and
 * send clicks the send button and returns the resulting toast.
 */
package com.dalvevio.keepingquran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.widget.*;

import com.dalvevio.keepingquran.activity.TranslationSugestion;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.parse.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.*;
import java.time.*;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** J18 (translation suggestions) and J20 (error reports) against the local parse-server. */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {
    /**
     * Base URL shared by the health check, awaitRow and the describeConnection test.
     */
    static final String PARSE = "http://127.0.0.1:1337/parse";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serverUp() {
        // granted at install on a device, before the app starts Parse
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        useParse(app.getString(R.string.parse_client_key));
        try {
            // Any connection failure fails the test here, before slower UI steps would time out.
            new URL(PARSE + "/health").openStream().close();
        } catch (Exception e) {
            fail("parse-server is not running at " + PARSE + " (bash scripts/start-servers.sh): " + e);
        }
    }

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    void useParse(String clientKey) {
        // Resetting first lets a test initialise Parse again with a different client key, as the
        // retry test does with "wrong-key".
        ParseTestSupport.reset();
        Parse.initialize(new Parse.Configuration.Builder(app).applicationId(app.getString(R.string.parse_app_id))
                .clientKey(clientKey).server(app.getString(R.string.parse_server_url)).build());
    }

    /** Idles the main looper until done, for up to 30 s. */
    static void await(String what, Callable<Boolean> done) throws Exception {
        // Unlike Reader.await, this version fails the test on timeout instead of returning false.
        // Each round gives 20 ms of looper time and 20 ms of real time.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Starts the app from the launcher and clicks the main screen's drawer entry. */
    static Intent openFromDrawer(int position) throws Exception {
        // Goes through the launcher activity first, using the StartTest helpers, which yields the
        // intent used to build MainActivity. The row view is passed along with the position.
        Intent main = StartTest.awaitStarted(Robolectric.buildActivity(MainBaseActivity.class, StartTest.launch()).setup().get());
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Polls GET /classes/<className> (master key) until a row matches. */
    static JSONObject awaitRow(String className, JSONObject where) throws Exception {
        // A one-element array lets the lambda keep the latest results for use after await returns.
        JSONArray[] found = new JSONArray[1];
        await(className + " " + where + " on the server", () -> {
            // The where filter is JSON, URL-encoded into the query string. The master-key header
            // lets the read see rows whatever the class permissions are.
            URLConnection c = new URL(PARSE + "/classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8")).openConnection();
            c.setRequestProperty("X-Parse-Application-Id", "keepingquran");
            c.setRequestProperty("X-Parse-Master-Key", "keepingquran-master-key");
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
                // The \A delimiter reads the whole body as one token. The results are stored even
                // when empty, and polling ends once at least one row is present.
                return (found[0] = new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("results")).length() > 0;
            }
        });
        // Only the first matching row is returned.
        return found[0].getJSONObject(0);
    }

    static String send(Activity activity) {
        activity.findViewById(R.id.buttontranslate).performClick();
        // Idling once lets the toast posted by the click show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static Spinner loadedWords(Activity activity) throws Exception {
        Spinner words = activity.findViewById(R.id.words);
        // Waits until the spinner has an adapter, then idles 50 ms more so work posted after
        // loading, such as the first selection, can run.
        await("the words", () -> words.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return words;
    }

    @Test
    public void suggestionFromTheDrawerReachesTheServer() throws Exception {
        // Drawer entry 5 leads to TranslationSugestion.
        Intent started = openFromDrawer(5);
        assertEquals(TranslationSugestion.class.getName(), started.getComponent().getClassName());
        TranslationSugestion activity = Robolectric.buildActivity(TranslationSugestion.class, started).setup().get();
        Spinner words = loadedWords(activity);
        // The four words seeded on the server, in the order the adapter must list them.
        String[] seeded = {"رحمة", "صبر", "علم", "نور"};
        assertEquals(seeded.length, words.getAdapter().getCount());
        for (int i = 0; i < seeded.length; i++) {
            assertEquals(seeded[i], ((TextView) words.getAdapter().getView(i, null, words)).getText().toString());
        }
        // The first word is shown in textTrans without any user selection.
        assertEquals(seeded[0], ((TextView) activity.findViewById(R.id.textTrans)).getText().toString());

        Spinner lang = activity.findViewById(R.id.langtranslate);
        // Spinner position 3 shows languages[2], so the spinner has one entry ahead of the array.
        // The saved row stores 3, the spinner position, not the array index.
        lang.setSelection(3, false);
        assertEquals(activity.getResources().getStringArray(R.array.languages)[2], lang.getSelectedItem());
        EditText text = activity.findViewById(R.id.editTexttranslate);
        // nanoTime makes the text unique, so awaitRow finds this run's row and not one left by an
        // earlier run.
        String suggestion = "mercy " + System.nanoTime();
        text.setText(suggestion);
        assertEquals(activity.getString(R.string.thanks_translate), send(activity));
        // The field is cleared after a successful send.
        assertEquals("", text.getText().toString());

        JSONObject saved = awaitRow("translation", new JSONObject().put("translation", suggestion));
        assertEquals(3, saved.getInt("lang"));
        String wordId = ((ParseObject) words.getAdapter().getItem(0)).getObjectId();
        // word_id is a pointer whose objectId must equal that of the first adapter item, the word
        // selected by default.
        assertEquals(wordId, saved.getJSONObject("word_id").getString("objectId"));
    }

    @Test
    public void failedLoadRetriesAndCancelClosesTheScreen() throws Exception {
        // A wrong client key makes the word load fail. The test waits until the failure dialog's
        // retry button is enabled.
        useParse("wrong-key");
        TranslationSugestion activity = Robolectric.buildActivity(TranslationSugestion.class).setup().get();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        Button retry = failed.getButton(AlertDialog.BUTTON_POSITIVE);
        await("the failure", retry::isEnabled);
        // Sending with no words loaded gives the choise_words toast.
        assertEquals(activity.getString(R.string.choise_words), send(activity));

        useParse(app.getString(R.string.parse_client_key));
        // Retrying with the right key loads the four words and closes the failure dialog.
        retry.performClick();
        assertEquals(4, loadedWords(activity).getAdapter().getCount());
        assertFalse(failed.isShowing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        TranslationSugestion other = Robolectric.buildActivity(TranslationSugestion.class).setup().get();
        // The negative button of the dialog shown by a freshly built screen finishes that screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void sendButtonChecksLanguageLengthAndNetwork() throws Exception {
        TranslationSugestion activity = Robolectric.buildActivity(TranslationSugestion.class).setup().get();
        // A word is chosen but the language spinner is left untouched, so the language message
        // comes back.
        loadedWords(activity).setSelection(2, false);
        EditText text = activity.findViewById(R.id.editTexttranslate);
        text.setText("abcd");
        assertEquals(activity.getString(R.string.choseLang), send(activity));

        ((Spinner) activity.findViewById(R.id.langtranslate)).setSelection(1, false);
        // "abc" is refused while "abcd" passes in the next step, so texts shorter than 4
        // characters are refused.
        text.setText("abc");
        assertEquals(activity.getString(R.string.write_words), send(activity));

        text.setText("abcd");
        // With a valid language and text, a missing network is reported and the text is kept for
        // another try.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.net_is_not_availble), send(activity));
        assertEquals("abcd", text.getText().toString());
    }

    @Test
    public void databaseFailureIsReportedToTheServer() throws Exception {
        // One second before the call, so only reports created by this test match the createdAt
        // filter.
        String since = Instant.now().minusSeconds(1).toString();
        // create(null) gives an empty in-memory database, so getSurahsCursor finds no tables,
        // returns null and sends a report.
        SQLiteDatabase empty = SQLiteDatabase.create(null);
        assertNull(DatabaseUtils.getSurahsCursor(empty));
        empty.close();
        JSONObject report = awaitRow("DataBaseError", new JSONObject().put("Erorr_place", "DatabaseUtils.SurahList")
                .put("createdAt", new JSONObject().put("$gte", new JSONObject().put("__type", "Date").put("iso", since))));
        assertEquals("1.0", report.getString("App_verstion"));
        assertTrue(report.getString("erorr_megess").contains("DatabaseUtils.getSurahsCursor"));
        assertEquals(Build.MODEL, report.getString("MODEL"));
    }

    @Test
    public void describeConnectionListsStatusUrlAndHeaders() throws Exception {
        // The text starts with the status line and the URL, then lists headers as "Name: value"
        // lines. The status entry, which has a null header key in HttpURLConnection, must not
        // print the word null. A null connection gives empty text.
        String text = ErrorReporter.describeConnection((HttpURLConnection) new URL(PARSE + "/health").openConnection()).toString();
        assertTrue(text, text.startsWith("200 OK\n" + PARSE + "/health\n"));
        assertTrue(text, text.contains("\nContent-Type: application/json"));
        assertFalse(text, text.contains("null"));
        assertEquals(0, ErrorReporter.describeConnection(null).length());
    }
}
