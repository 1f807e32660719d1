/*
 * Turns two default-preference settings into one repeating RTC_WAKEUP alarm. refresh reads the
 * on/off flag and the time, works out the next trigger and schedules it. clear cancels through the
 * same PendingIntent before refreshing. reminder builds an equal intent every time, so each call
 * addresses the same alarm instead of adding another.
 */
package com.dalvevio.keepingquran.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvevio.keepingquran.MyReceiver;

import java.util.Calendar;

/**
 * Keeps the daily reading reminder: a daily alarm that sends com.dalvevio.keepingquran.Roses to
 * MyReceiver at the time in "pref_Rosses_time" (HH:mm).
 */
public class CacheManager {
	private final Context context;

	public CacheManager(Context context) {
		this.context = context;
	}

	private PendingIntent reminder() {
		Intent intent = new Intent(context, MyReceiver.class).setAction("com.dalvevio.keepingquran.Roses");
		// Request code 0, with the same action and target, makes the PendingIntent match across
		// calls, so setRepeating replaces the old alarm and cancel finds it.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Sets the alarm when the reminder is on; the first one rings at the next occurrence of the
	 * chosen time (20:00 when the setting is not a time).
	 */
	public void refresh() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing setting counts as on; when the reminder is off, refresh leaves any alarm
		// already set, and only clear removes it.
		if (!settings.getBoolean("pref_rosesdaily_key_nofication", true)) {
			return;
		}
		String[] time = settings.getString("pref_Rosses_time", "20:00").split(":");
		// A time that does not read as hours:minutes is taken as the default.
		if (time.length != 2 || !time[0].trim().matches("[01]?\\d|2[0-3]") || !time[1].trim().matches("[0-5]?\\d")) {
			time = new String[]{"20", "00"};
		}
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
		next.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time already reached today, or equal to now, moves to tomorrow: at 21:00, a 20:00
		// setting first rings the next day at 20:00.
		if (next.getTimeInMillis() <= System.currentTimeMillis()) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, reminder());
	}

	/**
	 * Drops the alarm, then sets it again from the current settings.
	 */
	public void clear() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(reminder());
		refresh();
	}
}
