/*
 * Lets the user pick a reciter and a set of surahs, then starts the AudioSurahDownload service for
 * them or asks a running download to stop. Surah names are read once from the database into a
 * checked list whose row 0 is a select-all toggle, and the adapter reads the flag that toggle
 * drives as rows are drawn. A button click either checks permission and connectivity and starts
 * the service, or sends a local broadcast on the "Audio" action. A receiver, registered in
 * onResume and removed in onStop, resets the button label when the service broadcasts on
 * "AudioSurahDownload".
 */
package com.dalvevio.keepingquran.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.service.AudioSurahDownload;
import com.dalvevio.keepingquran.util.ConnectionChecker;

import java.util.ArrayList;

public class AudioDownloadFragment extends Fragment {
	private Button downloadButton;
	private ListView surahList;
	private Spinner readerSpinner;
	/**
	 * Spinner position of the chosen reciter, set by the spinner listener and sent with the
	 * service intent as "Reader".
	 */
	private int readerIndex;
	/**
	 * Row 0 holds the select-all label and later rows hold surah names in cursor order, so cursor
	 * row i shows at list position i + 1.
	 */
	private final ArrayList<String> surahNames = new ArrayList<>();
	/**
	 * True while the select-all row is toggled on; the adapter and setAllChecked both read it.
	 */
	private boolean selectAll = false;
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast on the registered action resets the label to the start text, whatever
			// extras it carries.
			if (downloadButton != null) downloadButton.setText(R.string.buttonDownloadAudio);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_audio_downloade, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up in the activity, not in this fragment's own view, so these ids must
		// be unique in the activity's layout.
		downloadButton = (Button) getActivity().findViewById(R.id.buttonDownloadAudio);
		surahList = (ListView) getActivity().findViewById(R.id.gridViewAudioDownload);
		surahList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Cursor cursor = DatabaseUtils.getSurahsCursor(DatabaseManager.getInstance().getDatabase());
		// Added before any surah name so the select-all entry is always row 0.
		surahNames.add(getString(R.string.select_all));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Column 1 of each surah cursor row is used as the display name.
			surahNames.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, surahNames){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Rows are checked only as they are drawn, so turning select-all on marks just the
				// rows the list renders after the refresh. getCheckedSurahs covers the rest by
				// treating a checked row 0 as all rows.
				if (selectAll) surahList.setItemChecked(position, selectAll);
				// While select-all is on, surah rows are disabled so they cannot be unchecked one
				// by one. Row 0 stays enabled so it can switch the mode back off.
				if (position >= 1) {
					view.setEnabled(!selectAll);
					view.setFocusable(selectAll);
				} else {
					view.setEnabled(true);
					view.setFocusable(false);
				}
				return view;
			}
		};
		surahList.setAdapter(adapter);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static isRunning flag decides whether this click starts or stops a download;
				// startDownload sets it to true.
				if (!AudioSurahDownload.isRunning) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// When the permission is missing, only the request is made and this
							// click does not start the download.
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
						} else startDownload();
					} else startDownload();
				} else {
					// A running download is asked to stop through a local broadcast on the "Audio"
					// action with a "Stope" extra.
					Intent stopDown = new Intent("Audio");
					stopDown.putExtra("Stope", false);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(stopDown);
				}
			}
		});
		surahList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position,  long id) {
				if (position == 0) {
					// setAllChecked reads this flag instead of its argument, so the flag must be
					// flipped first. Turning it off then unchecks every surah row, while turning
					// it on relies on the redraw in getView.
					selectAll = !selectAll;
					if (!selectAll) setAllChecked(false);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Sets the checked state of every surah item (all but the first row)
	 * to the current select-all flag.
	 * @param checked not used; the select-all flag decides the state
	 */
	private void setAllChecked(boolean checked) {
		for (int i = 1; i < surahList.getCount(); i++) surahList.setItemChecked(i, selectAll);
	}

	/**
	 * Builds the list of positions to download from the ListView's checked positions. Index i is
	 * added when row i is checked, and every index from 0 to 114 is added when row 0 is checked.
	 * For example, with rows 3 and 5 checked and row 0 unchecked, the result is [3, 5].
	 */
	private ArrayList<Integer> getCheckedSurahs(SparseBooleanArray selected) {
		ArrayList<Integer> checked = new ArrayList<>();
		for (int i = 0; i < 115; i++) {
			if (selected.get(i) || selected.get(0)) checked.add(i);
		}
		return checked;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onStop, so label updates arrive only while the fragment
		// is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("AudioSurahDownload"));
		final SharedPreferences preferences = getActivity().getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE);
		readerSpinner = (Spinner) getActivity().findViewById(R.id.spinnerAudioDownload);
		// -1 means no choice has been saved, which leaves the spinner at its default selection.
		int lastChosen = preferences.getInt("userChoiceSpinner", -1);
		if (lastChosen != -1) readerSpinner.setSelection(lastChosen);
		readerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The field and the saved preference hold the same position; the preference
				// restores the spinner on the next resume.
				readerIndex = position;
				int spinnerIndex = readerSpinner.getSelectedItemPosition();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("userChoiceSpinner", spinnerIndex);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The label is set again from the shared flag, since a download may have started or ended
		// while the receiver was unregistered.
		if (AudioSurahDownload.isRunning) downloadButton.setText(R.string.buttonDownloadAudioStop);
		else downloadButton.setText(R.string.buttonDownloadAudio);
	}

	private void startDownload() {
		// With no connection, only a toast is shown and the running flag stays unchanged.
		if (ConnectionChecker.isConnected(getActivity(), true)) {
			downloadButton.setText(R.string.buttonDownloadAudioStop);
			Intent downLoadintent = new Intent(getView().getContext(), AudioSurahDownload.class);
			downLoadintent.putExtra("Reader", readerIndex);
			// Checked positions are turned into a list of row indexes and passed as the "sourahes"
			// extra.
			downLoadintent.putExtra("sourahes", getCheckedSurahs(surahList.getCheckedItemPositions()));
			getActivity().startService(downLoadintent);
			// Set right after the service starts, so the next button click sends the stop
			// broadcast instead.
			AudioSurahDownload.isRunning = true;
		} else Toast.makeText(getActivity(), R.string.audiodownloadingfail, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Balances the registration made in onResume.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("a", true);
		super.onSaveInstanceState(outState);
	}
}
