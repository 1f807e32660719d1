/*
 * Shared Robolectric helpers for the audio and translation tests: they run the main looper,
 * install the app database and wait for it, build storage and audio file paths, read notification
 * titles, and point the JVM HTTP proxy at a local recording server. `await` is the common wait: it
 * advances the looper clock while background work finishes. `Proxy` changes the system property
 * `http.proxyPort` when built and sets it back to 18080 on close, so it belongs in
 * try-with-resources.
 */
package com.dalvevio.keepingquran.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.Context;
import android.os.Looper;
import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.RuntimeEnvironment;
import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

public class Support {
	public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	public static Application app() { return RuntimeEnvironment.getApplication(); }

	public static void installDatabase() throws Exception {
		DatabaseInstaller installer = new DatabaseInstaller(app());
		// A one-element array lets the listener lambda set the flag. If the installer is already
		// READY, no listener is attached and the wait below ends on its first check.
		boolean[] done = {installer.getState() == DatabaseInstaller.InstallState.READY};
		if (!done[0]) installer.setListener((ok, e) -> done[0] = true);
		await(() -> done[0], "the database");
		app().getSharedPreferences("KeepinQuranShared", 0).edit().putBoolean("fristrun", false).commit(); // no first-run tour
	}

	/** Idles the main looper (1 s of its clock a step) until the condition holds. */
	public static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 5 ms for at most 15 s of wall time and fails the test with "timed out
		// waiting for" plus `what`. Each poll also advances the looper clock by 1 s, so delayed
		// main-thread posts get to run even though little real time passes.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	public static String storage() { return StorageUtil.getStoragePath(1, app()) + "/KeepingQuran/"; }

	/**
	 * Builds the path `<storage>/KeepingQuran/audio/<reader>/<sura>/<aya>.mp3`; for example,
	 * `ayah(1, 114, 6)` ends in `audio/1/114/6.mp3`.
	 */
	public static File ayah(int reader, int sura, int aya) {
		return new File(storage() + "audio/" + reader + "/" + sura + "/" + aya + ".mp3");
	}

	public static String title(int id) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Returns null when no notification with that id exists. A missing title extra becomes the
		// text "null" through string concatenation.
		return n == null ? null : "" + n.extras.getCharSequence(Notification.EXTRA_TITLE);
	}

	public static void requireContentServer() throws IOException {
		try {
			// The request goes through whatever `http.proxyPort` currently names. Either a non-200
			// status or an IOException is turned into one AssertionError, so tests that need real
			// content fail at once with a clear message.
			assertEquals(200, ((HttpURLConnection) new URL("http://downloads.example/audio/a/001001.mp3").openConnection()).getResponseCode());
		} catch (IOException | AssertionError e) {
			throw new AssertionError("content stand-in (127.0.0.1:18080) down", e);
		}
	}

	/** The JVM's http proxy in place of the stand-in: records URLs, answers status (held until closed). */
	public static class Proxy implements AutoCloseable {
		public final List<String> urls = new CopyOnWriteArrayList<>();
		private final CountDownLatch release = new CountDownLatch(1);
		private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

		public Proxy(int status, boolean held) throws IOException {
			// One handler serves every path: it records the request URI, blocks until `close` when
			// `held`, then answers with `status` and no body (length -1).
			server.createContext("/", ex -> {
				urls.add("" + ex.getRequestURI());
				try {
					if (held) release.await();
				} catch (InterruptedException e) {
					// An interrupted held request returns without sending any response.
					return;
				}
				ex.sendResponseHeaders(status, -1);
				ex.close();
			});
			// A cached pool gives each request its own thread, so requests parked on the latch do
			// not block the ones that follow.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		}

		@Override
		public void close() {
			// Releasing the latch first lets held handlers finish their replies before `stop(0)`
			// shuts the server down.
			release.countDown();
			System.setProperty("http.proxyPort", "18080");
			server.stop(0);
		}
	}
}
