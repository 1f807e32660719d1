package com.dalvevio.keepingquran.audio;

import static com.dalvevio.keepingquran.service.AudioDownload.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.*;

import com.dalvevio.keepingquran.*;
import com.dalvevio.keepingquran.adapter.QuranPagerAdapter;
import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.dalvevio.keepingquran.service.AudioDownload;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.parse.ParseTestSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** J9: playing the reader's verses through the AudioDownload service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();
    private ServiceController<AudioDownload> sc;
    private PageActivity page;
    private Toolbar toolbar;

    @After
    public void tearDown() {
        if (AudioDownload.isRunning) sc.destroy();
        ParseTestSupport.reset();
    }

    public static void installDatabase() throws Exception {
        DatabaseInstaller installer = new DatabaseInstaller(RuntimeEnvironment.getApplication());
        final boolean[] done = {installer.getState() == DatabaseInstaller.InstallState.READY};
        if (!done[0]) installer.setListener((ok, e) -> done[0] = true);
        await(() -> done[0], "database installed");
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(5);
        }
    }

    static File ayah(int reader, int sura, int aya) {
        return new File(StorageUtil.getStoragePath(1, RuntimeEnvironment.getApplication()) + "/KeepingQuran/audio/" + reader + "/" + sura + "/" + aya + ".mp3");
    }

    private List<DataSource> sources(int sura, int... ayat) {
        List<DataSource> list = new ArrayList<>();
        for (int a : ayat) list.add(DataSource.toDataSource(ayah(0, sura, a).getPath()));
        return list;
    }

    private void open(int pageNumber) throws Exception {
        installDatabase();
        app.getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE).edit().putBoolean("fristrun", false).commit();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(10000, 0); });
        sc = Robolectric.buildService(AudioDownload.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioDownload.class), sc.get().onBind(null));
        page = Robolectric.buildActivity(PageActivity.class, new Intent(app, PageActivity.class).putExtra("postion", pageNumber)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        toolbar = page.findViewById(R.id.my_awesome_toolbar);
    }

    /** The service that the activity started and bound (created in open: before it connects, as the system does). */
    private AudioDownload service() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioDownload.class.getName(), started.getComponent().getClassName());
        sc.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return sc.get();
    }

    private void tap(int item) {
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int item) {
        return toolbar.getMenu().findItem(item).isVisible();
    }

    @Test
    public void playDownloadsThePageFirstAndFollowsItOntoTheNextPage() throws Exception {
        Proxy.requireContentServer();
        open(1);
        toolbar.getMenu().performIdentifierAction(R.id.action_play, 0);
        AudioDownload audio = service();
        await(() -> audio.getState() == Playing, "playing");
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
        assertEquals(sources(1, 1, 2, 1), played);

        await(() -> pager.getCurrentItem() == 602 && audio.getState() == Playing, "page 2 playing");
        assertTrue(ayah(0, 2, 5).exists());
        tap(R.id.action_stop);
        assertEquals(Normale, audio.getState());
        assertTrue(shadowOf(audio).isStoppedBySelf());
        assertTrue(shown(R.id.action_play));
    }

    @Test
    public void repeatDialogRepeatsEachVerseThenTheRangeWithoutDownloading() throws Exception {
        for (int a = 1; a <= 7; a++) {
            ayah(0, 1, a).getParentFile().mkdirs();
            ayah(0, 1, a).createNewFile();
        }
        open(1);
        page.findViewById(R.id.action_save).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicayah)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.numberPickersurah)).setValue(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AudioDownload audio = service();
        assertEquals(Saving, audio.getState());
        await(() -> audio.getState() == Normale, "the repeats to end");
        assertEquals(sources(1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 1, 2, 3, 4, 5, 6, 7), played);
    }

    @Test
    public void lastPageWrapsToTheFirstAndOnlyMissingFilesAreDownloaded() throws Exception {
        Proxy.requireContentServer();
        File kept = ayah(0, 114, 1);
        kept.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(kept)) { w.write("kept"); }
        open(604);
        toolbar.getMenu().performIdentifierAction(R.id.action_play, 0);
        AudioDownload audio = service();
        ViewPager pager = page.findViewById(R.id.pagerPage);
        await(() -> pager.getCurrentItem() == 603 && audio.getState() == Playing, "page 1 playing");
        assertEquals(4, kept.length());
        assertTrue(ayah(0, 112, 1).exists() && ayah(0, 1, 1).exists());
    }

    @Test
    public void doubleTapPlaysOneVerseOnce() throws Exception {
        Proxy.requireContentServer();
        open(604);
        ImageView image = ((ViewPager) page.findViewById(R.id.pagerPage)).findViewWithTag("604").findViewById(R.id.PageView);
        float[] p = {455, 10};
        image.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, p[0], p[1], 0));
        }
        AudioDownload audio = service();
        await(() -> audio.getState() == Normale, "the verse to end");
        assertEquals(Collections.singletonList(DataSource.toDataSource(ayah(0, 112, 1).getPath())), played);
    }

    @Test
    public void failedAyahIsTriedThreeTimesThenShowsTheFailure() throws Exception {
        open(1);
        ((Spinner) toolbar.getMenu().findItem(R.id.Reader).getActionView()).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        try (Proxy proxy = new Proxy(404, false)) {
            toolbar.getMenu().performIdentifierAction(R.id.action_play, 0);
            AudioDownload audio = service();
            await(() -> audio.getState() == FaileDwonLad, "failure");
            assertEquals(Collections.nCopies(3, "http://downloads.example/audio/abdulbasit/001001.mp3"), proxy.urls);
        }
        assertFalse(ayah(1, 1, 1).exists());
        assertTrue(ayah(1, 1, 1).getParentFile().isDirectory());
        assertEquals(1, app.getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE).getInt("userChoiceSpinner", -1));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(112211);
        assertEquals(app.getString(R.string.audiodownloadingfail), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shown(R.id.action_cancel) && shown(R.id.action_progress));
        // stopped by itself and unbound: the system destroys it
        assertTrue(shadowOf(sc.get()).isStoppedBySelf() && !shadowOf(app).getUnboundServiceConnections().isEmpty());
        sc.destroy();
        tap(R.id.action_cancel);
        assertTrue(shown(R.id.action_play));
    }

    @Test
    public void noNetworkGivesTheFailureAtOnce() throws Exception {
        open(1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        toolbar.getMenu().performIdentifierAction(R.id.action_play, 0);
        AudioDownload audio = service();
        assertEquals(FaileDwonLad, audio.getState());
        assertTrue(shown(R.id.action_cancel));
        tap(R.id.action_cancel);
        assertEquals(Normale, audio.getState());
        assertTrue(shown(R.id.action_play));
    }

    @Test
    public void losingFocusPausesUnlessKeepPlayingIsChecked() throws Exception {
        for (int a = 1; a <= 7; a++) {
            ayah(0, 1, a).getParentFile().mkdirs();
            ayah(0, 1, a).createNewFile();
        }
        open(1);
        toolbar.getMenu().performIdentifierAction(R.id.action_play, 0);
        AudioDownload audio = service();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(audio.isPlayerPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(audio.isPlayerPlaying());
        ((CheckBox) toolbar.getMenu().findItem(R.id.audio_manager).getActionView()).performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(audio.isPlayerPlaying());
    }
}
