/*
 * Handles boot and daily reminder broadcasts, and turns the reminder into a notification that
 * reopens the app through MainBaseActivity. On boot it only refreshes the cache; on the Roses
 * action it waits for the database through DatabaseInstaller and then posts. Both paths run only
 * while the pref_rosesdaily_key_nofication preference is on, which defaults to true.
 * buildNotification writes the noti_id field as it picks the title and sound, and posting reads
 * that field afterwards, so the build must come before notify.
 */
package com.dalvevio.keepingquran;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dalvevio.keepingquran.data.database.DatabaseCopyTask;
import com.dalvevio.keepingquran.data.database.DatabaseInstaller;
import com.dalvevio.keepingquran.util.AppConstants;
import com.dalvevio.keepingquran.util.CacheManager;
import com.parse.ParseObject;

public class MyReceiver extends BroadcastReceiver {
	/**
	 * Notification id shared by build and post; it stays 0 for an action that matches neither
	 * branch in buildNotification.
	 */
	int noti_id=0;
	@Override
	public void onReceive(final Context context, final Intent intent) {
		LogUtil.error("MyReceiver", "onReceive ");
	// The notification extra marks the launch as coming from a notification, and keeping the
	// action sends it past MainBaseActivity's ACTION_MAIN check to NoficationActivity.
	final Intent startIntent = new Intent(context, MainBaseActivity.class);
		startIntent.setAction(intent.getAction());
		startIntent.putExtra("notification",true);
	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && sharedPref.getBoolean("pref_rosesdaily_key_nofication",true)) {
				new CacheManager(context).refresh();
			}else if("com.dalvevio.keepingquran.Roses".equals(intent.getAction())&&
		sharedPref.getBoolean("pref_rosesdaily_key_nofication",true)){
				openDatabaseAndNotify(startIntent,context);
			}

	}

	private void openDatabaseAndNotify(final Intent startIntent, final Context context){
		// Does nothing while a database copy is running, so that reminder is not shown.
		if (!DatabaseCopyTask.isCopying()) {
			DatabaseInstaller installer = new DatabaseInstaller(context);
			// A ready database posts at once; the listener covers the case where the installer
			// reports its result later.
			if (installer.getState() == DatabaseInstaller.InstallState.READY)
				postNotification(startIntent,context);

			installer.setListener(new DatabaseInstaller.InstallListener() {
                @Override
                public void onInstallResult(boolean succes, Exception error) {
                    if (succes)
                        postNotification(startIntent, context);
                    else
                        ErrorReporter.addErrorDetails(error, "MyReceiver.complete", new ParseObject("DataBaseError")).saveEventually();
                }
            });
		}
	}

	private void postNotification(Intent startIntent, Context context) {
		NotificationCompat.Builder mBuilder = buildNotification(startIntent, context,false);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		createChannel(mNotificationManager);
		try {
			// Any exception while posting leads to one retry that uses the default sound; a
			// failure on that retry is not caught.
			mNotificationManager.notify(noti_id, mBuilder.build());
		} catch (Exception e) {
			postNotificationFallback(startIntent,context);
		}
	}

	private void createChannel(NotificationManager mNotificationManager) {
		// Channels exist only from Android O onward; the id channel_01 matches the one given to
		// every builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(
					"channel_01", AppConstants.CHANNEL_NAME, importance);

			mChannel.enableLights(true);
			mChannel.setShowBadge(true);
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}
	/**
	 * Builds the notification again with the system default sound and posts it.
	 */
	private void postNotificationFallback(Intent startIntent, Context context) {
		NotificationCompat.Builder mBuilder = buildNotification(startIntent, context,true);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		createChannel(mNotificationManager);
		mNotificationManager.notify(noti_id, mBuilder.build());
	}
	/**
	 * Builds a notification.
	 *
	 * @param i
	 *            the intent the notification posts.
	 * @param context
	 *            the context used to build the notification.
	 * @param useDefaultSound
	 *            whether to use the system default sound instead of the chosen ringtone.
	 * @return a new notification builder.
	 */
	public NotificationCompat.Builder buildNotification(Intent i,Context context,
			boolean useDefaultSound){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "channel_01")
						.setSmallIcon(R.drawable.ic_stat_name)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

		//this section if created for Roses Daily
		if("com.dalvevio.keepingquran.Roses".equals(i.getAction())) {
			mBuilder.setContentTitle(context.getResources().getStringArray(R.array.navegationDrawer)[1])
					.setContentText(context.getString(R.string.Readit));
			noti_id=112233;
			// Sound is set only while the ring preference is on (default true); otherwise the
			// notification carries no sound of its own.
			if(sharedPref.getBoolean("pref_rosesdaily_key_nofication_ring",true)){
			if (useDefaultSound) {

				mBuilder.setSound(Uri.parse("content://settings/system/notification_sound"));
			} else {
				// Uses the ringtone chosen in settings, and falls back to the system notification
				// sound URI when none is stored.
				mBuilder.setSound(Uri.parse(sharedPref.getString("ringtone_rosesdaily", "content://settings/system/notification_sound")));
			}
			}
		}	//this section if created for keep it
		if("com.dalvevio.keepingquran.keep".equals(i.getAction())) {
			mBuilder.setContentTitle(context.getResources().getStringArray(R.array.navegationDrawer)[2])
					.setContentText(context.getString(R.string.saveit));
			noti_id=112244;
            if(sharedPref.getBoolean("pref_keep_key_nofication_ring",true)){
			if (useDefaultSound) {
				mBuilder.setSound(Uri.parse("content://settings/system/notification_sound"));
			} else {
				mBuilder.setSound(Uri.parse(sharedPref.getString("ringtone_keep", "content://settings/system/notification_sound")));
			}}
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
		// its extras with the new ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		// Auto-cancel removes the notification once the user taps it.
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		return mBuilder ;
	}
}
