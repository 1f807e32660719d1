/*
 * Static helpers shared by the reader, page and drawer tests. installDatabase runs
 * DatabaseInstaller until READY, and standInPage checks that the page server answers and returns a
 * page's bytes. start and open build PageActivity for a page number. pageLayout, pageView and
 * drawn find a page inside the pager by its tag and report how its bitmap was drawn. await polls
 * by idling the main looper between 20 ms real sleeps, so results posted from background threads
 * arrive. field reads private state by reflection, and longPress turns page coordinates into a
 * touch.
 */
package com.dalvevio.keepingquran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.dalvevio.keepingquran.util.StorageUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test support for the reader. */
final class Reader {
	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper until done holds or 30 s pass. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		// Returns false instead of failing, so callers wrap it in assertTrue with their own
		// message.
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	static void installDatabase() throws Exception {
		// The listener ignores its result. Success is judged only by polling getState on new
		// instances until READY.
		new DatabaseInstaller(app()).setListener((ok, e) -> { });
		assertTrue(await(() -> new DatabaseInstaller(app()).getState() == DatabaseInstaller.InstallState.READY));
	}

	static byte[] standInPage() {
		try {
			// Fetching page 1 both proves the server answers and gives the bytes that every stored
			// page receives.
			return new URL("http://quran-pages.example/page/1.png").openStream().readAllBytes();
		} catch (Exception e) {
			throw new AssertionError("content stand-in (127.0.0.1:18080) is down", e);
		}
	}

	static File pageFile(int page) {
		// Pages are stored as KeepingQuran/page/<n>.png under the storage path.
		return new File(StorageUtil.getStoragePath(1, app()) + "/KeepingQuran/page/" + page + ".png");
	}

	static PageActivity start(int page) {
		return Robolectric.buildActivity(PageActivity.class, new Intent(app(), PageActivity.class).putExtra("postion", page)).setup().get();
	}

	static PageActivity open(int page) throws Exception {
		installDatabase();
		standInPage();
		PageActivity reader = start(page);
		// Waits for the drawn bitmap, not just the activity, since the image is loaded
		// asynchronously.
		assertTrue("page " + page + " not shown", await(() -> drawn(reader, page) != null));
		return reader;
	}

	static int opened(Activity from) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
		// The page number travels in the "postion" extra, and 0 is returned when it is absent.
		return started.getIntExtra("postion", 0);
	}

	static View pageLayout(PageActivity reader, int page) {
		// Each pager page's layout is tagged with its page number as a string.
		return reader.findViewById(R.id.pagerPage).findViewWithTag("" + page);
	}

	static ImageView pageView(PageActivity reader, int page) {
		View layout = pageLayout(reader, page);
		return layout == null ? null : (ImageView) layout.findViewById(R.id.PageView);
	}

	/** How the shown page image was drawn (Robolectric's record); null when none. */
	static String drawn(PageActivity reader, int page) {
		ImageView view = pageView(reader, page);
		// Only a BitmapDrawable has a recorded description to read. An empty view or any other
		// drawable gives null.
		return view != null && view.getDrawable() instanceof BitmapDrawable
				? shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription() : null;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Long-presses the page image at (x, y) of the 456 x 672 page. */
	static void longPress(PageActivity reader, int page, float x, float y) {
		ImageView view = pageView(reader, page);
		float[] p = {x, y};
		// Maps page coordinates through the image matrix into view coordinates, so a point names
		// the same spot on the page whatever scaling the view applies.
		view.getImageMatrix().mapPoints(p);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// DOWN sets where the touch went, and CANCEL ends the gesture without a click before the
		// long click is performed.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, p[0], p[1], 0));
		view.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
