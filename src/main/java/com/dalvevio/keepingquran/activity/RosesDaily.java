/*
 * Shows the daily reading screen. It inflates its layout into the base activity's content frame,
 * titles the action bar from drawer entry 1, and fills a tab pager whose titles come from the
 * RosesDailyPager array.
 */
package com.dalvevio.keepingquran.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.dalvevio.keepingquran.BaseActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.adapter.TitledPagerAdapter;

@SuppressWarnings("RedundantCast")
public class RosesDaily extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        onTitleSet("RosesDaily");
		super.onCreate(savedInstanceState);
		LinearLayout contentFrameLayout = (LinearLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_roses_daily,
                contentFrameLayout);
		getSupportActionBar().setTitle(getResources().getStringArray(R.array.navegationDrawer)[1]);
		ViewPager pager = (ViewPager) findViewById(R.id.pager_roses);
		pager.setAdapter(new TitledPagerAdapter(getSupportFragmentManager(),getResources().getStringArray(R.array.RosesDailyPager)));
        // Keeps three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
	}



}
