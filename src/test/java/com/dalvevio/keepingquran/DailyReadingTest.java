/*
 * Robolectric tests that drive the daily-reading, memorising and reminder screens end to end. They
 * check the results in the "KeepinQuranShared" preferences, the default settings and the shadow
 * alarm and notification managers. idleFor advances the looper clock, which is how the tests get
 * past the reading screen's 30 s guard. The reminder tests depend on the alarm the application
 * schedules at start. tearDown resets Parse so that a test may run app.onCreate again.
 */
package com.dalvevio.keepingquran;

import static org.junit.Assert.*;
import static com.dalvevio.keepingquran.Reader.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.dalvevio.keepingquran.activity.*;
import com.parse.ParseTestSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.Calendar;

/** J12 daily reading, J13 memorising and J14 the daily reminder. */
@RunWith(RobolectricTestRunner.class)
// NoficationActivity's 30 s guard then reads the looper's clock
@Config(instrumentedPackages = "com.dalvevio.keepingquran.activity")
public class DailyReadingTest {
    static final String ROSES = "com.dalvevio.keepingquran.Roses";
    static final String KEEP = "com.dalvevio.keepingquran.keep";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences shared = app.getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE);
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    /**
     * Returns the intent StartTest.awaitStarted yields for the started main screen; the reminder
     * test treats it as what the main screen opened next.
     */
    static Intent launch(Intent intent) throws Exception {
        return StartTest.awaitStarted(Robolectric.buildActivity(MainBaseActivity.class, intent).setup().get());
    }

    /**
     * setup runs create, start and resume, so the returned screen is already showing.
     */
    static NoficationActivity read(Intent intent) {
        return Robolectric.buildActivity(NoficationActivity.class, intent).setup().get();
    }

    /**
     * fromPage is stored after the main screen starts and before the reading screen reads it.
     */
    NoficationActivity reader(String fromPage) throws Exception {
        launch(StartTest.launch());
        shared.edit().putString("fromPage", fromPage).commit();
        return read(new Intent(ROSES));
    }

    /**
     * Encodes the next alarm's local time as hours × 100 + minutes: 20:00 gives 2000, and 06:30
     * gives 630.
     */
    int alarmHour() {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE);
    }

    @Test
    public void dailyReadingFromTheDrawerKeepsTheReachedPage() throws Exception {
        ActivityController<RosesDaily> daily = Robolectric.buildActivity(RosesDaily.class, ParseBackendTest.openFromDrawer(1)).setup();
        ViewPager tabs = daily.get().findViewById(R.id.pager_roses);
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals("Reading count", tabs.getAdapter().getPageTitle(1));
        RadioGroup group = daily.get().findViewById(R.id.lactate_radio);
        group.check(R.id.radio_ninjas);
        EditText page = daily.get().findViewById(R.id.fromPage);
        // Each value above 604, at 0 or not a number is checked when the field loses focus: a
        // toast ending in 604 appears and the field goes back to 1. The first assertEquals
        // argument is only the failure message.
        for (String wrong : new String[] {"605", "0", "x"}) {
            ShadowToast.reset();
            page.requestFocus();
            page.setText(wrong);
            page.clearFocus();
            assertEquals(wrong, daily.get().getString(R.string.frompagetext) + "604", ShadowToast.getTextOfLatestToast());
            assertEquals("1", page.getText().toString());
        }
        page.setText("50");
        daily.get().findViewById(R.id.startRoses).performClick();
        Intent reading = shadowOf(daily.get()).getNextStartedActivity();
        assertEquals(NoficationActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals(ROSES, reading.getAction());
        // Pausing the choice screen stores the typed page.
        daily.pause();
        assertEquals("50", shared.getString("fromPage", null));

        ActivityController<NoficationActivity> controller = Robolectric.buildActivity(NoficationActivity.class, reading).setup();
        NoficationActivity activity = controller.get();
        assertEquals(50, activity.currentPage);
        int item = activity.viewPager.getCurrentItem();
        // Within the first 30 s the move is refused: a slowRead toast appears and the pager snaps
        // back to its item.
        activity.viewPager.setCurrentItem(item - 1);
        idleFor(400);
        assertEquals(activity.getString(R.string.slowRead), ShadowToast.getTextOfLatestToast());
        assertEquals(item, activity.viewPager.getCurrentItem());

        // After 31 s the guard has passed, and the same move reaches page 51, so one item down
        // means the next page.
        idleFor(31000);
        activity.viewPager.setCurrentItem(item - 1);
        idleFor(400);
        assertEquals(51, activity.currentPage);
        // Destroying the reading screen stores the page it reached, and a new reading screen opens
        // on that page.
        controller.pause().stop().destroy();
        assertEquals("51", shared.getString("fromPage", null));
        assertEquals(51, read(reading).currentPage);
        // Switching back to radio_pirates stores 1 at once, even though the screen is paused.
        group.check(R.id.radio_pirates);
        assertEquals("1", shared.getString("fromPage", null));
    }

    @Test
    public void memorisingFromTheDrawerOpensTheChosenPageWithTheRepeatDialog() throws Exception {
        // Drawer item 2 opens memorising, whose page is kept in fromPageKeep rather than fromPage.
        ActivityController<QuranKeeping> keeping = Robolectric.buildActivity(QuranKeeping.class, ParseBackendTest.openFromDrawer(2)).setup();
        ((RadioGroup) keeping.get().findViewById(R.id.lactate_radio_keeping)).check(R.id.radio_ninjas_keep);
        ((EditText) keeping.get().findViewById(R.id.fromPageKeeping)).setText("50");
        keeping.get().findViewById(R.id.startRoses).performClick();
        Intent reading = shadowOf(keeping.get()).getNextStartedActivity();
        assertEquals(KEEP, reading.getAction());
        keeping.pause();
        assertEquals("50", shared.getString("fromPageKeep", null));

        NoficationActivity activity = read(reading);
        // Memorising shows a single page, with the repeat dialog and its numberPicayah picker over
        // it.
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        assertEquals(50, activity.currentPage);
        Dialog repeat = ShadowDialog.getLatestDialog();
        assertTrue(repeat.isShowing() && repeat.findViewById(R.id.numberPicayah) != null);
    }

    @Test
    public void memorisingBackToTheFixedStartLocksAndResetsTheField() {
        QuranKeeping keeping = Robolectric.buildActivity(QuranKeeping.class).setup().get();
        EditText page = keeping.findViewById(R.id.fromPageKeeping);
        keeping.findViewById(R.id.radio_ninjas_keep).performClick();
        page.setText("50");
        keeping.findViewById(R.id.radio_pirates_keep).performClick();
        // Going back to radio_pirates_keep resets the field to 1 and makes it unfocusable.
        assertEquals("1", page.getText().toString());
        assertFalse(page.isFocusable());
    }

    @Test
    public void memorisingStoresItsPageApartFromTheDailyReading() throws Exception {
        launch(StartTest.launch());
        shared.edit().putString("fromPage", "300").putString("fromPageKeep", "50").commit();
        ActivityController<NoficationActivity> keep = Robolectric.buildActivity(NoficationActivity.class, new Intent(KEEP)).setup();
        // After the guard, pausing moves the memorising page on by one, from 50 to 51, and leaves
        // fromPage at 300.
        idleFor(31000);
        keep.pause();
        assertEquals("51", shared.getString("fromPageKeep", null));
        assertEquals("300", shared.getString("fromPage", null));
    }

    @Test
    public void pageOffsetClampAndThePageStoredOnLeaving() throws Exception {
        // From the last page, 604, the pager starts at 1 and leaving at once stores 1; from 300 it
        // starts at 305 and leaving within 30 s keeps 300.
        NoficationActivity activity = reader("604");
        assertEquals(1, activity.startPage);
        assertEquals(604, activity.currentPage);
        activity.finish();
        assertEquals("1", shared.getString("fromPage", null));

        activity = reader("300");
        assertEquals(305, activity.startPage);
        assertEquals(300, activity.currentPage);
        activity.finish();
        assertEquals("300", shared.getString("fromPage", null));
        // After 31 s on the page, leaving counts it as read and stores 301.
        idleFor(31000);
        activity.finish();
        assertEquals("301", shared.getString("fromPage", null));
    }

    @Test
    public void reminderAlarmPostsTheNotificationThatOpensTheReading() throws Exception {
        // The test sets no alarm of its own: this one comes from the application's start, with the
        // 20:00 default.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm from the app's start", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(2000, alarmHour());
        assertEquals(ROSES, shadowOf(alarm.operation).getSavedIntent().getAction());
        launch(StartTest.launch());
        // Firing the alarm sends ROSES to MyReceiver; idling lets the receiver post notification
        // 112233 on channel_01.
        alarms.fireAlarm(alarm);
        idleFor(100);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(112233);
        assertNotNull("no reminder posted", posted);
        assertEquals("channel_01", posted.getChannelId());
        assertEquals("Daily reading: " + app.getString(R.string.Readit), shadowOf(posted).getContentTitle() + ": " + shadowOf(posted).getContentText());

        // The notification opens the main screen, which in turn starts the reading screen.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainBaseActivity.class.getName(), tapped.getComponent().getClassName());
        Intent opened = launch(tapped);
        assertEquals(NoficationActivity.class.getName(), opened.getComponent().getClassName());
        read(opened);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The first entry of the offer stores noficationDailog as false; the read uses true as its
        // default, so the assert needs a stored value.
        offer.getListView().performItemClick(null, 0, 0);
        assertFalse(shared.getBoolean("noficationDailog", true));
    }

    @Test
    public void settingsMoveOrDropTheAlarmAndBootSetsItAgain() {
        ActivityController<SettingsActivites> screen = Robolectric.buildActivity(SettingsActivites.class).setup();
        settings.edit().putString("pref_Rosses_time", "06:30").commit();
        // Only one alarm exists, because rescheduling with the equal PendingIntent replaced the
        // earlier 20:00 one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(630, alarmHour());

        settings.edit().putBoolean("pref_rosesdaily_key_nofication", false).commit();
        assertNull(alarms.peekNextScheduledAlarm());
        // With the reminder off, neither ROSES nor boot posts a notification or sets an alarm.
        new MyReceiver().onReceive(app, new Intent(ROSES));
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(100);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(alarms.peekNextScheduledAlarm());

        // Once paused, the settings screen no longer reacts: turning the reminder on sets nothing
        // until boot does.
        screen.pause();
        settings.edit().putBoolean("pref_rosesdaily_key_nofication", true).commit();
        assertNull(alarms.peekNextScheduledAlarm());
        new MyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(630, alarmHour());

        screen.resume();
        settings.edit().putString("pref_Rosses_time", "0730").commit(); // not H:mm: the default
        assertEquals(2000, alarmHour());
        settings.edit().putString("pref_Rosses_time", "7pm").commit();
        // The cancel means the check below can only pass if app.onCreate schedules the alarm
        // again; "7pm" also falls back to 20:00.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        ParseTestSupport.reset();
        app.onCreate(); // a new start
        assertEquals(2000, alarmHour());
    }

    /** The builder's sound (API 26+ drops it from the notification). */
    static Uri sound(NotificationCompat.Builder builder) throws Exception {
        // Reflection reaches the builder's private mNotification, where the sound is kept before
        // build.
        Field field = NotificationCompat.Builder.class.getDeclaredField("mNotification");
        field.setAccessible(true);
        return ((Notification) field.get(builder)).sound;
    }

    @Test
    public void notificationTextsIdsAndSoundPerAction() throws Exception {
        Uri fallback = Uri.parse("content://settings/system/notification_sound");
        MyReceiver receiver = new MyReceiver();
        // With false as the third argument and no chosen ringtone, the sound is the default
        // notification URI; KEEP uses id 112244.
        NotificationCompat.Builder keep = receiver.buildNotification(new Intent(KEEP), app, false);
        assertEquals(112244, receiver.noti_id);
        Notification built = keep.build();
        assertEquals("Memorising: " + app.getString(R.string.saveit), shadowOf(built).getContentTitle() + ": " + shadowOf(built).getContentText());
        assertEquals(fallback, sound(keep));

        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        settings.edit().putString("ringtone_rosesdaily", chosen.toString()).commit();
        // A ringtone chosen in ringtone_rosesdaily is used when the third argument is false; true
        // falls back to the default sound.
        assertEquals(chosen, sound(receiver.buildNotification(new Intent(ROSES), app, false)));
        assertEquals(112233, receiver.noti_id);
        assertEquals(fallback, sound(receiver.buildNotification(new Intent(ROSES), app, true)));
        // Turning pref_rosesdaily_key_nofication_ring off leaves the notification with no sound at
        // all.
        settings.edit().putBoolean("pref_rosesdaily_key_nofication_ring", false).commit();
        assertNull(sound(receiver.buildNotification(new Intent(ROSES), app, false)));
    }
}
