/*
 * Lists the surahs read from the database in a RecyclerView and opens PageActivity for the tapped
 * one. The list is read while the database is open, and the database is closed before the adapter
 * is attached, so the adapter works only from the returned list. On Android M and later a tap
 * first needs write access to external storage; without it, only the permission request is made.
 */
package com.dalvevio.keepingquran.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvevio.keepingquran.PageActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.adapter.SurahListAdapter;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;

public class SurahFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_surah, container, false);
		setUserVisibleHint(true);
		// Tags the root view so it can be found with findViewWithTag("FrSurah").
		v.setTag("FrSurah");
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.fr_suroh_list);
		// A fixed size lets the RecyclerView skip re-measuring itself when item content changes.
		recyclerView.setHasFixedSize(true);
		recyclerView.setScrollbarFadingEnabled(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		SurahListAdapter surahListAdapter = new SurahListAdapter(DatabaseUtils.getSurahList(DatabaseManager.getInstance().openDatabase()));
		DatabaseManager.getInstance().closeDatabase();
		recyclerView.setAdapter(surahListAdapter);
		surahListAdapter.setOnItemClickListener(new SurahListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int postion) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
					} else {
						openSurah(postion,view);
					}
				} else openSurah(postion,view);
			}
		});
	}

	private void openSurah(int position, View v){
		// A short toast shows the raw position number before the page opens.
		Toast.makeText(v.getContext(), position + "", Toast.LENGTH_SHORT).show();
		Intent i = new Intent(v.getContext(), PageActivity.class);
		// The position is sent under the key "postion", spelled this way, so the receiving
		// activity must read the same key.
		i.putExtra("postion", position);
		startActivity(i);
	}
}
