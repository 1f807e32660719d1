/*
 * Lets the user set where memorising starts and launches it. A radio group picks between a locked
 * mode and one where a start page is typed. The page is kept under "fromPageKeep" in the shared
 * preferences that NoficationActivity reads for the keep action. The field is checked on focus
 * loss and again on pause, and onResume restores the field and the choice before attaching the
 * listeners.
 */
package com.dalvevio.keepingquran.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalvevio.keepingquran.BaseActivity;
import com.dalvevio.keepingquran.R;

@SuppressWarnings("RedundantCast")
public class QuranKeeping extends BaseActivity {

	private SharedPreferences preferences;
	private EditText pageInput;
	private RadioGroup modeGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        onTitleSet("QuranKeeping");
		super.onCreate(savedInstanceState);
		LinearLayout contentFrameLayout = (LinearLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_quran_keeping,
                contentFrameLayout);
		getSupportActionBar().setTitle(getResources().getStringArray(R.array.navegationDrawer)[2]);
		preferences = getSharedPreferences("KeepinQuranShared",
				Context.MODE_PRIVATE);
		pageInput = (EditText) findViewById(R.id.fromPageKeeping);
        modeGroup = (RadioGroup) findViewById(R.id.lactate_radio_keeping);


		Button startDialy = (Button) findViewById(R.id.startRoses);
		startDialy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keep action makes NoficationActivity start from the stored "fromPageKeep"
				// page.
				Intent myIntent = new Intent(getBaseContext(),
						NoficationActivity.class);
				myIntent.setAction("com.dalvevio.keepingquran.keep");
				startActivity(myIntent);
			}
		});
	}

	@Override
	public void onPause() {
		try {

			// The typed page is saved only in the radio_ninjas_keep mode. Non-numeric text or a
			// page outside 1..604 shows an error toast instead of saving.
			if (modeGroup.getCheckedRadioButtonId() == R.id.radio_ninjas_keep) {
				// Throwing NumberFormatException for a range error lets the one catch handle both
				// cases: "700" parses but is thrown, and nothing is stored.
				int page = Integer.parseInt(pageInput.getText().toString());
				if (page > 604 || page < 1)
					throw new NumberFormatException();
				preferences.edit().putString("fromPageKeep", "" + page).apply();
			}
		} catch (RuntimeException e) {
			Toast.makeText(getBaseContext(), getString(R.string.valueEror),
					Toast.LENGTH_LONG).show();
		}
		super.onPause();

	}

	@Override
	public void onResume() {
		// Refilled from the stored page on each resume, "1" if none.
		pageInput.setText(preferences.getString("fromPageKeep", "1"));
		pageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, text outside 1..604 or not a number is replaced by the stored
				// page with a toast, while a valid page is stored at once.
				if (!hasFocus) {
					try {
						if (Integer.parseInt(pageInput.getText().toString()) > 604
								|| Integer.parseInt(pageInput.getText()
								.toString()) < 1) {
							pageInput.setText(preferences.getString(
									"fromPageKeep", "1"));
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.frompagetext) + "604",
									Toast.LENGTH_LONG).show();

						} else {
							String line = pageInput.getText().toString();
							preferences.edit()
									.putString("fromPageKeep", line).apply();
						}
					} catch (NumberFormatException e) {
						pageInput.setText(preferences.getString(
								"fromPageKeep", "1"));
						Toast.makeText(getApplicationContext(),
								getString(R.string.frompagetext) + "604",
								Toast.LENGTH_LONG).show();

					}
				}

			}
		});

		// The saved radio id, by default the pirates button, is checked before the listener below
		// exists, so on the first resume it isn't written back; the test that follows locks the
		// field as the listener would.
		modeGroup.check(preferences.getInt("radioGroupkeep", R.id.radio_pirates_keep));

		if (modeGroup.getCheckedRadioButtonId() == R.id.radio_pirates_keep) {
			pageInput.setFocusableInTouchMode(false);
		}

		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each change is persisted; ninjas mode refills and unlocks the field, and pirates
				// mode locks it.
				preferences.edit().putInt("radioGroupkeep", checkedId).apply();
				switch (checkedId) {
				case R.id.radio_ninjas_keep:
					pageInput.setText(preferences.getString("fromPageKeep",
							"1"));
					pageInput.setFocusableInTouchMode(true);
					pageInput.setFocusable(true);
					break;

				case R.id.radio_pirates_keep:
					pageInput.setText(preferences.getString("1", "1"));
					pageInput.setFocusable(false);
					pageInput.setFocusableInTouchMode(false);
					break;
				default:
					break;
				}}});
		super.onResume();
	}

}
