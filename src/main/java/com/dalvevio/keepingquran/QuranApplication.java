/*
 * Runs once per process start, before any screen: it points error reporting at the application,
 * creates the shared database manager, configures the Parse client from string resources and
 * schedules the daily reminder.
 */
package com.dalvevio.keepingquran;

import android.app.Application;

import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.util.CacheManager;
import com.parse.Parse;

/**
 * The app's start: everything the screens, services and receivers rely on is set up here first.
 */
public class QuranApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ErrorReporter.setContext(this);
		// Must come before any DatabaseManager.getInstance, which returns null until then.
		DatabaseManager.initialize(this);
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
		new CacheManager(this).refresh();
	}
}
