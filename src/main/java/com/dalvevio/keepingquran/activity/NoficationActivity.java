/*
 * Runs a reading session in the page pager, either the daily reading (Roses action) or memorising
 * (keep action), starting from the page stored in preferences and writing the reached page back.
 * The offsets are set before super.onCreate, so the PageActivity setup sees them. A page-change
 * listener then accepts one step to the next page at a time and, once pageOffset is above 1,
 * undoes changes within 30 seconds of the last accepted one. savePage runs on pause and finish,
 * and a self-disabling dialog appears when launched from a notification.
 */
package com.dalvevio.keepingquran.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.keepingquran.PageActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.service.AudioDownload;

public class NoficationActivity extends PageActivity {

	// this session's page count, the first page shown being 1; the expected item is startPage - sessionPage
	private int sessionPage = 1;
	// the preference the reached page is written to: "fromPage" or, for memorising, "fromPageKeep"
	private String pageKey = "fromPage";
	private SharedPreferences preferences;
	private long lastPageChangeTime;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// get data from intent
		preferences = getSharedPreferences("KeepinQuranShared",
				Context.MODE_PRIVATE);

		if ("com.dalvevio.keepingquran.Roses".equals(getIntent().getAction())) {
			// A stored "fromPage" of "10" gives pageOffset 9, and an absent key reads as "1",
			// giving offset 0; text that isn't a number makes parseInt throw here.
			pageOffset = Integer.parseInt(preferences.getString("fromPage",
					"1")) - 1;
		} else if ("com.dalvevio.keepingquran.keep"
				.equals(getIntent().getAction())) {
			startPage = 1;
			pageKey = "fromPageKeep";
			pageOffset = Integer.parseInt(preferences.getString("fromPageKeep",
					"1")) - 1;
			showRepeatDialog();
		}
		// Since a page is startPage + pageOffset - item, this makes item 0 page 604 at most; with
		// pageOffset 600 and startPage 10, startPage becomes 4.
		if (startPage + pageOffset > 604) {
			startPage = 604 - pageOffset;
		}

		logTag = "DaileyRosses";
		super.onCreate(savedInstanceState);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onPageScrollStateChanged(int state) {

				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					stopAudio();
					break;
				}
			}

			@Override
			public void onPageSelected(int position) {

				// A change within 30 seconds of the last accepted one is undone when pageOffset >
				// 1. After 300 ms the pager is sent back to startPage - sessionPage and a notice
				// is shown.
				if (System.currentTimeMillis() - lastPageChangeTime <= 30000L
						&& pageOffset > 1) {
					// The reset is posted instead of done inside this callback, and
					// lastPageChangeTime is left unchanged, so the 30 seconds still count from the
					// last accepted change.
					Handler handler = new Handler();

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									getString(R.string.slowRead),
									Toast.LENGTH_SHORT).show();
							viewPager.setCurrentItem(startPage - sessionPage
									);

							stopAudio();

						}
					}, 300);
				} else {
					// Otherwise only a single step is accepted. sessionPage advances, and if the
					// position is not the expected item it is rolled back and the pager is
					// returned.
					sessionPage++;
					// With startPage S, the first item is S - 1 and shows page pageOffset + 1, the
					// stored page; each accepted step lowers the item by one and raises the page
					// by one.
					if (position != (startPage - sessionPage)) {
						sessionPage--;
						viewPager.setCurrentItem(startPage - sessionPage);
					}
					// Turns the pager item back into a page number and stores it under pageKey.
					currentPage = startPage + pageOffset
							- viewPager.getCurrentItem();
					updateImportantIcon();
					// Set even when the step was rolled back, so any selection in this branch
					// restarts the 30-second window.
					lastPageChangeTime = System.currentTimeMillis();
					preferences.edit().putString(pageKey, "" + currentPage)
								.apply();
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
		});

		TextView tv = (TextView) findViewById(R.id.TextActionbar);
		if ("com.dalvevio.keepingquran.Roses".equals(getIntent().getAction())) {
			tv.setText(getResources().getStringArray(R.array.navegationDrawer)[1]);
		} else {
			if ("com.dalvevio.keepingquran.keep".equals(getIntent()
					.getAction())) {
				tv.setText(getResources().getStringArray(R.array.navegationDrawer)[2]);
			}
		}
		lastPageChangeTime = System.currentTimeMillis();
		boolean nofication = preferences.getBoolean("noficationDailog", true);
		Intent intent = getIntent();
		boolean fromNofication = intent.getBooleanExtra("notification", false);
		// The dialog needs both the "noficationDailog" preference, true by default, and a true
		// "notification" extra on the intent.
		if (nofication && fromNofication) {
			showNotificationDialog();
		}

	}

	@SuppressWarnings("deprecation")
	private void stopAudio() {
		// Acts only while the AudioDownload service reports it is running: it stops the player,
		// unbinds, stops the service and clears any selection in the page adapter.
		if (AudioDownload.isRunning) {
			audioService.stopPlayer();
			unbindAudioService();
			Intent intent = new Intent(this, AudioDownload.class);
			getBaseContext().stopService(intent);
			if (pageAdapter.hasSelection()) {
				pageAdapter.clearSelection();
			}
		}

	}

	@Override
	public void finish() {
		savePage();
		super.finish();
	}

	private void savePage() {
		// Skipped within 30 seconds of the last change when pageOffset > 1, as in onPageSelected.
		// The +1 stores the page after the shown one: item S - 1 at pageOffset 9 saves 11, where
		// onPageSelected stored 10.
		if (System.currentTimeMillis() - lastPageChangeTime > 30000L
				|| pageOffset <= 1) {
			int page = pageOffset + startPage + 1 - viewPager.getCurrentItem();
			preferences.edit().putString(pageKey, "" + page).apply();
		}
		// Item 0 with startPage + pageOffset equal to 604 means the last page is shown, so the
		// stored page starts over at "1".
		if (viewPager.getCurrentItem() == 0 && (pageOffset + startPage) == 604) {
			preferences.edit().putString(pageKey, "1").apply();
		}
	}

	@Override
	protected void onPause() {

		savePage();
		super.onPause();
	}

	private void showNotificationDialog() {
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.stopnoficationDailog);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		// Checking the item writes false, so later launches skip the dialog; unchecking writes
		// true again. The OK button only dismisses.
		builder.setMultiChoiceItems(R.array.nofication_dailog, null,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							preferences.edit()
									.putBoolean("noficationDailog", false)
									.apply();
						} else {
							preferences
									.edit()
									.putBoolean("noficationDailog", true)
									.apply();
						}

					}
				}

		);

		AlertDialog dialog = builder.create();

		dialog.setCancelable(true);

		dialog.show();

	}

}
