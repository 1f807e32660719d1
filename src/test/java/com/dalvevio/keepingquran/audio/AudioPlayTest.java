/*
 * Drives PageActivity's toolbar audio actions against the AudioDownload service. open installs the
 * database and makes Robolectric's player report every source as a 10 s clip while recording it in
 * played. It then creates the service, registers its binder for bindService and opens the page
 * activity; service() checks the start request and delivers startCommand by hand. Tests compare
 * played with ayat lists of reader 0's verse files and wait on service state with await, some
 * using a Proxy to control downloads.
 */
package com.dalvevio.keepingquran.audio;

import static com.dalvevio.keepingquran.audio.Support.*;
import static com.dalvevio.keepingquran.service.AudioDownload.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.*;
import com.dalvevio.keepingquran.*;
import com.dalvevio.keepingquran.adapter.QuranPagerAdapter;
import com.dalvevio.keepingquran.service.*;
import com.parse.ParseTestSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

/** J9: verses played by the AudioDownload service (Robolectric's player, 10 s a verse). */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {
	private final List<DataSource> played = new ArrayList<>();
	private ServiceController<AudioDownload> sc;
	private PageActivity page;
	private Toolbar bar;

	@After
	public void tearDown() {
		// Only destroyed while still running, since the failure test destroys it itself.
		if (AudioDownload.isRunning) sc.destroy();
		ParseTestSupport.reset();
	}

	private List<DataSource> ayat(int sura, int... ayat) {
		// Maps verse numbers of a sura to the DataSource built from reader 0's file path, for
		// comparison with played.
		return Arrays.stream(ayat).mapToObj(a -> DataSource.toDataSource(ayah(0, sura, a).getPath())).collect(Collectors.toList());
	}

	private void have(int sura, int... ayat) throws IOException {
		for (int a : ayat) {
			ayah(0, sura, a).getParentFile().mkdirs();
			// Zero-length placeholders count as present files. The last-page test checks that one
			// stays empty, so existing files are not downloaded again.
			ayah(0, sura, a).createNewFile();
		}
	}

	private void open(int number) throws Exception {
		installDatabase();
		// Each prepared source is recorded and given a 10000 ms duration with no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(10000, 0); });
		// created before it connects, as the system does
		sc = Robolectric.buildService(AudioDownload.class).create();
		// Any bindService for AudioDownload now receives this service's binder, as the real
		// connection would.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioDownload.class), sc.get().onBind(null));
		// The postion extra picks the page, and the pager counts down from it: page 1 is item 603
		// and page 2 is item 602.
		page = Robolectric.buildActivity(PageActivity.class, new Intent(app(), PageActivity.class).putExtra("postion", number)).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // past onStart's reconnect
		bar = page.findViewById(R.id.my_awesome_toolbar);
	}

	/** The service the activity started and bound. */
	private AudioDownload service() {
		// The activity's startService is only recorded, so the intent is checked and startCommand
		// is delivered here.
		assertEquals(AudioDownload.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		sc.startCommand(0, 1);
		idle();
		return sc.get();
	}

	private AudioDownload play() { bar.getMenu().performIdentifierAction(R.id.action_play, 0); return service(); }

	private void tap(int item) { assertTrue(bar.getMenu().performIdentifierAction(item, 0)); idle(); }

	private boolean shown(int item) { return bar.getMenu().findItem(item).isVisible(); }

	@Test
	public void playDownloadsThePageFirstAndFollowsItOntoTheNextPage() throws Exception {
		requireContentServer();
		open(1);
		AudioDownload audio = play();
		await(() -> audio.getState() == Playing, "playing");
		// The seven verses of sura 1 on page 1 are downloaded before playing starts.
		for (int a = 1; a <= 7; a++) assertTrue(ayah(0, 1, a).exists());
		assertTrue(shown(R.id.action_pause) && shown(R.id.action_stop) && !shown(R.id.action_play));
		ViewPager pager = page.findViewById(R.id.pagerPage);
		assertTrue(((QuranPagerAdapter) pager.getAdapter()).hasSelection());
		tap(R.id.action_pause);
		assertFalse(audio.isPlayerPlaying());
		tap(R.id.action_pause);
		assertTrue(audio.isPlayerPlaying());
		tap(R.id.action_next);
		tap(R.id.action_previous);
		// Next and previous each prepare a new source, so the record reads verse 1, 2, then 1
		// again.
		assertEquals(ayat(1, 1, 2, 1), played);
		// After the page's last verse, playback moves on to page 2 and the pager follows.
		await(() -> pager.getCurrentItem() == 602 && audio.getState() == Playing, "page 2");
		tap(R.id.action_stop);
		assertEquals(Normale, audio.getState());
		assertTrue(shadowOf(audio).isStoppedBySelf() && shown(R.id.action_play));
	}

	@Test
	public void repeatDialogRepeatsEachVerseThenTheRange() throws Exception {
		// All seven files exist, so the repeat runs without downloading.
		have(1, 1, 2, 3, 4, 5, 6, 7);
		open(1);
		page.findViewById(R.id.action_save).performClick();
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicayah)).setValue(2);
		((NumberPicker) dialog.findViewById(R.id.numberPickersurah)).setValue(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AudioDownload audio = service();
		assertEquals(Saving, audio.getState());
		await(() -> audio.getState() == Normale, "the end");
		// With both pickers at 2, each verse plays twice and then the range 1 to 7 plays once
		// more: 14 plus 7 makes 21 sources.
		assertEquals(ayat(1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 1, 2, 3, 4, 5, 6, 7), played);
	}

	@Test
	public void lastPageWrapsToTheFirstAndOnlyMissingFilesAreDownloaded() throws Exception {
		requireContentServer();
		have(114, 1);
		open(604);
		AudioDownload audio = play();
		ViewPager pager = page.findViewById(R.id.pagerPage);
		// Playing the last page wraps to page 1, item 603.
		await(() -> pager.getCurrentItem() == 603 && audio.getState() == Playing, "page 1");
		// The existing empty file for 114:1 is left as it was, while 112:1 is downloaded with
		// content.
		assertEquals(0, ayah(0, 114, 1).length());
		assertTrue(ayah(0, 112, 1).length() > 0 && ayah(0, 1, 1).exists());
	}

	@Test
	public void failedAyahIsTriedThreeTimesThenShowsTheFailure() throws Exception {
		open(1);
		((Spinner) bar.getMenu().findItem(R.id.Reader).getActionView()).setSelection(1);
		idle();
		// Spinner position 1 is stored as userChoiceSpinner, and ayah's first argument follows it
		// below.
		assertEquals(1, app().getSharedPreferences("KeepinQuranShared", 0).getInt("userChoiceSpinner", -1));
		try (Proxy proxy = new Proxy(404, false)) {
			AudioDownload audio = play();
			await(() -> audio.getState() == FaileDwonLad, "the failure");
			// The verse request is made three times before the state turns to FaileDwonLad.
			assertEquals(Collections.nCopies(3, "http://downloads.example/audio/abdulbasit/001001.mp3"), proxy.urls);
		}
		assertTrue(ayah(1, 1, 1).getParentFile().isDirectory() && !ayah(1, 1, 1).exists());
		assertEquals(app().getString(R.string.audiodownloadingfailTitel), title(112211));
		assertTrue(shown(R.id.action_cancel) && shown(R.id.action_progress));
		// stopped by itself and unbound: the system destroys it
		assertTrue(shadowOf(sc.get()).isStoppedBySelf() && !shadowOf(app()).getUnboundServiceConnections().isEmpty());
		sc.destroy();
		tap(R.id.action_cancel);
		assertTrue(shown(R.id.action_play));
	}

	private static void focus(int change) {
		// Calls the listener of the last focus request directly, as the system would on a focus
		// change.
		shadowOf(app().getSystemService(android.media.AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
	}

	@Test
	public void focusLostDuringADownloadResumesWhenRegainedAndLaterPagesPlayOn() throws Exception {
		requireContentServer();
		have(112, 1, 2, 3, 4);
		have(113, 1, 2, 3, 4, 5);
		// Page 604's verses are present, so the first download is page 1's after the wrap.
		have(114, 1, 2, 3, 4, 5, 6);
		open(604);
		AudioDownload audio;
		try (Proxy proxy = new Proxy(200, true)) {
			audio = play();
			await(() -> audio.getState() == DownLoading, "page 1's download");
			focus(android.media.AudioManager.AUDIOFOCUS_LOSS);
		}
		await(() -> !audio.downloading, "the download");
		// With focus lost, the state stays DownLoading after the download ends instead of turning
		// to playing.
		assertEquals(DownLoading, audio.getState());
		focus(android.media.AudioManager.AUDIOFOCUS_GAIN);
		ViewPager pager = page.findViewById(R.id.pagerPage);
		// Regaining focus resumes playback, and later pages are downloaded and played as before.
		await(() -> pager.getCurrentItem() == 602 && audio.getState() == Playing, "page 2 after its download");
	}

}
