/*
 * Tests the audio download tab in MainActivity together with the AudioSurahDownload service.
 * `open` installs the database, grants storage permission, moves the pager to page 2 and clicks
 * the given rows of the surah list. `start` presses the download button, checks that its text
 * changed to the stop label, and runs the service that was started. The tests then wait on the
 * static `AudioSurahDownload.isRunning` flag and check the files on disk, the title of
 * notification 1 and the button text. `tearDown` destroys the service and resets Parse's statics
 * so the next test's Application can initialize Parse again.
 */
package com.dalvevio.keepingquran.audio;

import static com.dalvevio.keepingquran.audio.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.support.v4.view.ViewPager;
import android.widget.*;
import com.dalvevio.keepingquran.*;
import com.dalvevio.keepingquran.service.AudioSurahDownload;
import com.parse.ParseTestSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** J11: the Audio download tab and AudioSurahDownload. */
@RunWith(RobolectricTestRunner.class)
public class SurahDownloadTest {
	private ListView list;
	private Button button;
	private ServiceController<AudioSurahDownload> sc;

	@After
	public void tearDown() {
		if (sc != null) sc.destroy();
		ParseTestSupport.reset();
	}

	private void open(int... rows) throws Exception {
		installDatabase();
		shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		list = main.findViewById(R.id.gridViewAudioDownload);
		button = main.findViewById(R.id.buttonDownloadAudio);
		// Each row number is passed as both the position and the id of the click.
		for (int row : rows) list.performItemClick(null, row, row);
	}

	/** Presses the button and runs the service it starts. */
	private void start() {
		button.performClick();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(app().getString(R.string.buttonDownloadAudioStop), "" + button.getText());
		// `startCommand(0, 1)` delivers the captured intent with no flags and start id 1, which
		// runs the download the button requested.
		sc = Robolectric.buildService(AudioSurahDownload.class, started).create().startCommand(0, 1);
	}

	@Test
	public void chosenSurahsAreDownloadedForTheChosenReader() throws Exception {
		// Files are really fetched here, so the test needs the content server to be reachable.
		requireContentServer();
		open(1, 114);
		((Spinner) list.getRootView().findViewById(R.id.spinnerAudioDownload)).setSelection(1);
		idle();
		start();
		await(() -> !AudioSurahDownload.isRunning, "the end");
		// Surah 1 must have ayahs 1 through 7 and surah 114 must have ayah 6. Surah 2 must be
		// absent, which shows that only the clicked surahs were downloaded.
		for (int a = 1; a <= 7; a++) assertTrue(ayah(1, 1, a).exists());
		assertTrue(ayah(1, 114, 6).exists() && !ayah(1, 2, 1).exists());
		assertEquals(app().getString(R.string.Surahdonloadedcomplet), title(1));
		assertEquals(app().getString(R.string.buttonDownloadAudio), "" + button.getText());
	}

	@Test
	public void fiveFailedFilesEndTheDownloadWithTheFailure() throws Exception {
		open(1);
		// Every request gets an immediate 404, so each file fails and the service should give up
		// on its own.
		try (Proxy proxy = new Proxy(404, false)) {
			start();
			await(() -> !AudioSurahDownload.isRunning, "giving up");
			// At least five requests were made, including the expected URL for reader alafasy,
			// surah 1, ayah 1.
			assertTrue(proxy.urls.size() >= 5 && proxy.urls.contains("http://downloads.example/audio/alafasy/001001.mp3"));
		}
		assertEquals(app().getString(R.string.audiodownloadingfailTitel), title(1));
	}

	@Test
	public void pressingAgainStopsTheDownload() throws Exception {
		open(0);
		// A held 200 keeps the first request open, so the service is still running when the button
		// is pressed again.
		try (Proxy proxy = new Proxy(200, true)) {
			start();
			await(() -> !proxy.urls.isEmpty(), "a request");
			// With a download running, a second press stops it instead of starting another; the
			// checks below expect the stop notification and the normal button label again.
			button.performClick();
			idle();
			assertFalse(AudioSurahDownload.isRunning);
			assertEquals(app().getString(R.string.stopDownload), title(1));
			assertEquals(app().getString(R.string.buttonDownloadAudio), "" + button.getText());
		}
	}

}
