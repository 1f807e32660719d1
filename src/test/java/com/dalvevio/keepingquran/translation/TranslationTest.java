package com.dalvevio.keepingquran.translation;

import static com.dalvevio.keepingquran.audio.AudioPlayTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.dalvevio.keepingquran.*;
import com.dalvevio.keepingquran.activity.SettingsActivites;
import com.dalvevio.keepingquran.audio.Proxy;
import com.dalvevio.keepingquran.data.translation.TranslationDatabase;
import com.dalvevio.keepingquran.ext.SatelliteMenu;
import com.dalvevio.keepingquran.service.DatabaseDwonload;
import com.dalvevio.keepingquran.supertooltips.ToolTipView;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.parse.ParseTestSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.time.Duration;
import java.util.zip.*;

/** J10 (translation tooltip) and the translation part of J15 (settings). */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    static final String VERSE = "In the name of Allah, the Beneficent, the Merciful.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final String dir = StorageUtil.getStoragePath(1, app) + "/KeepingQuran/databases/";

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    /** Runs the DatabaseDwonload service that was started last. */
    private void runDownload() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DatabaseDwonload.class.getName(), started.getComponent().getClassName());
        Service service = Robolectric.buildService(DatabaseDwonload.class, started).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf(), "the download to end");
    }

    private void longPressFirstVerse(PageActivity page) {
        ImageView image = ((ViewPager) page.findViewById(R.id.pagerPage)).findViewWithTag("1").findViewById(R.id.PageView);
        float[] p = {455, 10};
        image.getImageMatrix().mapPoints(p);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        image.performLongClick();
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, p[0], p[1], 0));
        SatelliteMenu menu = page.findViewById(R.id.menu);
        assertTrue(menu.opened);
        menu.getChildAt(2).performClick(); // translate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static ToolTipView tooltip(View v) {
        if (v instanceof ToolTipView) return (ToolTipView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ToolTipView t = tooltip(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    static String text(ToolTipView t) {
        return ((TextView) t.findViewById(R.id.tooltip_contenttv)).getText().toString();
    }

    private Dialog chooseInSettings(int item) {
        Robolectric.buildActivity(SettingsActivites.class, new Intent(app, SettingsActivites.class).putExtra("Translationivoke", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String title(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : "" + n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void translateShowsTheVerseTranslationAfterDownloadingIt() throws Exception {
        Proxy.requireContentServer();
        installDatabase();
        app.getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE).edit().putBoolean("fristrun", false).commit();
        org.robolectric.android.controller.ActivityController<PageActivity> c = Robolectric.buildActivity(PageActivity.class, new Intent(app, PageActivity.class).putExtra("postion", 1)).setup();
        PageActivity page = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        longPressFirstVerse(page);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivites.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("Translationivoke", false));

        prefs.edit().putString("pref_trans_title", "en_pickthall").commit();
        c.pause().resume();
        longPressFirstVerse(page);
        runDownload();
        assertTrue(new File(dir + "en_pickthall").exists());
        assertFalse(new File(dir + "en_pickthall.zip").exists());
        assertEquals(app.getString(R.string.Surahdonloadedcomplet), title(6000));

        longPressFirstVerse(page);
        ToolTipView t = tooltip(page.findViewById(R.id.pagerPage).findViewWithTag("1"));
        assertEquals(VERSE, text(t));
        t.findViewById(R.id.shareTranslate).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n#English - Pickthall\n" + VERSE));
        t.findViewById(R.id.prefrence).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("en_yusufali", prefs.getString("pref_trans_title", null));
        runDownload();
        assertTrue(new File(dir + "en_yusufali").exists());
    }

    @Test
    public void choosingATranslationInSettingsDownloadsItWithProgress() throws Exception {
        Proxy.requireContentServer();
        ProgressDialog progress = (ProgressDialog) chooseInSettings(0);
        assertTrue(progress.isShowing());
        runDownload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, progress.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(new File(dir + "en_pickthall").exists());
        new File(dir + "en_yusufali").createNewFile();
        chooseInSettings(1);
        assertNull("a translation already there starts nothing", shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadOffersTryAgain() throws Exception {
        new File(dir).getParentFile().mkdirs();
        new File(dir).createNewFile(); // no folder can be made: the download fails
        ProgressDialog progress = (ProgressDialog) chooseInSettings(0);
        runDownload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.notdownload), title(6000));
        Button retry = progress.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.try_again), retry.getText().toString());
        new File(dir).delete();
        retry.performClick();
        runDownload();
        assertTrue(new File(dir + "en_pickthall").exists());
    }

    @Test
    public void hideKeepsTheDownloadAndStopEndsIt() throws Exception {
        try (Proxy proxy = new Proxy(200, true)) {
            ProgressDialog progress = (ProgressDialog) chooseInSettings(0);
            Robolectric.buildService(DatabaseDwonload.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            await(() -> !proxy.urls.isEmpty(), "the request");
            assertEquals("http://files.example/translationDatabase/en_pickthall.zip", proxy.urls.get(0));
            progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            assertTrue(DatabaseDwonload.isDownloading);
            Robolectric.buildActivity(SettingsActivites.class).setup();
            progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            proxy.release.countDown();
            await(() -> title(6000).equals(app.getString(R.string.stopDownload)), "the stop");
        }
        assertFalse(new File(dir + "en_pickthall").exists());
    }

    @Test
    public void failedLookupGivesEJectOnlyWhenTheStorageChanged() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        File other = new File(app.getFilesDir(), "old/");
        for (String d : new String[]{dir, other.getPath() + "/"}) {
            new File(d).mkdirs();
            android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(d + "en_t", null);
            db.execSQL("CREATE TABLE verses_content(c0sura, c1ayah, c2text)");
            db.execSQL("INSERT INTO verses_content VALUES(1, 1, ?)", new Object[]{VERSE});
            db.close();
        }
        TranslationDatabase here = new TranslationDatabase(app, "en_t", dir);
        assertEquals(VERSE, here.getTranslation(1, 1));
        assertEquals("", here.getTranslation(1, 2));
        assertEquals("EJect", new TranslationDatabase(app, "en_t", other.getPath() + "/").getTranslation(1, 2));
    }

    @Test
    public void zipEntryOutsideTheFolderIsRefused() throws Exception {
        new File(dir).mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "en_pickthall.zip"))) {
            zip.putNextEntry(new ZipEntry("../escaped"));
            zip.write(1);
        }
        prefs.edit().putString("pref_trans_title", "en_pickthall").commit();
        app.startService(new Intent(app, DatabaseDwonload.class));
        runDownload();
        assertFalse(new File(dir + "../escaped").exists());
        assertEquals(app.getString(R.string.notdownload), title(6000));
    }
}
