package com.dalvevio.keepingquran;

import static com.dalvevio.keepingquran.Reader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvevio.keepingquran.service.DownloadManager;
import com.dalvevio.keepingquran.service.DownloadTask;
import com.parse.ParseTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.AbstractMap.SimpleEntry;
import java.util.concurrent.atomic.AtomicInteger;

/** J7 (page images) and J21 (all pages download) through the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final String proxyPort = System.getProperty("http.proxyPort");

    @After
    public void tearDown() {
        System.setProperty("http.proxyPort", proxyPort);
        ParseTestSupport.reset();
    }

    /** Sends the app's plain-http requests to a closed port, so every download fails. */
    private static void downloadsFail() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + s.getLocalPort());
        }
    }

    /** Stores pages 1..last as a user who already has them would. */
    private static void storePages(int last) throws Exception {
        installDatabase();
        requireContentServer();
        byte[] png = new java.net.URL("http://quran-pages.example/page/1.png").openStream().readAllBytes();
        pageFile(1).getParentFile().mkdirs();
        for (int i = 1; i <= last; i++) {
            Files.write(pageFile(i).toPath(), png);
        }
    }

    private static String notification(String extra) {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1500);
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    private static void clickAction(MainActivity main, int text) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView action = main.findViewById(R.id.snackbar_action);
        assertEquals(main.getString(text), action.getText().toString());
        action.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MainActivity mainStartingDownload() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickAction(main, R.string.download);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pagesProgress).getVisibility());
        return main;
    }

    @Test
    public void readerDownloadsAMissingPageStoresAndShowsIt() throws Exception {
        PageActivity reader = open(2);
        assertTrue(drawn(reader, 2).contains("KeepingQuran/page/2.png"));
        assertTrue(pageFile(2).length() > 0);
    }

    @Test
    public void unreadablePageIsFetchedAgainAndAnUnavailableOneShowsTheErrorText() throws Exception {
        storePages(1);
        Files.write(pageFile(2).toPath(), "not an image".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        open(2);
        assertEquals((byte) 0x89, Files.readAllBytes(pageFile(2).toPath())[0]);

        downloadsFail();
        PageActivity offline = Robolectric.buildActivity(PageActivity.class, new android.content.Intent(app(), PageActivity.class).putExtra("postion", 3)).setup().get();
        assertTrue(await(() -> bitmap(offline, 3) != null));
        assertTrue("no error text", await(() -> pageLayout(offline, 4) != null
                && pageLayout(offline, 4).findViewById(R.id.databasecopeyproblem).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, pageLayout(offline, 3).findViewById(R.id.databasecopeyproblem).getVisibility());
        assertFalse(pageFile(4).exists());
    }

    @Test
    public void mainScreenDownloadsTheMissingPagesWithProgress() throws Exception {
        storePages(600);
        MainActivity main = mainStartingDownload();
        ProgressBar bar = main.findViewById(R.id.pagesProgress);
        assertTrue("download did not end", await(() -> bar.getVisibility() == View.GONE));
        for (int i = 601; i <= 604; i++) {
            assertTrue(pageFile(i).exists());
        }
        assertEquals(main.getString(R.string.pagdownloadDone), notification(Notification.EXTRA_TEXT));
        assertTrue(new File(pageFile(1).getParentFile().getParentFile(), ".nomedia").exists());
        assertEquals(DownloadManager.DownloadState.completedfiles, new DownloadManager(app()).getState());
    }

    @Test
    public void downloadStopsOnRequest() throws Exception {
        storePages(1);
        MainActivity main = mainStartingDownload();
        clickAction(main, R.string.stopDownload);
        assertEquals(View.GONE, main.findViewById(R.id.pagesProgress).getVisibility());
        assertEquals(main.getString(R.string.stopDownloadpages), notification(Notification.EXTRA_TEXT));
        Thread.sleep(1000);
        assertTrue(pageFile(1).getParentFile().list().length < 604);
    }

    @Test
    public void fiveFailuresGiveUpWithTheFailureNotification() throws Exception {
        storePages(594);
        downloadsFail();
        MainActivity main = mainStartingDownload();
        assertTrue("did not give up", await(() -> main.findViewById(R.id.pagesProgress).getVisibility() == View.GONE));
        assertEquals(main.getString(R.string.notdownload), notification(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.notdownloadmsg), notification(Notification.EXTRA_TEXT));
        assertFalse(pageFile(595).exists());
    }

    @Test
    public void getStateSeesAnIncompletePageFolder() throws Exception {
        assertEquals(DownloadManager.DownloadState.uncopletedfiles, new DownloadManager(app()).getState());
        storePages(603);
        assertEquals(DownloadManager.DownloadState.uncopletedfiles, new DownloadManager(app()).getState());
        storePages(604);
        assertEquals(DownloadManager.DownloadState.completedfiles, new DownloadManager(app()).getState());
    }

    static class Fetch extends DownloadTask<Object, Object, Object> {
        Fetch() {
            super("test");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }

        SimpleEntry<Integer, Exception> fetch(File temp, String url, File dest, int retries) {
            return downloadWithRetries(temp, url, dest, 7, retries);
        }
    }

    @Test
    public void downloadRetriesThenGivesUpAndLeavesNoFile() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = "page".getBytes();
            x.sendResponseHeaders(requests.incrementAndGet() == 5 ? 200 : 500, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
            File dir = Files.createTempDirectory("pages").toFile();
            File temp = new File(dir, "_1.png");
            File dest = new File(dir, "1.png");
            Files.write(temp.toPath(), "stale".getBytes());
            Files.write(dest.toPath(), "broken".getBytes());
            SimpleEntry<Integer, Exception> result = new Fetch().fetch(temp, url, dest, 1);
            assertEquals(7, (int) result.getKey());
            assertNotNull(result.getValue());
            assertFalse(temp.exists() || dest.exists());
            assertEquals(2, requests.get());

            result = new Fetch().fetch(temp, url, dest, 2);
            assertNull(result.getValue());
            assertEquals("page", new String(Files.readAllBytes(dest.toPath())));
            assertEquals(5, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
