package com.dalvevio.keepingquran.audio;

import static com.dalvevio.keepingquran.audio.AudioPlayTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.dalvevio.keepingquran.MainActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.service.AudioSurahDownload;
import com.parse.ParseTestSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** J11: the Audio download tab and the AudioSurahDownload service. */
@RunWith(RobolectricTestRunner.class)
public class SurahDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ListView list;
    private Button button;
    private ServiceController<AudioSurahDownload> sc;

    @After
    public void tearDown() {
        if (sc != null) sc.destroy();
        ParseTestSupport.reset();
    }

    private void openTab() throws Exception {
        installDatabase();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(R.id.gridViewAudioDownload);
        button = main.findViewById(R.id.buttonDownloadAudio);
    }

    /** Presses the button and runs the service it starts. */
    private void start() {
        button.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioSurahDownload.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.buttonDownloadAudioStop), button.getText().toString());
        sc = Robolectric.buildService(AudioSurahDownload.class, started).create().startCommand(0, 1);
    }

    private CharSequence title(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void chosenSurahsAndReaderAreDownloaded() throws Exception {
        Proxy.requireContentServer();
        openTab();
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 114, 114);
        ((Spinner) list.getRootView().findViewById(R.id.spinnerAudioDownload)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        start();
        await(() -> !AudioSurahDownload.isRunning, "the download to end");
        for (int a = 1; a <= 7; a++) assertTrue(ayah(1, 1, a).exists());
        for (int a = 1; a <= 6; a++) assertTrue(ayah(1, 114, a).exists());
        assertFalse(ayah(1, 2, 1).exists());
        assertEquals(app.getString(R.string.Surahdonloadedcomplet), title(1).toString());
        assertEquals(app.getString(R.string.buttonDownloadAudio), button.getText().toString());
    }

    @Test
    public void fiveFailedFilesEndTheDownloadWithTheFailure() throws Exception {
        openTab();
        list.performItemClick(null, 1, 1);
        try (Proxy proxy = new Proxy(404, false)) {
            start();
            await(() -> !AudioSurahDownload.isRunning, "the download to give up");
            assertTrue(proxy.urls.contains("http://downloads.example/audio/alafasy/001001.mp3"));
        }
        assertEquals(app.getString(R.string.audiodownloadingfailTitel), title(1).toString());
        assertFalse(ayah(0, 1, 1).exists());
    }

    @Test
    public void pressingAgainStopsTheDownload() throws Exception {
        openTab();
        list.performItemClick(null, 0, 0);
        try (Proxy proxy = new Proxy(200, true)) {
            start();
            await(() -> !proxy.urls.isEmpty(), "a request");
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AudioSurahDownload.isRunning);
            assertEquals(app.getString(R.string.stopDownload), title(1).toString());
            assertEquals(app.getString(R.string.buttonDownloadAudio), button.getText().toString());
            assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        }
    }

    @Test
    public void noNetworkShowsTheToastAndStartsNothing() throws Exception {
        openTab();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(null, 1, 1);
        button.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.audiodownloadingfail), ShadowToast.getTextOfLatestToast());
    }
}
