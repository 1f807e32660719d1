/*
 * Tests the translation tooltip on PageActivity and the translation choice in settings, both of
 * which run the DatabaseDwonload service. `translate` long-presses the first verse of page 1 and
 * taps the satellite menu's translate item. With no translation chosen this opens settings; once
 * one is chosen but missing it starts a download; when present it shows a ToolTipView. `choose`
 * opens settings straight into the translation list and clicks an entry. `runDownload` takes the
 * next started service, checks that it is DatabaseDwonload, and runs it until it stops itself.
 * Results are checked as files under `<storage>/KeepingQuran/databases/` and as the title of
 * notification 6000.
 */
package com.dalvevio.keepingquran.translation;

import static com.dalvevio.keepingquran.audio.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;
import com.dalvevio.keepingquran.*;
import com.dalvevio.keepingquran.activity.SettingsActivites;
import com.dalvevio.keepingquran.data.translation.TranslationDatabase;
import com.dalvevio.keepingquran.ext.SatelliteMenu;
import com.dalvevio.keepingquran.service.DatabaseDwonload;
import com.dalvevio.keepingquran.supertooltips.ToolTipView;
import com.dalvevio.keepingquran.util.Translationperrence;
import com.parse.ParseTestSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import java.io.*;
import java.net.ServerSocket;
import java.util.zip.*;

/** J10 (the translation tooltip) and the translation part of J15 (settings). */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
	static final String VERSE = "In the name of Allah, the Beneficent, the Merciful.";
	/**
	 * The tests read and write the chosen translation key `pref_trans_title` through the default
	 * preferences.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
	private final String dir = storage() + "databases/";

	@After
	public void tearDown() {
		ParseTestSupport.reset();
	}

	/**
	 * Depth-first search of the view tree; it returns the first ToolTipView found, or null if
	 * there is none.
	 */
	static ToolTipView tooltip(View v) {
		ToolTipView found = v instanceof ToolTipView ? (ToolTipView) v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found = tooltip(((ViewGroup) v).getChildAt(i));
		return found;
	}

	/** Runs the DatabaseDwonload service started last, to its end. */
	private void runDownload() throws Exception {
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(DatabaseDwonload.class.getName(), started.getComponent().getClassName());
		Service service = Robolectric.buildService(DatabaseDwonload.class, started).create().startCommand(0, 1).get();
		// The service counts as finished only once it has called `stopSelf`; `await` advances the
		// looper until then.
		await(() -> shadowOf(service).isStoppedBySelf(), "the end");
	}

	/** Long-presses page 1's first verse, taps the satellite menu's translate item. */
	private void translate(PageActivity page) {
		ImageView image = ((ViewPager) page.findViewById(R.id.pagerPage)).findViewWithTag("1").findViewById(R.id.PageView);
		// (455, 10) is a point in the page image's own coordinates. Mapping it through the image
		// matrix gives the view coordinates where the touch events must land.
		float[] p = {455, 10};
		image.getImageMatrix().mapPoints(p);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		image.performLongClick();
		// The gesture ends with CANCEL rather than UP, so only the long press is delivered.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, p[0], p[1], 0));
		((SatelliteMenu) page.findViewById(R.id.menu)).getChildAt(2).performClick();
		// Advances the clock 300 ms so the tooltip or the started activity appears.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
	}

	private SettingsActivites settingsScreen;

	private Dialog choose(int item) {
		// The `Translationivoke` extra makes settings open the translation list dialog right away;
		// the clicked item then shows a new dialog, which is returned.
		settingsScreen = Robolectric.buildActivity(SettingsActivites.class, new Intent(app(), SettingsActivites.class).putExtra("Translationivoke", true)).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void translateShowsTheVerseTranslationAfterDownloadingIt() throws Exception {
		requireContentServer();
		installDatabase();
		ActivityController<PageActivity> c = Robolectric.buildActivity(PageActivity.class, new Intent(app(), PageActivity.class)).setup();
		idle();
		translate(c.get());
		// With no translation chosen yet, the first translate only opens settings with
		// `Translationivoke` set.
		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals(SettingsActivites.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("Translationivoke", false));

		prefs.edit().putString("pref_trans_title", "en_pickthall").commit();
		// After the key is written, pause and resume run before translating again. This time a
		// DatabaseDwonload is started.
		translate(c.pause().resume().get());
		runDownload();
		// The downloaded zip is unpacked into `en_pickthall` and the zip itself removed.
		assertTrue(new File(dir + "en_pickthall").exists() && !new File(dir + "en_pickthall.zip").exists());
		assertEquals(app().getString(R.string.Surahdonloadedcomplet), title(6000));

		translate(c.get());
		ToolTipView t = tooltip(c.get().findViewById(R.id.pagerPage));
		assertEquals(VERSE, "" + ((TextView) t.findViewById(R.id.tooltip_contenttv)).getText());
		t.findViewById(R.id.shareTranslate).performClick();
		// The shared text ends with a blank line, the tag line `#English - Pickthall` and the
		// verse.
		assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n#English - Pickthall\n" + VERSE));
		t.findViewById(R.id.prefrence).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals("en_yusufali", prefs.getString("pref_trans_title", null));
		runDownload();
		assertTrue(new File(dir + "en_yusufali").exists());
	}

	@Test
	public void choosingATranslationInSettingsDownloadsItWithProgressAndRetry() throws Exception {
		requireContentServer();
		ProgressDialog progress = (ProgressDialog) choose(0);
		runDownload();
		idle();
		assertEquals(100, progress.getProgress()); // 10000: done
		assertEquals(View.GONE, progress.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertTrue(new File(dir + "en_pickthall").exists());

		// The socket is closed when this block ends, so nothing listens on that port and proxied
		// connections are refused. The `finally` block restores 18080.
		try (ServerSocket closed = new ServerSocket(0)) { // the host unreachable
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		try {
			progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // hide
			PreferenceFragment screen = (PreferenceFragment) settingsScreen.getFragmentManager().findFragmentById(android.R.id.content);
			((Translationperrence) screen.findPreference("pref_trans_title")).open(); // the same screen again
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // shown
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
			idle();
			runDownload();
			idle();
		} finally {
			System.setProperty("http.proxyPort", "18080");
		}
		// The second download fails, so notification 6000 shows the not-downloaded title.
		assertEquals(app().getString(R.string.notdownload), title(6000));
		Button retry = progress.getButton(DialogInterface.BUTTON_NEGATIVE); // -1: failed
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(app().getString(R.string.try_again), "" + retry.getText());
		retry.performClick();
		runDownload();
		assertTrue(new File(dir + "en_yusufali").exists());
		// A translation already on disk starts no service.
		choose(1); // already there
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void failedLookupGivesEJectOnlyWhenTheStorageChanged() throws Exception {
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
		// Both the current storage folder and a second folder under the files dir get a database
		// that holds only verse 1:1.
		String old = app().getFilesDir() + "/old/"; // the storage it was opened from
		for (String d : new String[]{dir, old}) {
			new File(d).mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(d + "en_pickthall", null);
			db.execSQL("CREATE TABLE verses_content(c0sura, c1ayah, c2text)");
			db.execSQL("INSERT INTO verses_content VALUES(1, 1, ?)", new Object[]{VERSE});
		}
		TranslationDatabase here = new TranslationDatabase(app(), "en_pickthall", dir);
		assertEquals(VERSE, here.getTranslation(1, 1));
		// Opened from the current storage path, a missing verse yields an empty string.
		assertEquals("", here.getTranslation(1, 2));
		// Opened from another folder, the same missing lookup yields "EJect".
		assertEquals("EJect", new TranslationDatabase(app(), "en_pickthall", old).getTranslation(1, 2));
	}

	@Test
	public void zipEntryOutsideTheFolderIsRefused() throws Exception {
		new File(dir).mkdirs();
		// Writes a zip whose only entry names a path one level above the databases folder.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "en_pickthall.zip"))) {
			zip.putNextEntry(new ZipEntry("../escaped"));
			zip.write(1);
		}
		prefs.edit().putString("pref_trans_title", "en_pickthall").commit();
		// The service is started directly, so `runDownload` picks it up from the started-service
		// queue.
		app().startService(new Intent(app(), DatabaseDwonload.class));
		runDownload();
		// Nothing may be written outside the folder, and the download ends with the not-downloaded
		// notification.
		assertFalse(new File(dir + "../escaped").exists());
		assertEquals(app().getString(R.string.notdownload), title(6000));
	}
}
