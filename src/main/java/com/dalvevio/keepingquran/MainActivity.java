/*
 * Puts the main tabs' pager inside BaseActivity's frame and offers a full page download when
 * DownloadManager reports unfinished page files. While a download runs, this screen is the
 * manager's listener and its callbacks move or hide the progress bar. endPagesDownload always
 * detaches the listener before it hides the bar.
 */
package com.dalvevio.keepingquran;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalvevio.keepingquran.adapter.MainPagerAdapter;
import com.dalvevio.keepingquran.service.DownloadManager;

/**
 * The main screen: the Surah, Bookmarks and Audio download tabs. When page images are missing it
 * offers to download them all and shows the download's progress.
 */
public class MainActivity extends BaseActivity implements DownloadManager.ProgressListener {
	private DownloadManager downloadManager;
	private ProgressBar pagesProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout owns content_frame, and this screen's layout is inflated into it, so the
		// ids below can only be found after this line.
		getLayoutInflater().inflate(R.layout.activity_main, (ViewGroup) findViewById(R.id.content_frame));
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.main_tabs)));
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
		pagesProgress = (ProgressBar) findViewById(R.id.pagesProgress);

		downloadManager = new DownloadManager(getApplicationContext());
		// Only the uncopletedfiles state offers the download; an indefinite snackbar stays on
		// screen until its action is used.
		if (downloadManager.getState() == DownloadManager.DownloadState.uncopletedfiles) {
			Snackbar.make(pager, R.string.download_pages, Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.download, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startPagesDownload();
						}
					}).show();
		}
	}

	private void startPagesDownload() {
		// Set before startDownload so that the first progress or failure call reaches this screen.
		downloadManager.setListener(this);
		pagesProgress.setProgress(0);
		pagesProgress.setVisibility(View.VISIBLE);
		Snackbar.make(pagesProgress, R.string.download, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.buttonDownloadAudioStop, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stopping alone would leave the bar showing; endPagesDownload also
						// detaches the listener, so late progress no longer moves the bar.
						downloadManager.stopDownload();
						endPagesDownload();
					}
				}).show();
		// Last, so that a failure reported at once (no network) hides the bar and the stop action.
		downloadManager.startDownload();
	}

	private void endPagesDownload() {
		downloadManager.setListener(null);
		pagesProgress.setVisibility(View.GONE);
	}

	/**
	 * Download progress from 0 to 100; 150 when every page is there.
	 */
	@Override
	public void onProgress(int currentProgress) {
		// For example, 40 moves the bar to 40, while 150 lies outside the bar's range and marks
		// completion instead.
		if (currentProgress == 150) {
			endPagesDownload();
			Snackbar.make(pagesProgress, R.string.pagdownloadDone, Snackbar.LENGTH_LONG).show();
		} else {
			pagesProgress.setProgress(currentProgress);
		}
	}

	/**
	 * The download failed.
	 */
	@Override
	public void onDownloadFailed() {
		endPagesDownload();
		Snackbar.make(pagesProgress, R.string.notdownloadmsg, Snackbar.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the reference the manager keeps to this screen, so callbacks after destruction
		// never touch its views.
		downloadManager.setListener(null);
	}
}
