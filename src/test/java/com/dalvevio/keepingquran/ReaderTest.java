/*
 * Covers the main screen's lists and the page reader. main(tab) builds MainActivity on an
 * installed database with storage permission and switches its pager to the given tab. reader(page)
 * clears the fristrun flag before opening a page, so the help tour stays away. Verse tests
 * long-press page 1 at fixed page coordinates through Reader.longPress, then read the private
 * selectedVerses list, the SatelliteMenu opened flag and the drawn bitmap's description to check
 * selection, menu and highlight. tearDown clears the static AudioDownload.isRunning, which the
 * play test sets, and resets Parse.
 */
package com.dalvevio.keepingquran;

import static com.dalvevio.keepingquran.Reader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.widget.*;

import com.dalvevio.keepingquran.adapter.*;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.ext.SatelliteMenu;
import com.dalvevio.keepingquran.service.AudioDownload;
import com.dalvevio.keepingquran.supertooltips.*;
import com.dalvevio.keepingquran.util.AnchorRect;
import com.parse.ParseTestSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.util.List;

/** J3, J4, J5, J7 (night mode, help, toolbars), J8 (verse selection) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@After
	public void tearDown() {
		AudioDownload.isRunning = false;
		ParseTestSupport.reset();
	}

	private static MainActivity main(int tab) throws Exception {
		installDatabase();
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
		// Idling for 0 ms runs the work the tab switch posted without advancing time.
		idleFor(0);
		return main;
	}

	private static <T extends android.view.View> T laidOut(T list) {
		// Unspecified measure specs followed by a fixed 1080 x 1920 layout make the list create
		// its child rows.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	private static PageActivity reader(int page) throws Exception {
		// Marks the first run as done before the reader opens, so the help tour does not show.
		app().getSharedPreferences("KeepinQuranShared", 0).edit().putBoolean("fristrun", false).commit();
		return open(page);
	}

	private static SatelliteMenu menu(PageActivity reader) {
		return reader.findViewById(R.id.menu);
	}

	private static List<AnchorRect> selected(PageActivity reader) throws Exception {
		// Unchecked cast of the reader's private selectedVerses field.
		return (List<AnchorRect>) field(reader, "selectedVerses");
	}

	private static String tooltip(PageActivity reader) {
		// Looks for the tooltip inside page 1's layout and returns null when none is shown.
		TextView text = pageLayout(reader, 1).findViewById(R.id.tooltip_contenttv);
		return text == null ? null : text.getText().toString();
	}

	private static boolean toolbars(PageActivity reader) {
		// Idles 500 ms first so a pending show or hide has run.
		idleFor(500);
		return reader.getSupportActionBar().isShowing();
	}

	/** Night mode draws the page through a colour filter. */
	private static int inversions(PageActivity reader) {
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// every occurrence, even one at the end. One filter gives 2 pieces and a result of 1.
		return drawn(reader, 1).split("ColorMatrixColorFilter", -1).length - 1;
	}

	@Test
	public void surahAndJuzRowsOpenTheirPages() throws Exception {
		MainActivity main = main(0);
		RecyclerView list = laidOut(main.findViewById(R.id.fr_suroh_list));
		// Row 2 opens page 2 and row 3 opens page 22, because the list mixes surah and juz rows.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertEquals(2, opened(main));
		list.findViewHolderForAdapterPosition(3).itemView.performClick();
		assertEquals(22, opened(main));
		// The pager runs backwards: index = 604 - page, so page 2 sits at index 602.
		assertEquals(602, ((ViewPager) open(2).findViewById(R.id.pagerPage)).getCurrentItem());
	}

	@Test
	public void bookmarkedPageIsListedOpensAndIsRemoved() throws Exception {
		PageActivity reader = open(2);
		// not_important toggles the bookmark: the first click adds page 2 and the second removes
		// it.
		reader.findViewById(R.id.not_important).performClick();
		MainActivity main = main(1);
		ListView list = laidOut(main.findViewById(R.id.fr_bookmark_list));
		assertEquals(1, list.getCount());
		// Page 2's bookmark row names its surah, البقرة.
		assertEquals("البقرة", ((TextView) list.getChildAt(0).findViewById(R.id.text3)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals(2, opened(main));
		reader.findViewById(R.id.not_important).performClick();
		// A freshly built main screen lists no bookmarks after the second click.
		assertEquals(0, ((ListView) main(1).findViewById(R.id.fr_bookmark_list)).getCount());
	}

	@Test
	public void moveToDialogOpensTheChosenPage() throws Exception {
		MainActivity main = main(0);
		shadowOf(main).clickMenuItem(R.id.action_moveto);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker picker = dialog.findViewById(R.id.numberPicker);
		assertEquals(1, picker.getMinValue());
		// The picker covers pages 1 to 604, and the positive button opens the chosen page.
		assertEquals(604, picker.getMaxValue());
		picker.setValue(604);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(604, opened(main));
	}

	@Test
	public void firstRunTourToolbarToggleNightModeAndHelp() throws Exception {
		PageActivity reader = open(1);
		// 1.3 s of looper time lets the first-run tooltip appear, and once it shows, fristrun is
		// stored as false.
		idleFor(1300);
		assertEquals(reader.getString(R.string.helpe), tooltip(reader));
		assertFalse(app().getSharedPreferences("KeepinQuranShared", 0).getBoolean("fristrun", true));
		// Toolbars start hidden, and a tap on the page shows them.
		assertFalse(toolbars(reader));
		pageView(reader, 1).performClick();
		assertTrue(toolbars(reader));

		assertEquals(0, inversions(reader));
		reader.findViewById(R.id.nightmode).performClick();
		// Night mode adds one ColorMatrixColorFilter to the page drawing and turns the pager
		// background black.
		assertEquals(1, inversions(reader));
		assertEquals(0xFF000000, ((ColorDrawable) reader.findViewById(R.id.pagerPage).getBackground()).getColor());
		// Reopening keeps night mode, so the setting persists. With fristrun now false, no tour
		// appears until the help action asks for it.
		PageActivity again = open(1);
		assertEquals(1, inversions(again));
		idleFor(1300);
		assertNull(tooltip(again));
		again.findViewById(R.id.action_help).performClick();
		idleFor(300);
		assertEquals(reader.getString(R.string.helpe), tooltip(again));
	}

	@Test
	public void longPressHighlightsOpensMenuSharesPage() throws Exception {
		PageActivity reader = reader(1);
		// (200, 250) on page 1 lies in verse 1. The long press selects it and opens the menu.
		longPress(reader, 1, 200, 250);
		assertTrue(menu(reader).opened);
		assertEquals(1, selected(reader).get(0).verseId);
		assertTrue("no highlight", await(() -> drawn(reader, 1).contains("highlight")));
		// Menu child 1 shares the page file as a content URI from the app's provider and closes
		// the menu.
		menu(reader).getChildAt(1).performClick();
		Intent share = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("content://com.dalvevio.keepingquran.provider/storage/KeepingQuran/page/1.png",
				share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertFalse(menu(reader).opened);
	}

	@Test
	public void centreButtonDropsSelectionSecondVerseAsksRange() throws Exception {
		PageActivity reader = reader(1);
		longPress(reader, 1, 200, 280);
		assertTrue("no highlight", await(() -> drawn(reader, 1).contains("highlight")));
		// Child 0, the centre button, clears the selection, closes the menu and removes the
		// highlight.
		menu(reader).getChildAt(0).performClick();
		assertFalse(menu(reader).opened);
		assertTrue(selected(reader).isEmpty());
		assertFalse(drawn(reader, 1).contains("highlight"));

		longPress(reader, 1, 200, 280);
		// Selecting verse 3 and then verse 1 brings up the range dialog. translationCursor then
		// runs from verse 1 to verse 3 in column 4, ordered low to high.
		longPress(reader, 1, 200, 250);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.numberPicayah));
		Cursor range = (Cursor) field(reader, "translationCursor");
		assertEquals(1, range.getInt(4));
		range.moveToLast();
		assertEquals(3, range.getInt(4));
	}

	@Test
	public void menuPlaysTranslatesRefusesWhilePlaying() throws Exception {
		PageActivity reader = reader(1);
		longPress(reader, 1, 200, 250);
		// Child 2 opens the translation, marked by the Translationivoke extra.
		menu(reader).getChildAt(2).performClick();
		assertTrue(shadowOf(reader).getNextStartedActivity().getBooleanExtra("Translationivoke", false));

		AudioDownload service = Robolectric.buildService(AudioDownload.class).create().get();
		// Binding returns the real service's binder, and media info with a 1000 ms duration lets
		// playback start without a real file.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioDownload.class), service.onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// (240, 280) lies in verse 2. Child 3 starts AudioDownload, sets isRunning, and the
		// service's pageCursor begins at verse 2.
		longPress(reader, 1, 240, 280);
		menu(reader).getChildAt(3).performClick();
		assertEquals(AudioDownload.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		idleFor(0);
		assertTrue(AudioDownload.isRunning);
		Cursor playing = (Cursor) field(service, "pageCursor");
		assertTrue(playing.moveToFirst() && playing.getInt(4) == 2);
		// A long press during playback is refused with the longclickerorr toast and leaves the
		// menu closed.
		longPress(reader, 1, 200, 250);
		assertEquals(reader.getString(R.string.longclickerorr), ShadowToast.getTextOfLatestToast());
		assertFalse(menu(reader).opened);
		service.onDestroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics
	public void tooltipIndentsEveryLineBesideItsButtons() {
		// A bare Activity hosts the ToolTipRelativeLayout directly, and native graphics give the
		// text real line heights.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ToolTipRelativeLayout layout = new ToolTipRelativeLayout(screen, null);
		screen.setContentView(layout);
		ToolTipView tip = layout.addTooltip(new ToolTipBuilder().withText("In the name of Allah, the Beneficent, the Merciful.")
				.build().withShowButtons(true).withTextSize(15), new AnchorRect());
		idleFor(500);
		TextView text = tip.findViewById(R.id.tooltip_contenttv);
		// The LeadingMarginSpan2 at the start of the text says how many lines are indented to
		// clear the buttons.
		int lines = ((Spanned) text.getText()).getSpans(0, 1, LeadingMarginSpan.LeadingMarginSpan2.class)[0].getLeadingMarginLineCount();
		float spacing = text.getPaint().getFontSpacing(), buttons = tip.findViewById(R.id.tooltipButonsLayout).getHeight();
		// The indented lines must cover the buttons with no line to spare. For example, with 20 px
		// spacing and 50 px of buttons, only 3 lines pass (60 >= 50 and 40 < 50).
		assertTrue(lines + " lines of " + spacing + " px beside " + buttons + " px of buttons",
				lines * spacing >= buttons && (lines - 1) * spacing < buttons);
	}

	@Test
	public void findVerseInPagePicksTheVerseUnderTheTouch() throws Exception {
		PageActivity reader = reader(1);
		// Each touch is paired with its expected verse. (100, 100) still maps to verse 1.
		float[][] touches = {{200, 250}, {200, 280}, {240, 280}, {100, 100}};
		int[] verses = {1, 3, 2, 1};
		for (int i = 0; i < verses.length; i++) {
			longPress(reader, 1, touches[i][0], touches[i][1]);
			assertEquals(verses[i], selected(reader).get(0).verseId);
			// The centre button clears each selection, so the next press starts a new selection
			// instead of asking for a range.
			menu(reader).getChildAt(0).performClick();
		}
		// (100, 600) hits no verse, so nothing is selected and the menu stays closed.
		longPress(reader, 1, 100, 600);
		assertTrue(selected(reader).isEmpty());
		assertFalse(menu(reader).opened);
	}

	@Test
	public void pagerMapsPagesAndHighlightSpansFromPreviousVerse() throws Exception {
		installDatabase();
		// Built without a fragment manager for mapping checks only. It has 604 items, and item i
		// holds page argument 603 - i.
		QuranPagerAdapter pages = new QuranPagerAdapter(null, 604, 0);
		assertEquals(604, pages.getCount());
		assertEquals(603, pages.getItem(0).getArguments().getInt("page"));
		assertEquals(0, pages.getItem(603).getArguments().getInt("page"));
		// Verse 1 begins at (456, 0), the top-right corner of the 456-wide page. Verse 2 begins at
		// (170, 229), and verse 6225 on page 604 begins at (456, 147). Verse 8 is found on neither
		// page 1 nor page 2, so both lookups return null.
		AnchorRect first = pages.getPageInfo(1, 1), second = pages.getPageInfo(1, 2), next = pages.getPageInfo(604, 6225);
		assertArrayEquals(new int[]{1, 1, 2, 2, 170, 229, 222, 290}, new int[]{second.page, second.surah,
				second.ayah, second.verseId, second.startX, second.startY, second.endX, second.endY});
		assertArrayEquals(new int[]{456, 0, 456, 147}, new int[]{first.startX, first.startY, next.startX, next.startY});
		assertNull(pages.getPageInfo(1, 8));
		assertNull(pages.getPageInfo(2, 8));
	}

	@Test
	public void juzRowGoesBeforeSurahOnItsPage() throws Exception {
		installDatabase();
		// Opened and closed through the shared DatabaseManager, so its opens and closes stay
		// paired.
		List<SurhListe> list = DatabaseUtils.getSurahList(DatabaseManager.getInstance().openDatabase());
		DatabaseManager.getInstance().closeDatabase();
		assertEquals(144, list.size());
		// The first six indexes interleave: 115 comes before 1, then 2, then 116 and 117 before 3.
		int[] first = {115, 1, 2, 116, 117, 3};
		for (int i = 0; i < first.length; i++) {
			assertEquals(first[i], list.get(i).index);
		}
		for (int i = 1; i < list.size(); i++) {
			// Wherever index 78 appears, the row before it must be index 144.
			assertTrue(list.get(i).index != 78 || list.get(i - 1).index == 144);
		}
	}
}
