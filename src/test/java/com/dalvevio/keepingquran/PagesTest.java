/*
 * Exercises page images and the download of all pages against a local page server. storePages
 * seeds page files with the bytes returned by standInPage. downloadsFail, or a local HttpServer,
 * redirects the app's plain-http traffic by changing http.proxyPort. startDownload opens
 * MainActivity and presses the snackbar's download action, and tests then poll with Reader.await
 * until the progress bar hides. Outcomes are read from the page files, from notification 1500 and
 * from DownloadManager.getState. The last test calls DownloadTask.downloadWithRetries directly
 * through the Fetch subclass.
 */
package com.dalvevio.keepingquran;

import static com.dalvevio.keepingquran.Reader.*;
import static com.dalvevio.keepingquran.service.DownloadManager.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.dalvevio.keepingquran.service.*;
import com.parse.ParseTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.concurrent.atomic.AtomicInteger;

/** J7 (page images) and J21 (all pages download) through the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * Captured per test instance, before any test changes it, so tearDown can restore it.
	 */
	private final String proxyPort = System.getProperty("http.proxyPort");

	@After
	public void tearDown() {
		// Puts the captured port back, undoing downloadsFail or the local proxy of the previous
		// test.
		System.setProperty("http.proxyPort", proxyPort);
		ParseTestSupport.reset();
	}

	/** Points the app's plain-http requests at a closed port: every download fails. */
	private static void downloadsFail() throws Exception {
		// Port 0 asks the OS for a free port. Closing the socket at once leaves a port nothing
		// listens on, so proxied requests to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + s.getLocalPort());
		}
	}

	/**
	 * Installs the database, then writes the same PNG bytes as pages 1 through last. For example,
	 * storePages(600) leaves pages 601 to 604 for a download to fetch.
	 */
	private static void storePages(int last) throws Exception {
		installDatabase();
		byte[] png = standInPage();
		pageFile(1).getParentFile().mkdirs();
		for (int i = 1; i <= last; i++) {
			Files.write(pageFile(i).toPath(), png);
		}
	}

	private static String notification(String extra) {
		// The tests read the download's outcome from notification id 1500. The requested extra
		// must be present, since toString is called on it.
		Notification n = shadowOf((NotificationManager) app().getSystemService("notification")).getNotification(1500);
		return n.extras.getCharSequence(extra).toString();
	}

	private MainActivity main;

	private void clickAction(int text) {
		// One second of looper time lets the snackbar appear. The text check confirms the right
		// action is about to be pressed, and the second idle lets the click take effect.
		idleFor(1000);
		TextView action = main.findViewById(R.id.snackbar_action);
		assertEquals(main.getString(text), action.getText().toString());
		action.performClick();
		idleFor(1000);
	}

	/**
	 * Returns the progress bar so callers can poll its visibility. main is kept for later string
	 * and view lookups.
	 */
	private View startDownload() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickAction(R.string.download);
		return main.findViewById(R.id.pagesProgress);
	}

	@Test
	public void readerDownloadsAndShowsMissingPage() throws Exception {
		// With no stored page, opening the reader must fetch page 2 and draw it from the page
		// folder path.
		assertTrue(drawn(open(2), 2).contains("KeepingQuran/page/2.png"));
	}

	@Test
	public void unreadablePageRefetchedUnavailableShowsError() throws Exception {
		storePages(1);
		// Page 2 holds bytes that are not an image. With invalid data disallowed, decoding fails
		// and the reader must fetch the page again.
		Files.write(pageFile(2).toPath(), "not an image".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		open(2);
		// 0x89 is the first byte of the PNG signature, so the bad file was replaced by a fetched
		// image.
		assertEquals((byte) 0x89, Files.readAllBytes(pageFile(2).toPath())[0]);

		downloadsFail();
		PageActivity offline = start(3);
		// Page 3 is drawn from disk even though downloads now fail, so it must already have been
		// fetched while page 2 was open. Its neighbour, page 4, cannot be fetched and shows the
		// databasecopeyproblem view instead.
		assertTrue(await(() -> drawn(offline, 3) != null && pageLayout(offline, 4) != null
				&& pageLayout(offline, 4).findViewById(R.id.databasecopeyproblem).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, pageLayout(offline, 3).findViewById(R.id.databasecopeyproblem).getVisibility());
		// A failed fetch leaves no page 4 file behind.
		assertFalse(pageFile(4).exists());
	}

	@Test
	public void mainScreenDownloadsMissingPages() throws Exception {
		storePages(600);
		View bar = startDownload();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar hides when the download ends, whether it succeeded or not.
		assertTrue("download did not end", await(() -> bar.getVisibility() == View.GONE));
		// Only pages 601 to 604 were missing, and the first and last of them are checked.
		assertTrue(pageFile(601).exists() && pageFile(604).exists());
		assertEquals(main.getString(R.string.pagdownloadDone), notification(Notification.EXTRA_TEXT));
		// A .nomedia file is written in the folder above the page folder.
		assertTrue(new File(pageFile(1).getParentFile().getParentFile(), ".nomedia").exists());
		assertEquals(completedfiles, new DownloadManager(app()).getState());
	}

	@Test
	public void downloadStopsOnRequest() throws Exception {
		storePages(1);
		View bar = startDownload();
		// Stopping hides the bar at once and posts the stop message.
		clickAction(R.string.buttonDownloadAudioStop);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(main.getString(R.string.stopDownloadpages), notification(Notification.EXTRA_TEXT));
		// One second of real time gives a download that kept running the chance to write more
		// files. Fewer than 604 entries shows that it stopped.
		Thread.sleep(1000);
		assertTrue(pageFile(1).getParentFile().list().length < 604);
	}

	@Test
	public void noNetworkOrFiveFailuresGiveUp() throws Exception {
		storePages(594);
		ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
		NetworkInfo connected = app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With no active network, startDownload refuses at once: the bar stays hidden and the
		// snackbar shows the message without an action button.
		network.setActiveNetworkInfo(null);
		View offline = startDownload();
		assertEquals(View.GONE, offline.getVisibility());
		assertEquals(main.getString(R.string.notdownloadmsg), "" + ((TextView) main.findViewById(R.id.snackbar_text)).getText());
		assertEquals(View.GONE, main.findViewById(R.id.snackbar_action).getVisibility());

		// With the network back but every request refused, the download must give up by itself and
		// report the failure in both the title and the text of notification 1500.
		network.setActiveNetworkInfo(connected);
		downloadsFail();
		View bar = startDownload();
		assertTrue("did not give up", await(() -> bar.getVisibility() == View.GONE));
		assertEquals(main.getString(R.string.notdownload), notification(Notification.EXTRA_TITLE));
		assertEquals(main.getString(R.string.notdownloadmsg), notification(Notification.EXTRA_TEXT));
	}

	@Test
	public void aFewFailedPagesEndTheDownloadWithTheFailure() throws Exception {
		storePages(600);
		byte[] png = standInPage();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Acts as the proxy: every request succeeds except a path ending in /604.png, which gets a
		// 404 with no body (length -1).
		proxy.createContext("/", x -> {
			boolean fail = x.getRequestURI().getPath().endsWith("/604.png");
			x.sendResponseHeaders(fail ? 404 : 200, fail ? -1 : png.length);
			if (!fail) x.getResponseBody().write(png);
			x.close();
		});
		proxy.start();
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		try {
			View bar = startDownload();
			assertTrue("download did not end", await(() -> bar.getVisibility() == View.GONE));
			// Pages 601 to 603 arrive and 604 does not. The run must still end, showing the
			// failure message and leaving the incomplete state.
			assertTrue(pageFile(603).exists() && !pageFile(604).exists());
			assertEquals(main.getString(R.string.notdownloadmsg), notification(Notification.EXTRA_TEXT));
			assertEquals(uncopletedfiles, new DownloadManager(app()).getState());
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void getStateSeesAnIncompletePageFolder() throws Exception {
		// An empty folder counts as incomplete, and so do 603 pages. Adding 604.png, even as a
		// one-byte file, flips the state, so getState looks at which files are present, not at
		// their content.
		assertEquals(uncopletedfiles, new DownloadManager(app()).getState());
		storePages(603);
		assertEquals(uncopletedfiles, new DownloadManager(app()).getState());
		Files.write(pageFile(604).toPath(), new byte[1]);
		assertEquals(completedfiles, new DownloadManager(app()).getState());
	}

	/**
	 * Exposes the protected downloadWithRetries through get. doInBackground does nothing.
	 */
	static class Fetch extends DownloadTask<Object, Object, Object> {
		Fetch() {
			super("test");
		}

		protected Object doInBackground(Object[] params) {
			return null;
		}

		SimpleEntry<Integer, Exception> get(File temp, String url, File dest, int retries) {
			// 7 is passed through and comes back as the result's key, as the test asserts.
			return downloadWithRetries(temp, url, dest, 7, retries);
		}
	}

	@Test
	public void downloadRetriesOrGivesUpLeavingNoFile() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// Only the fifth request gets 200, and every other request gets 500. Each response
			// carries a 4-byte body.
			x.sendResponseHeaders(requests.incrementAndGet() == 5 ? 200 : 500, 4);
			x.getResponseBody().write("page".getBytes());
			x.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
			File temp = File.createTempFile("_page", ".png");
			File dest = File.createTempFile("page", ".png");
			Files.write(dest.toPath(), "broken".getBytes());
			// With retries 1 there are two requests (first try plus one retry), both answered 500.
			// The call returns an exception and deletes both temp and the broken dest.
			SimpleEntry<Integer, Exception> result = new Fetch().get(temp, url, dest, 1);
			assertEquals(7, (int) result.getKey());
			assertNotNull(result.getValue());
			assertFalse(temp.exists() || dest.exists());
			assertEquals(2, requests.get());

			// With retries 2, requests 3, 4 and 5 are made and the fifth succeeds. There is no
			// exception, and dest holds the body.
			assertNull(new Fetch().get(temp, url, dest, 2).getValue());
			assertEquals("page", new String(Files.readAllBytes(dest.toPath())));
			assertEquals(5, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
