package com.dalvevio.keepingquran;

import static com.dalvevio.keepingquran.Reader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevio.keepingquran.adapter.QuranPagerAdapter;
import com.dalvevio.keepingquran.adapter.SurhListe;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.ext.SatelliteMenu;
import com.dalvevio.keepingquran.fragment.PageFragment;
import com.dalvevio.keepingquran.service.AudioDownload;
import com.dalvevio.keepingquran.supertooltips.ToolTipView;
import com.dalvevio.keepingquran.util.AnchorRect;
import com.dalvevio.keepingquran.util.NumberPicker;
import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** J3, J4, J5, J7 (night mode, help, toolbars) and J8 (verse selection), on pages 1, 2 and 604. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @After
    public void tearDown() {
        AudioDownload.isRunning = false;
        ParseTestSupport.reset();
    }

    private static MainActivity main() throws Exception {
        installDatabase();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static int opened(android.app.Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("postion", 0);
    }

    @SuppressWarnings("unchecked")
    private static List<AnchorRect> selected(PageActivity reader) throws Exception {
        java.lang.reflect.Field f = PageActivity.class.getDeclaredField("selectedVerses");
        f.setAccessible(true);
        return (List<AnchorRect>) f.get(reader);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void surahAndJuzRowsOpenTheirPages() throws Exception {
        RecyclerView list = main().findViewById(R.id.fr_suroh_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, opened((android.app.Activity) list.getContext()));
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(22, opened((android.app.Activity) list.getContext()));

        PageActivity reader = open(2);
        assertEquals(602, ((ViewPager) reader.findViewById(R.id.pagerPage)).getCurrentItem());
    }

    private static ListView bookmarks() throws Exception {
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.fr_bookmark_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void bookmarkedPageIsListedOpensAndIsRemoved() throws Exception {
        PageActivity reader = open(2);
        reader.findViewById(R.id.not_important).performClick();
        ListView list = bookmarks();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        assertEquals("البقرة", ((TextView) list.getChildAt(0).findViewById(R.id.text3)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals(2, opened((android.app.Activity) list.getContext()));

        reader.findViewById(R.id.not_important).performClick();
        assertEquals(0, bookmarks().getAdapter().getCount());
    }

    @Test
    public void moveToDialogOpensTheChosenPage() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_moveto);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(604, picker.getMaxValue());
        picker.setValue(604);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(604, opened(main));
    }

    private static String tooltip(PageActivity reader, int page) {
        TextView text = pageLayout(reader, page).findViewById(R.id.tooltip_contenttv);
        return text == null ? null : text.getText().toString();
    }

    /** Robolectric's bitmaps record how they were drawn: each night-mode inversion adds a colour filter. */
    private static int inversions(PageActivity reader) {
        return drawn(reader, 1).split("ColorMatrixColorFilter", -1).length - 1;
    }

    private static boolean toolbars(PageActivity reader) {
        idleFor(500);
        return reader.getSupportActionBar().isShowing();
    }

    @Test
    public void firstRunTourToolbarToggleNightModeAndHelp() throws Exception {
        PageActivity reader = open(1);
        idleFor(1300);
        assertEquals(reader.getString(R.string.helpe), tooltip(reader, 1));
        assertFalse(app().getSharedPreferences("KeepinQuranShared", 0).getBoolean("fristrun", true));
        assertFalse(toolbars(reader));
        pageView(reader, 1).performClick();
        assertTrue(toolbars(reader));
        pageView(reader, 1).performClick();
        assertFalse(toolbars(reader));

        assertEquals(0xFFFFFFFF, bitmap(reader, 1).getPixel(5, 5));
        assertEquals(0, inversions(reader));
        reader.findViewById(R.id.nightmode).performClick();
        assertEquals(1, inversions(reader));
        assertEquals(Color.BLACK, ((ColorDrawable) reader.findViewById(R.id.pagerPage).getBackground()).getColor());
        assertTrue(app().getSharedPreferences("KeepinQuranShared", 0).getBoolean("nihgtmode", false));

        PageActivity again = open(1);
        assertEquals(1, inversions(again));
        idleFor(1300);
        assertNull(tooltip(again, 1));
        again.findViewById(R.id.action_help).performClick();
        idleFor(300);
        assertEquals(reader.getString(R.string.helpe), tooltip(again, 1));
    }

    private static PageActivity reader(int page) throws Exception {
        app().getSharedPreferences("KeepinQuranShared", 0).edit().putBoolean("fristrun", false).commit();
        return open(page);
    }

    private static SatelliteMenu menu(PageActivity reader) {
        return reader.findViewById(R.id.menu);
    }

    @Test
    public void longPressHighlightsVerseOpensMenuAndSharesPageImage() throws Exception {
        PageActivity reader = reader(1);
        longPress(reader, 1, 200, 250);
        assertTrue(menu(reader).opened);
        assertEquals(1, selected(reader).get(0).verseId);
        assertTrue("no highlight", await(() -> drawn(reader, 1).contains("highlight")));

        menu(reader).getChildAt(1).performClick();
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dalvevio.keepingquran.provider/storage/KeepingQuran/page/1.png", uri.toString());
        assertFalse(menu(reader).opened);
    }

    @Test
    public void centreButtonDropsSelectionAndSecondVerseAsksForRange() throws Exception {
        PageActivity reader = reader(1);
        longPress(reader, 1, 200, 280);
        assertTrue("no highlight", await(() -> drawn(reader, 1).contains("highlight")));
        menu(reader).getChildAt(0).performClick();
        assertFalse(menu(reader).opened);
        assertTrue(selected(reader).isEmpty());
        assertFalse(drawn(reader, 1).contains("highlight"));

        longPress(reader, 1, 200, 280);
        longPress(reader, 1, 200, 250);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.numberPicayah));
        java.lang.reflect.Field f = PageActivity.class.getDeclaredField("translationCursor");
        f.setAccessible(true);
        Cursor range = (Cursor) f.get(reader);
        assertEquals(3, range.getCount());
        range.moveToLast();
        assertEquals(3, range.getInt(4));
    }

    @Test
    public void menuPlaysFromVerseTranslateAsksForTranslationAndLongPressWhilePlayingIsRefused() throws Exception {
        PageActivity reader = reader(1);
        longPress(reader, 1, 200, 250);
        menu(reader).getChildAt(2).performClick();
        Intent settings = shadowOf(reader).getNextStartedActivity();
        assertTrue(settings.getBooleanExtra("Translationivoke", false));

        AudioDownload service = Robolectric.buildService(AudioDownload.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioDownload.class), service.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        longPress(reader, 1, 240, 280);
        menu(reader).getChildAt(3).performClick();
        assertEquals(AudioDownload.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AudioDownload.isRunning);
        longPress(reader, 1, 200, 250);
        assertEquals(reader.getString(R.string.longclickerorr), ShadowToast.getTextOfLatestToast());
        assertFalse(menu(reader).opened);
        service.onDestroy();
    }

    @Test
    public void findVerseInPagePicksTheVerseUnderTheTouch() throws Exception {
        PageActivity reader = reader(1);
        float[][] touches = {{200, 250}, {200, 280}, {240, 280}, {100, 100}};
        int[] verses = {1, 3, 2, 1};
        for (int i = 0; i < verses.length; i++) {
            longPress(reader, 1, touches[i][0], touches[i][1]);
            assertEquals(verses[i], selected(reader).get(0).verseId);
            menu(reader).getChildAt(0).performClick();
        }
        longPress(reader, 1, 100, 600);
        assertTrue(selected(reader).isEmpty());
        assertFalse(menu(reader).opened);
    }

    @Test
    public void getHighlightSpansFromThePreviousVerseEnd() throws Exception {
        QuranPagerAdapter pages = reader(1).pageAdapter;
        AnchorRect second = pages.getPageInfo(1, 2);
        assertArrayEquals(new int[]{1, 1, 2, 2, 170, 229, 222, 290},
                new int[]{second.page, second.surah, second.ayah, second.verseId, second.startX, second.startY, second.endX, second.endY});
        AnchorRect first = pages.getPageInfo(1, 1);
        assertArrayEquals(new int[]{456, 0}, new int[]{first.startX, first.startY});
        assertNull(pages.getPageInfo(1, 8));
        AnchorRect afterLineEnd = reader(604).pageAdapter.getPageInfo(604, 6225);
        assertArrayEquals(new int[]{456, 147}, new int[]{afterLineEnd.startX, afterLineEnd.startY});
    }

    @Test
    public void pagerAdapterCountsPagesBackwardsAndKeysFragmentsByPage() throws Exception {
        installDatabase();
        QuranPagerAdapter adapter = new QuranPagerAdapter(null, 604, 0);
        assertEquals(604, adapter.getCount());
        assertEquals(603, adapter.getItem(0).getArguments().getInt("page"));
        assertEquals(0, adapter.getItem(603).getArguments().getInt("page"));
        assertEquals(1, adapter.getPageInfo(1, 1).verseId);
        assertEquals(6222, adapter.getPageInfo(604, 6222).verseId);
        assertNull(adapter.getPageInfo(2, 8));
    }

    @Test
    public void surahListPlacesEachJuzBeforeTheSurahStartingOnItsPage() throws Exception {
        installDatabase();
        List<SurhListe> list = DatabaseUtils.getSurahList(DatabaseManager.getInstance().openDatabase());
        DatabaseManager.getInstance().closeDatabase();
        assertEquals(144, list.size());
        int[] first = {115, 1, 2, 116, 117, 3};
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], list.get(i).index);
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).index == 78) {
                assertEquals(144, list.get(i - 1).index);
            }
        }
    }
}
