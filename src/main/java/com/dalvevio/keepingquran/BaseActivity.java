/*
 * Provides the shared screen frame for the app's activities: a navigation drawer whose list comes
 * from the navegationDrawer string array, an action bar toggle for it, a search field and an
 * options menu. A drawer tap first records the position, then handleNavigation fills the nevIntent
 * field, and only after that does the click listener add task flags and start it, so these steps
 * must run in that order. The recorded position is read again when the drawer closes, to title the
 * action bar from the same array. The options menu offers a page-jump dialog and settings, and
 * both are hidden while the drawer is open.
 */
package com.dalvevio.keepingquran;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevio.keepingquran.activity.AboutUS;
import com.dalvevio.keepingquran.activity.QuranKeeping;
import com.dalvevio.keepingquran.activity.RosesDaily;
import com.dalvevio.keepingquran.activity.SearchableActivity;
import com.dalvevio.keepingquran.activity.SettingsActivites;
import com.dalvevio.keepingquran.activity.SupportUS;
import com.dalvevio.keepingquran.activity.TranslationSugestion;
import com.dalvevio.keepingquran.session.AppSession;
import com.dalvevio.keepingquran.util.NumberPicker;

public class BaseActivity extends AppCompatActivity{
	private ListView drawerList ;
	private ActionBarDrawerToggle drawerToggle ;
	private DrawerLayout drawerLayout ;
	/**
	 * Built by handleNavigation and launched by the drawer click listener; it keeps its last value
	 * when a position assigns no new intent.
	 */
	private Intent nevIntent;
	/**
	 * Index of the last tapped drawer entry; it starts at 0, so the first title shown on close is
	 * the array's first entry.
	 */
	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		// set up the drawer's list view with items and click listener

		String[] navegationTitles =this.getResources().getStringArray(R.array.navegationDrawer);

		// The layout must contain drawer_layout, left_drawer and search_view, since each lookup is
		// cast and used without a null check.
		drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		drawerList = (ListView) this.findViewById(R.id.left_drawer);

		drawerList.setAdapter(new ArrayAdapter<String>(
				this,android.R.layout.simple_list_item_1,navegationTitles));
		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The two string resources are the content descriptions announced for opening and closing
		// the drawer.
		drawerToggle = new ActionBarDrawerToggle(
				this,  drawerLayout,
				R.string.TextReaderDownload, 
				R.string.Surahdonloadedcomplet 

				) {

			public void onDrawerClosed(View view) {
				// Indexes the same array the adapter shows, so a selectedPosition of 3 gives the
				// fourth entry as the title.
				getSupportActionBar().setTitle(getResources().getStringArray(R.array.navegationDrawer)[selectedPosition]);

				// Invalidating makes the system call onPrepareOptionsMenu again, which shows or
				// hides the menu items for the drawer's new state.
				BaseActivity.this.invalidateOptionsMenu();
			}
			public void onDrawerOpened(View view) {
				BaseActivity.this.invalidateOptionsMenu();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);

		// Needs a theme that supplies a support action bar, since getSupportActionBar would
		// otherwise return null here.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setupSearch();
	}

	private void setupSearch() {
		final TextView view = (TextView) this.findViewById(R.id.search_view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch(v);
			}
		});
	}

	private void openSearch(View search) {
		Intent intent = new Intent(this,SearchableActivity.class);
		// Pairs the tapped search view with the transition name from resources, so the search
		// screen animates from it when its own view carries the same name.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation
				(this, Pair.create(search, getString(R.string.serch_item_transition)));
		ActivityCompat.startActivity(this, intent, options.toBundle());
	}

	protected void onTitleSet(String title) {

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides both actions while the drawer is open; the main menu must define both ids, or
		// findItem returns null and setVisible throws.
		boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
		menu.findItem(R.id.action_moveto).setVisible(!drawerOpen);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);

		return super.onPrepareOptionsMenu(menu);
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedPosition =  position;
			handleNavigation(position);
			// Entries 0 to 4 become the root of a fresh task and clear the back stack. For
			// example, tapping 2 builds the QuranKeeping intent and replaces the whole stack with
			// it.
			if(position<5) {
				nevIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			// Position 8 logs out in handleNavigation and builds no intent, so nothing is started
			// for it.
			if(position!=8){
				startActivity(nevIntent);
			}

		}

		
	}
	/**
	 * Action takes place when left navigation item is clicked.
	 */
	private void handleNavigation(int position) {
		// Positions follow the order of the navegationDrawer array; a position with no case leaves
		// nevIntent as it was.
		switch(position){
		case 0:
			nevIntent= new Intent(getApplicationContext(),MainActivity.class);
			break;
		case 1:
			nevIntent= new Intent(getApplicationContext(),RosesDaily.class);
			break;
		case 2:
			nevIntent= new Intent(getApplicationContext(),QuranKeeping.class);
			break;
		case 3:
			nevIntent= new Intent(getApplicationContext(),AboutUS.class);
			break;
		case 4:
			// Sends the share text as plain text to any app that accepts ACTION_SEND.
			nevIntent = new Intent(Intent.ACTION_SEND);
			nevIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareApp));

			nevIntent.setType("text/plain");
			break;
		case 5:
			nevIntent = new Intent(getApplicationContext(),TranslationSugestion.class);
			break;
		case 6:
			nevIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
			break;
		case 7:
			nevIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
			break;
		case 8:
			// Logs out and clears the session, then closes the drawer instead of leaving the
			// screen.
			AppSession.getInstance(this).logout(this);
			AppSession.getInstance(this).clear();
			drawerLayout.closeDrawers();
			break;
		case 9:
			nevIntent = new Intent(getApplicationContext(),SupportUS.class);
			// Adds the same clear-task flags that the listener adds below position 5, since 9
			// falls outside that range.
			nevIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarding keeps the toggle's indicator in step after a configuration change such as
		// rotation.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...

	    switch (item.getItemId()) {
	    case R.id.action_moveto:
			showMoveToDialog();
	       return true;
	    case R.id.action_settings:
			startActivity(new Intent(this,SettingsActivites.class));
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	private void showMoveToDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflated with no parent because the dialog provides the container for the view.
		View view =inflater.inflate(R.layout.moveto_layout, null);
		builder.setView(view);
		final NumberPicker picker =(NumberPicker)view.findViewById(R.id.numberPicker);
		// Limits the choice to pages 1 to 604.
		picker.setMaxValue(604);
		picker.setMinValue(1);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   int page =picker.getValue();
				   Intent intent =new Intent(getBaseContext(),PageActivity.class);
				   // The extra key is spelled postion, so any reader of this intent must use that
				   // exact spelling.
				   intent.putExtra("postion",page);
				   BaseActivity.this.startActivity(intent);
			   }
			  });
			  // Cancel only dismisses the dialog, which AlertDialog does on any button tap.
			  builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			    // User cancelled the dialog
		   }
	  });
	  builder.show();
	}
	 @Override
	  public void onBackPressed()
	 {
	  
	     // Back first closes an open drawer, and it leaves the activity only when the drawer is
	     // already closed.
	     if(drawerLayout.isDrawerOpen(drawerList)) {
	    	 drawerLayout.closeDrawer(drawerList);
	     }else {
	         super.onBackPressed();
	     }
	  
	 }

}
