/*
 * Keeps the session settings and timestamps in a private preferences file; the object itself holds
 * no state, so every instance sees the same record. Settings from create are written only when
 * start applies them. begin records a session only once the enabled flag has been stored that way.
 * logout stamps an end only on a session that was begun.
 */
package com.dalvevio.keepingquran.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reading session, kept as a record in the app's preferences: its settings (from create ...
 * start), the screen that began it and when, and when it ended.
 */
public class AppSession {
	private static final String PREFS = "AppSession";
	private final SharedPreferences record;

	private AppSession(Context context) {
		record = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static AppSession getInstance(Context context) {
		// A new wrapper on each call does no harm, because all the state lives in the preferences.
		return new AppSession(context);
	}

	/**
	 * The returned builder holds a single editor, and nothing is written until start.
	 */
	public static Settings create(Context context) {
		return new Settings(getInstance(context).record);
	}

	/**
	 * Begins the session for the given screen, when the session is enabled.
	 */
	public static void begin(Activity activity) {
		SharedPreferences record = getInstance(activity).record;
		if (record.getBoolean("enabled", false)) {
			record.edit().putString("screen", activity.getClass().getName())
					.putLong("begun", System.currentTimeMillis())
					.remove("ended")
					.apply();
		}
	}

	public void logout(Activity activity) {
		// Without a begin time there is no session to end, so nothing is written.
		if (record.contains("begun")) {
			record.edit().putLong("ended", System.currentTimeMillis()).apply();
		}
	}

	public void clear() {
		record.edit().clear().apply();
	}

	public static class Settings {
		private final SharedPreferences.Editor editor;

		private Settings(SharedPreferences record) {
			editor = record.edit();
		}

		public Settings setMaxRetries(int maxRetries) {
			editor.putInt("maxRetries", maxRetries);
			return this;
		}

		public Settings setDelay(int delay) {
			editor.putInt("delay", delay);
			return this;
		}

		public Settings setLevel(int level) {
			editor.putInt("level", level);
			return this;
		}

		public Settings setEnabled(boolean enabled) {
			editor.putBoolean("enabled", enabled);
			return this;
		}

		public Settings setVerbose(boolean verbose) {
			editor.putBoolean("verbose", verbose);
			return this;
		}

		public void start() {
			// apply writes to disk in the background, but readers of the same preferences see the
			// values at once.
			editor.apply();
		}
	}
}
