package com.dalvevio.keepingquran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Test support: the installed database, the content stand-in, and a reader opened on a page. */
final class Reader {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until done holds or 15 s pass; returns done's last value. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    static void installDatabase() throws Exception {
        new DatabaseInstaller(app()).setListener((ok, e) -> { });
        assertTrue("database not installed", await(() -> new DatabaseInstaller(app()).getState() == DatabaseInstaller.InstallState.READY));
    }

    static void requireContentServer() throws Exception {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://quran-pages.example/page/1.png").openConnection();
            c.setConnectTimeout(3000);
            assertTrue(c.getResponseCode() == 200);
            c.disconnect();
        } catch (Exception e) {
            throw new AssertionError("content stand-in on 127.0.0.1:18080 is down: bash scripts/start-servers.sh", e);
        }
    }

    static File pageFile(int page) {
        return new File(StorageUtil.getStoragePath(1, app()) + "/KeepingQuran/page/" + page + ".png");
    }

    static PageActivity open(int page) throws Exception {
        installDatabase();
        requireContentServer();
        PageActivity reader = Robolectric.buildActivity(PageActivity.class, new Intent(app(), PageActivity.class).putExtra("postion", page)).setup().get();
        assertTrue("page " + page + " not shown", await(() -> bitmap(reader, page) != null));
        return reader;
    }

    static View pageLayout(PageActivity reader, int page) {
        return reader.findViewById(R.id.pagerPage).findViewWithTag("" + page);
    }

    static ImageView pageView(PageActivity reader, int page) {
        View layout = pageLayout(reader, page);
        return layout == null ? null : (ImageView) layout.findViewById(R.id.PageView);
    }

    static Bitmap bitmap(PageActivity reader, int page) {
        ImageView view = pageView(reader, page);
        return view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    static String drawn(PageActivity reader, int page) {
        return shadowOf(bitmap(reader, page)).getDescription();
    }

    /** Touches the page image at (x, y) of the 456 x 672 page and long-presses it. */
    static void longPress(PageActivity reader, int page, float x, float y) {
        ImageView view = pageView(reader, page);
        float[] p = {x, y};
        view.getImageMatrix().mapPoints(p);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, p[0], p[1], 0));
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
