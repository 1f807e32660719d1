/*
 * Shows the about screen inside the base activity's content frame. It empties the frame, inflates
 * the about layout into it, titles the action bar from the drawer's fourth entry, and makes the
 * two developer text views respond to link taps.
 */
package com.dalvevio.keepingquran.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevio.keepingquran.BaseActivity;
import com.dalvevio.keepingquran.R;

@SuppressWarnings("RedundantCast")
public class AboutUS extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        onTitleSet("AboutUS");
		super.onCreate(savedInstanceState);
		LinearLayout contentFrameLayout = (LinearLayout) findViewById(R.id.content_frame);
		contentFrameLayout.removeAllViews();
		getLayoutInflater().inflate(R.layout.activity_about_us,
                contentFrameLayout);
		getSupportActionBar().setTitle(getResources().getStringArray(R.array.navegationDrawer)[3]);
		TextView firstDeveloperLink = (TextView) findViewById(R.id.osama);
		if (firstDeveloperLink != null){
			// LinkMovementMethod lets link spans in the text react to taps; the null checks skip a
			// view the layout lacks.
			firstDeveloperLink.setMovementMethod(LinkMovementMethod.getInstance());
		}
		TextView secondDeveloperLink = (TextView)findViewById(R.id.mohamed);
		if (secondDeveloperLink != null){
			secondDeveloperLink.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

}
