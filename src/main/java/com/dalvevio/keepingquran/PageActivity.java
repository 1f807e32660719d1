/*
 * A page reader that shows Quran pages in a ViewPager, highlights verses, plays recitation through
 * the bound AudioDownload service and shows translations in tooltips anchored to verses. Touch
 * callbacks from PageFragment are hit-tested against verse positions into AnchorRect objects,
 * which either collect a start/end range in selectedVerses or feed a translation tooltip. A verse
 * range becomes translationCursor, which is handed to the service once it connects and is then no
 * longer held here. The service reports back through onStateChanged and the onProgress methods,
 * and playState decides which bottom-toolbar menu items onPrepareOptionsMenu shows. Playback must
 * go through startAudioService, which starts and then binds the service; onStop unbinds and
 * onStart rebinds after a short delay, so a running session survives the activity leaving the
 * screen.
 */
package com.dalvevio.keepingquran;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.keepingquran.activity.SettingsActivites;
import com.dalvevio.keepingquran.adapter.QuranPagerAdapter;
import com.dalvevio.keepingquran.adapter.ReadingPosition;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.data.translation.TranslationDatabase;
import com.dalvevio.keepingquran.ext.SatelliteItem;
import com.dalvevio.keepingquran.ext.SatelliteMenu;
import com.dalvevio.keepingquran.fragment.PageFragment;
import com.dalvevio.keepingquran.service.AudioDownload;
import com.dalvevio.keepingquran.service.AudioDownload.PlaybackState;
import com.dalvevio.keepingquran.service.DatabaseDwonload;
import com.dalvevio.keepingquran.session.AppSession;
import com.dalvevio.keepingquran.supertooltips.ToolTipBuilder;
import com.dalvevio.keepingquran.supertooltips.ToolTipRelativeLayout;
import com.dalvevio.keepingquran.supertooltips.ToolTipView;
import com.dalvevio.keepingquran.util.AnchorRect;
import com.dalvevio.keepingquran.util.DisplayUtil;
import com.dalvevio.keepingquran.util.NumberPicker;
import com.dalvevio.keepingquran.util.PageTransformer;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.dalvevio.keepingquran.util.TranslationChecker;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the listener for its own toolbar buttons, for page touch events from PageFragment, for
 * playback callbacks from AudioDownload and for tooltip clicks, so every one of these paths ends
 * in methods of this class.
 */
public class PageActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, PageFragment.PageActionListener, AudioDownload.PlaybackCallback, ToolTipView.OnToolTipViewClickListener {
    protected ViewPager viewPager = null;
    protected QuranPagerAdapter pageAdapter;
    protected AudioDownload audioService = null;
    /**
     * Pager positions count down from startPage: the page at position p is startPage + pageOffset
     * - p, so with 604 and 0, position 0 shows page 604 and position 603 shows page 1.
     */
    protected int startPage = 604;
    protected int pageOffset = 0;
    /**
     * Recomputed from the pager position whenever a page is selected; used for the important flag,
     * the share image path, the playback start page and every logged label.
     */
    protected int currentPage = 0;
    protected String logTag = "PageActivity";

    private SatelliteMenu satelliteMenu;
    /**
     * Holds the verses the user picked, kept ordered by page and then verseId so index 0 is the
     * range start and the last entry the range end; also used as the lock for satellite menu
     * clicks.
     */
    private final ArrayList<AnchorRect> selectedVerses = new ArrayList<AnchorRect>();
    /**
     * Kept in fields because binding is asynchronous: onServiceConnected reads these and
     * surahRepeatCount later to configure the service.
     */
    private int ayahRepeatCount;
    /**
     * True only between onServiceConnected and unbindAudioService, so unbinding happens once and
     * onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private SharedPreferences prefs;
    private Animation showAnimation;
    private Animation hideAnimation;
    private Spinner readerSpinner;
    private int readerChoice;
    private Toolbar toolbar;
    /**
     * Covers both the action bar and the bottom toolbar layout; toolbar menu clicks are ignored
     * while it is false.
     */
    private boolean toolbarVisible = true;
    private ImageButton importantButton;
    private ImageButton nightModeButton;
    private boolean nightMode;
    /**
     * Drives menu visibility in onPrepareOptionsMenu and is also passed into the service by
     * configure, so callers set Save before starting playback to get saving mode.
     */
    private PlaybackState playState = PlaybackState.Normale;
    private int surahRepeatCount = 0;
    /**
     * Verse rows for the chosen range. It is given to the service on connect and then set to null;
     * every path that drops a selection without playing closes it here instead.
     */
    private Cursor translationCursor;
    // important menu setting flag
    private boolean isImportant;
    private String translation;
    /**
     * Opened lazily by ensureTranslationDb for the current translation; set back to null when the
     * user picks another translation so the next call opens the new file.
     */
    private TranslationDatabase databaseHelper;
    private SharedPreferences settings;
    private ToolTipRelativeLayout toolTipLayout;
    private ToolTipBuilder toolTipBuilder;
    /**
     * toolTipBuilder is reused so later tooltips only change text; null makes showTooltip build a
     * new one with the current colour and text size settings.
     */
    private ToolTipView toolTipView;
    /**
     * While true, a long-press shows the verse's translation instead of adding to the range, and
     * the satellite menu stays closed.
     */
    private boolean translationMode = false;

    /**
     * Maps a state reported by the service onto the screen: Normale unbinds and clears the
     * highlight, both failure states bring the toolbars back, clear the highlight and unbind a
     * running service, and DownLoading only brings the toolbars back so the progress item can be
     * seen. Any other state only updates playState, and the menu is rebuilt only when the state
     * actually changes, so repeated reports cost nothing.
     */
    private void applyPlayState(PlaybackState newState) {
        switch (newState) {
            case Normale: {
                unbindAudioService();
                if (pageAdapter.hasSelection()) {
                    pageAdapter.clearSelection();
                }
                break;
            }
            case NoSpaceFailDwonLoad:
            case FaileDwonLad: {
                if (!toolbarVisible) {
                    setToolbarsHidden(false);
                }
                if (pageAdapter.hasSelection()) {
                    pageAdapter.clearSelection();
                }
                try {
                    if (AudioDownload.isRunning) {
                        unbindAudioService();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                break;
            }
            case DownLoading: {
                if (!toolbarVisible) {
                    setToolbarsHidden(false);
                }
                break;
            }

        }
        if (playState!=newState){
            playState = newState;
            invalidateOptionsMenu();

        }}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView; the overlay
        // lets the action bar float over the pages, so hiding it does not resize the pager.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        settings = PreferenceManager.getDefaultSharedPreferences(PageActivity.this);
        // Opened once here and closed once in onDestroy; the important flag, verse lookups and
        // range cursors all read through this shared database.
        DatabaseManager.getInstance().openDatabase();
        setContentView(R.layout.activity_page);
        prefs = getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE);
        // Stays -1 until the user has picked a reader; the spinner listener set up in
        // onCreateOptionsMenu overwrites it and saves the new choice.
        readerChoice = prefs.getInt("userChoiceSpinner", -1);
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        showAnimation = AnimationUtils.loadAnimation(PageActivity.this, R.anim.toolbar_show);
        showAnimation.setFillAfter(true);
        hideAnimation = AnimationUtils.loadAnimation(PageActivity.this, R.anim.toolbar_hide);
        hideAnimation.setFillAfter(true);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every menu click is swallowed while the toolbars are hidden, so a stray tap on
                // the animated-out bar does nothing.
                if (toolbarVisible) {
                    switch (item.getItemId()) {
                        case R.id.action_play:
                            // Plays from the current page with one ayah repetition and no surah
                            // repetition, keeping whatever playState is current.
                            startPlayback(1, 0);
                            logEvent("Audio", "play", readerChoice + "_" + currentPage);
                            return true;
                        case R.id.action_stop:
                            // Stop halts the player, detaches this activity from the service and
                            // drops both the page highlight and any picked verses.
                            audioService.stopPlayer();
                            unbindAudioService();
                            if (pageAdapter.hasSelection()) {
                                pageAdapter.clearSelection();
                            }
                            logEvent("Audio", "stop", readerChoice + "_" + currentPage);
                            selectedVerses.clear();
                            return true;

                        case R.id.action_pause:
                            audioService.togglePause();
                            invalidateOptionsMenu();
                            logEvent("Audio", "pause", readerChoice + "_" + currentPage);
                            return true;

                        case R.id.action_previous:
                            // When the service reports that play is not requested, playState is
                            // set to Stoping before stepping, with no menu refresh for that
                            // change.
                            if (!audioService.isPlayRequested()) {
                                playState = PlaybackState.Stoping;
                            }
                            audioService.setForward(false);
                            logEvent("Audio", "previous", readerChoice + "_" + currentPage);
                            return true;
                        case R.id.action_next:
                            if (!audioService.isPlayRequested()) {
                                playState = PlaybackState.Stoping;
                            }
                            audioService.setForward(true);
                            logEvent("Audio", "next", readerChoice + "_" + currentPage);
                            invalidateOptionsMenu();
                            return true;
                        case R.id.action_cancel:
                            // If the service is running it is told to stop and is unbound;
                            // otherwise there is nothing to stop, so the state is reset to Normale
                            // locally and the menu redrawn. Runtime errors from unbinding are only
                            // printed.
                            try {
                                if (AudioDownload.isRunning) {
                                    audioService.stopPlayback();
                                    unbindAudioService();
                                } else {
                                    playState = PlaybackState.Normale;
                                    invalidateOptionsMenu();
                                }
                                if (pageAdapter.hasSelection()) {
                                    pageAdapter.clearSelection();
                                }
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                            logEvent("Audio", "cancel", readerChoice + "_" + currentPage);
                            return true;

                    }
                }
                return true;
            }
        });
        // The playback menu lives in this bottom toolbar, not the action bar, which is why both
        // menu callbacks read toolbar.getMenu().
        toolbar.inflateMenu(R.menu.pagmain);
        getSupportActionBar().setCustomView(R.layout.customactionbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar, PageActivity.this.getTheme()));
        } else {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
        }
        viewPager = (ViewPager) findViewById(R.id.pagerPage);
        pageAdapter = new QuranPagerAdapter(getSupportFragmentManager(), startPage, pageOffset);
        viewPager.setAdapter(pageAdapter);
        // The "postion" extra defaults to page 1; with the defaults, page 1 gives position 604 - 1
        // = 603, and currentPage then works out to 604 + 0 - 603 = 1.
        int requestedPage = getIntent().getIntExtra("postion", 1);
        viewPager.setCurrentItem(startPage - requestedPage);
        currentPage = startPage + pageOffset - viewPager.getCurrentItem();
        viewPager.setPageTransformer(false, new PageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each settled page refreshes currentPage and the important star, so the star
                // always matches the page on screen.
                currentPage = startPage + pageOffset - viewPager.getCurrentItem();
                updateImportantIcon();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Order matters: initToolbarButtons needs prefs and pageAdapter for night mode,
        // updateImportantIcon needs importantButton, and the satellite menu must exist before
        // loadVerseFromIntent or the tour can open or close it.
        initToolbarButtons();
        updateImportantIcon();
        initSatelliteMenu();
        showFirstRunTour();
        loadVerseFromIntent();
        beginSession();
    }

    /**
     * Starts an AppSession with the builder values shown (two retries, delay 3, level 1, enabled,
     * quiet) and then begins it for this activity.
     */
    private void beginSession() {
        AppSession.create(this)
                .setMaxRetries(2)
                .setDelay(3)
                .setLevel(1)
                .setEnabled(true)
                .setVerbose(false)
                .start();
        AppSession.begin(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For configuration changes this activity handles itself, a running and bound service is
        // asked to reportFinished; with no bound service nothing happens.
        if (AudioDownload.isRunning) {
            if (audioService != null) {
                audioService.reportFinished();
            }
        }
    }

    /**
     * Opens on a verse named by the "_id" and "page" extras, where a verse of 0 means none. A
     * background thread asks the adapter for the verse position up to eleven times, 300 ms apart,
     * because the page may not be laid out yet, so the wait is at most about 3.3 seconds. A found
     * rectangle is scaled and then handed to the main thread through viewPager.post to select and
     * highlight it. While the service is running it only shows a toast.
     */
    private synchronized void loadVerseFromIntent() {
        final int verse = getIntent().getIntExtra("_id", 0);
        final int page = getIntent().getIntExtra("page", 0);
        if (verse != 0) {
            if (!AudioDownload.isRunning) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            AnchorRect anchorRect = null;
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            int i = 0;
                            // i counts 1 to 11 before the check fails, and the sleep runs even
                            // after a successful lookup, so a hit still costs one 300 ms pause.
                            while (anchorRect == null && i <= 10) {
                                i++;
                                anchorRect = scaleRect(pageAdapter.getPageInfo(page, verse));
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The destroyed flag is checked because this thread can outlive the
                            // activity; posting to a torn-down pager would touch dead views.
                            if (!destroyed && anchorRect != null && viewPager != null) {
                                final AnchorRect finalAnchorRect = anchorRect;
                                viewPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            // The verse becomes the first entry of the range, so
                                            // one more long-press completes it and opens the
                                            // repeat dialog.
                                            selectedVerses.add(finalAnchorRect);
                                            findPageView(page);
                                            showSatelliteMenu();
                                            pageAdapter.selectItem(page, verse, false);
                                        }
                                    }
                                });

                            }
                        }
                    }
                }).start();
            } else {
                Toast.makeText(PageActivity.this, R.string.longclickerorr, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the menu only when it is closed and translation mode is off; the toolbars are hidden
     * along with it.
     */
    private void showSatelliteMenu() {
        if (!satelliteMenu.opened && !translationMode) {
            satelliteMenu.setVisibility(View.VISIBLE);
            satelliteMenu.open();
            if (toolbarVisible) {
                setToolbarsHidden(true);
            }
        }
    }

    /**
     * Each of the four buttons gets both listeners: a click acts and a long-click only shows a
     * snackbar hint. Night mode is read from "nihgtmode" and applied at once, before the first
     * page is seen.
     */
    private void initToolbarButtons() {
        importantButton = (ImageButton) findViewById(R.id.not_important);
        importantButton.setOnLongClickListener(this);
        importantButton.setOnClickListener(this);
        ImageButton saveButton = (ImageButton) findViewById(R.id.action_save);
        saveButton.setOnClickListener(this);
        saveButton.setOnLongClickListener(this);
        ImageButton helpButton = (ImageButton) findViewById(R.id.action_help);
        helpButton.setOnLongClickListener(this);
        helpButton.setOnClickListener(this);
        nightModeButton = (ImageButton) findViewById(R.id.nightmode);
        nightMode = prefs.getBoolean("nihgtmode", false);
        applyNightMode();
        nightModeButton.setOnLongClickListener(this);
        nightModeButton.setOnClickListener(this);
    }

    /**
     * Hiding hides the action bar, plays the hide animation on the bottom layout, whose fillAfter
     * keeps it in its end state, and disables the reader spinner so it cannot be opened
     * off-screen; showing reverses each step.
     */
    private void setToolbarsHidden(boolean hidden) {
        LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.blow_toolbar_layout);
        if (hidden) {
            getSupportActionBar().hide();
            toolbarLayout.startAnimation(hideAnimation);
            if (readerSpinner != null) {
                readerSpinner.setEnabled(false);
            }
            toolbarVisible = false;
        } else {
            getSupportActionBar().show();
            toolbarLayout.startAnimation(showAnimation);
            if (readerSpinner != null) {
                readerSpinner.setEnabled(true);
            }
            toolbarVisible = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The passed-in menu is ignored; the spinner and checkbox are action views of the bottom
        // toolbar's own menu.
        Menu menucreated = toolbar.getMenu();
        readerSpinner = (Spinner) menucreated.findItem(R.id.Reader).getActionView();
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(PageActivity.this,
                R.array.reader, android.R.layout.simple_dropdown_item_1line);
        readerSpinner.setAdapter(adapter);
        // The saved reader is restored before the listener is attached; -1 leaves the adapter's
        // first entry selected.
        int userChoice = prefs.getInt("userChoiceSpinner", -1);
        if (userChoice != -1) {
            readerSpinner.setSelection(userChoice);
        }
        readerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Each selection updates the in-memory readerChoice used by the next configure and
                // saves it under the same key read in onCreate.
                readerChoice = pos;
                int userChoice = readerSpinner.getSelectedItemPosition();
                prefs.edit().putInt("userChoiceSpinner", userChoice).apply();
                logEvent("Reader", "Select", readerChoice + "_" + currentPage);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CheckBox checkbox = (CheckBox) menucreated.findItem(R.id.audio_manager).getActionView();
        restoreAudioCheckbox(checkbox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is saved first and then pushed to the service at once if it is
                // running and bound, so a session already playing changes too.
                settings.edit().putBoolean("audio_manager", isChecked).apply();
                if (AudioDownload.isRunning) {
                    if (audioService != null) {

                        audioService.setAudioManagerEnabled(isChecked);
                    }
                }
                int message = isChecked ? R.string.audio_manager_contenue : R.string.audio_manager_stop;
                Snackbar.make(viewPager, message, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .show();
            }
        });
        return super.onCreateOptionsMenu(menucreated);
    }

    private void restoreAudioCheckbox(CheckBox checkbox) {
        checkbox.setChecked(settings.getBoolean("audio_manager", false));
    }

    /**
     * The repeat counts are passed on to the service through configure once it connects.
     */
    private void startPlayback(int ayahRepeatCount, int surahRepeatCount) {
        startAudioService(ayahRepeatCount, surahRepeatCount);
    }

    /**
     * Closes the satellite menu and hides the toolbars, then stores the repeat counts for
     * onServiceConnected. startService keeps the service alive after an unbind, while bindService
     * creates the connection that delivers callbacks.
     */
    private void startAudioService(int ayahRepeatCount, int surahRepeatCount) {
        if (satelliteMenu.opened) {
            satelliteMenu.close();
        }
        if (toolbarVisible) {
            setToolbarsHidden(true);
        }
        this.ayahRepeatCount = ayahRepeatCount;
        this.surahRepeatCount = surahRepeatCount;
        Intent startIntent = new Intent(PageActivity.this, AudioDownload.class);
        startService(startIntent);
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * On connect the activity registers as the callback. A service that is not yet running is
     * configured with reader, page, counts and playState and given the cursor, which this activity
     * then stops holding. A service already running, as after onStart rebinds, instead gives its
     * state and replays its progress so the menu and highlight catch up.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioDownload.LocalBinder mLocalBinder = (AudioDownload.LocalBinder) service;
            audioService = mLocalBinder.getService();
            audioService.setCallback(PageActivity.this);
                if (!AudioDownload.isRunning) {
                    audioService.configure(readerChoice, currentPage, ayahRepeatCount, surahRepeatCount, playState);
                    audioService.startPlayback(translationCursor);
                    translationCursor = null;
                } else {
                    applyPlayState(audioService.getState());
                    audioService.reportProgress();
                }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request code 10 is shared by the storage and phone-state requests; a denial shows a
        // rationale snackbar whose OK button asks again with the same code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10: {
                // an interrupted request is delivered with empty arrays
                if (grantResults.length == 0) {
                    break;
                }
                // Storage is checked first at index 0; phone state is checked at index 1 when two
                // permissions were asked together and at index 0 when it was asked alone.
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showStoragePermissionRationale();
                } else {
                    if (permissions.length > 1) {
                        if (permissions[1].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                            showPhonePermissionRationale();
                        }
                    } else {
                        if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            showPhonePermissionRationale();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * A long snackbar whose OK action asks for READ_PHONE_STATE again.
     */
    private void showPhonePermissionRationale() {
        Snackbar.make(viewPager, R.string.RequestPermissionRationalePhone, Snackbar.LENGTH_LONG)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(PageActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                10);
                    }
                }).show();
    }

    /**
     * Indefinite, so the storage rationale stays on screen until the user answers; OK asks for
     * WRITE_EXTERNAL_STORAGE again.
     */
    private void showStoragePermissionRationale() {
        Snackbar.make(viewPager, R.string.RequestPermissionRationaleStorge, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(PageActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                10);
                    }
                }).show();
    }

    /**
     * Toggles the toolbars.
     */
    public void onclicked(View view) {
        // Passing the current visibility as the hidden flag flips it: visible toolbars get hidden
        // and hidden ones come back.
        setToolbarsHidden(toolbarVisible);
    }

    /**
     * Items are addressed by position 0 to 7 in the pagmain menu, so reordering that menu changes
     * which buttons show. Normale shows items 1 and 7; the download and failure states show item 5
     * and the progress item 6; Playing shows 0, 2, 3 and 4; Saving shows 2 and 3. In Playing and
     * Saving, item 2 shows pause while play is requested and play otherwise. Any other state, or
     * those two with no bound service, leaves the menu as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu menuprepare = toolbar.getMenu();
        switch (playState) {
            case Normale: {
                menuprepare.getItem(0).setVisible(false);
                menuprepare.getItem(1).setVisible(true);
                menuprepare.getItem(2).setVisible(false);
                menuprepare.getItem(3).setVisible(false);
                menuprepare.getItem(4).setVisible(false);
                menuprepare.getItem(5).setVisible(false);
                menuprepare.getItem(6).setVisible(false);//progress
                menuprepare.getItem(7).setVisible(true);
                return super.onPrepareOptionsMenu(menuprepare);
            }
            case FaileDwonLad:
            case NoSpaceFailDwonLoad:
            case DownLoading: {
                menuprepare.getItem(0).setVisible(false);
                menuprepare.getItem(1).setVisible(false);
                menuprepare.getItem(2).setVisible(false);
                menuprepare.getItem(3).setVisible(false);
                menuprepare.getItem(4).setVisible(false);
                menuprepare.getItem(5).setVisible(true);
                menuprepare.getItem(6).setVisible(true);
                // Downloading shows a progress layout; the two failure states share one layout
                // whose text is chosen by state, the failure message for FaileDwonLad and the
                // no-space message otherwise.
                if (playState == PlaybackState.DownLoading) {
                    menuprepare.getItem(6).setActionView(R.layout.progressactionbar);

                } else {
                    menuprepare.getItem(6).setActionView(R.layout.progressactionbarfail);
                    TextView txtView = (TextView) menuprepare.getItem(6).getActionView().findViewById(R.id.audiodownloadingfail);
                    txtView.setText(getString(playState == PlaybackState.FaileDwonLad ? R.string.audiodownloadingfail : R.string.no_space));
                }
                menuprepare.getItem(7).setVisible(false);
                return super.onPrepareOptionsMenu(menuprepare);
            }

            case Playing: {
                if (audioService != null) {
                    if (audioService.isPlayRequested()) {
                        menuprepare.getItem(2).setIcon(R.drawable.ic_action_pause);
                    } else {
                        menuprepare.getItem(2).setIcon(R.drawable.ic_action_play);
                    }
                    menuprepare.getItem(0).setVisible(true);
                    menuprepare.getItem(1).setVisible(false);
                    menuprepare.getItem(2).setVisible(true);
                    menuprepare.getItem(3).setVisible(true);
                    menuprepare.getItem(4).setVisible(true);
                    menuprepare.getItem(5).setVisible(false);
                    menuprepare.getItem(6).setVisible(false);
                    menuprepare.getItem(7).setVisible(false);
                }
                return super.onPrepareOptionsMenu(menuprepare);
            }
            case Saving: {
                if (audioService != null) {
                    if (audioService.isPlayRequested()) {
                        menuprepare.getItem(2).setIcon(R.drawable.ic_action_pause);
                    } else {
                        menuprepare.getItem(2).setIcon(R.drawable.ic_action_play);
                    }
                    menuprepare.getItem(0).setVisible(false);
                    menuprepare.getItem(1).setVisible(false);
                    menuprepare.getItem(2).setVisible(true);
                    menuprepare.getItem(3).setVisible(true);
                    menuprepare.getItem(4).setVisible(false);
                    menuprepare.getItem(5).setVisible(false);
                    menuprepare.getItem(6).setVisible(false);
                    menuprepare.getItem(7).setVisible(false);
                }
                return super.onPrepareOptionsMenu(menuprepare);
            }


        }
        return super.onPrepareOptionsMenu(menuprepare);
    }

    /**
     * Stops keeping the screen on and unbinds, which leaves a started service playing. The local
     * state is reset to Normale, and onServiceConnected restores the real state after the next
     * rebind.
     */
    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbindAudioService();
        playState = PlaybackState.Normale;
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays on while the activity is visible; onStop clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Intent reconnect = new Intent(this, AudioDownload.class);
        // The 300 ms delay lets a running service be found before rebinding; the rebind is skipped
        // when the activity is finishing or already bound.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AudioDownload.isRunning) {
                    if (!isFinishing()) {
                        if (!serviceBound) {
                            bindService(reconnect, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set first so the verse loader thread stops posting work to this activity.
        destroyed = true;
        try {
                if (AudioDownload.isRunning) {
                    if (audioService != null) {
                        // The player is stopped only when it is neither playing nor downloading,
                        // so ongoing playback or a download carries on in the started service.
                        if (!audioService.isPlayerPlaying()&&!audioService.downloading){
                            audioService.stopPlayer();
                        }
                    }
                }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (translationCursor != null) {
            translationCursor.close();
            translationCursor = null;
        }
        // Balances the openDatabase call in onCreate; the range cursor is closed first and the
        // translation database after.
        DatabaseManager.getInstance().closeDatabase();
        if (databaseHelper != null) {
            databaseHelper.close();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume so a translation picked in the settings screen is used the next
        // time a tooltip is asked for.
        settings = PreferenceManager.getDefaultSharedPreferences(PageActivity.this);
        translation = settings.getString("pref_trans_title", null);
    }

    private boolean destroyed = false;

    ///////////////////////////////////////////////////////////helper

    protected void updateImportantIcon() {
        // Caches the flag in isImportant because onClick uses it to decide which icon and message
        // follow a toggle.
        isImportant = DatabaseUtils.isImportant(DatabaseManager.getInstance().getDatabase(), currentPage);
        if (isImportant) {
            importantButton.setImageResource(R.drawable.ic_action_important);
        } else {
            importantButton.setImageResource(R.drawable.ic_action_not_important);
        }
    }

    /**
     * Asks how to repeat the selected range and then starts the service in Save state with the two
     * picker values as the ayah and surah repeat counts. Both pickers range from 1 to 100.
     */
    protected synchronized void showRepeatDialog() {
        // The dialog cannot be cancelled, so the user must pick OK or Cancel. OK sets Save before
        // starting so configure receives it; Cancel clears the highlight and closes the range
        // cursor. selectedVerses is emptied right after the dialog opens, so the next long-press
        // starts a new range while the cursor stays ready for OK.
        final AlertDialog.Builder builder = new AlertDialog.Builder(PageActivity.this);
        View reapter = getLayoutInflater().inflate(R.layout.alertdialogrepeater, null);
        builder.setView(reapter);
        final NumberPicker ayahPicker = (NumberPicker) reapter.findViewById(R.id.numberPicayah);
        ayahPicker.setMaxValue(100);
        ayahPicker.setValue(1);
        ayahPicker.setMinValue(1);
        final NumberPicker surahPicker = (NumberPicker) reapter.findViewById(R.id.numberPickersurah);
        surahPicker.setMaxValue(100);
        ayahPicker.setValue(1);
        surahPicker.setMinValue(1);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    playState = PlaybackState.Save;
                    startPlayback(ayahPicker.getValue(), surahPicker.getValue());
                    logEvent("Audio", "NumberPickerButton", readerChoice + "_" + currentPage);
                }
        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (pageAdapter.hasSelection()) {
                            pageAdapter.clearSelection();
                        }
                        if (translationCursor != null) {
                            translationCursor.close();
                            translationCursor = null;
                        }
                    }
                });
        builder.setCancelable(false);
        builder.show();
        selectedVerses.clear();
    }

    /**
     * The flag is cleared and the callback detached before unbinding, so the service stops calling
     * into this activity; a RuntimeException such as unbinding a connection that is not registered
     * is only printed.
     */
    protected void unbindAudioService() {
        try {
            if (serviceBound) {
                serviceBound = false;
                audioService.setCallback(null);
                unbindService(serviceConnection);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the tooltip layout for the page first, then highlights the verse, with isSaving
     * passed through to the adapter.
     */
    private void updateVersePage(boolean isSaving, int page, int verseId) {
        findPageView(page);
        pageAdapter.selectItem(page, verseId, isSaving);
    }

    /**
     * Ignored with a toast while the service runs. Otherwise the touch is hit-tested on the
     * current page, and a hit is added to the range before the satellite menu opens.
     */
    @Override
    public void onPageLongPress(int x, int y, TreeMap<Integer, ReadingPosition> ayaList) {
        if (!AudioDownload.isRunning) {
            findPageView(currentPage);
            AnchorRect anchorRect = findVerseInPage(x, y, ayaList);
            if (anchorRect != null) {
                selectVerse(anchorRect);
                showSatelliteMenu();

            }
        } else {
            Toast.makeText(PageActivity.this, R.string.longclickerorr, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPageDoubleTap(int x, int y, final TreeMap<Integer, ReadingPosition> ayaList) {
        if (!AudioDownload.isRunning) {
            findPageView(currentPage);
            final AnchorRect anchorRect = findVerseInPage(x, y, ayaList);
            if (anchorRect != null) {
                // A double-tap builds a one-verse cursor, the same id as start and end, and saves
                // that verse with both repeat counts at 1; the satellite menu is never shown.
                translationCursor = DatabaseUtils.getPointsByIdRange(DatabaseManager.getInstance().getDatabase(), anchorRect.verseId, anchorRect.verseId);
                playState = PlaybackState.Save;
                startPlayback(1, 1);
            }
        } else {
            Toast.makeText(PageActivity.this, R.string.longclickerorr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the path from the "storge_location" preference, default "1", which must parse as an
     * int or Integer.parseInt throws NumberFormatException; the translation named by the
     * translation field is opened from KeepingQuran/databases/ under that storage root.
     */
    private void ensureTranslationDb() {
        if (databaseHelper == null) {
            String fileStrPath = StorageUtil.getStoragePath(Integer.parseInt(settings.getString("storge_location", "1")), this);
            fileStrPath = fileStrPath + "/KeepingQuran/databases/";
            databaseHelper = new TranslationDatabase(this, translation, fileStrPath);
        }
    }

    /**
     * In translation mode the verse's translation is shown at once. Otherwise the first pick is
     * stored, and the second is inserted so the list stays ordered: picking page 5 verse 40 and
     * then page 5 verse 32 places 32 at index 0, giving the range 32 to 40. The second pick then
     * builds the range cursor, opens the repeat dialog and closes the menu; with two entries
     * already present nothing happens.
     */
    private synchronized void selectVerse(AnchorRect anchorRect) {
        if (translationMode) {
            ensureTranslationDb();
            showTooltip(anchorRect, databaseHelper.getTranslation(anchorRect.surah, anchorRect.ayah), true);
        } else {
            if (selectedVerses.size() == 0) {
                selectedVerses.add(anchorRect);
            } else if (selectedVerses.size() == 1) {
                if (anchorRect.page == selectedVerses.get(0).page) {
                    if (anchorRect.verseId > selectedVerses.get(0).verseId) {
                        selectedVerses.add(anchorRect);
                    } else {
                        selectedVerses.add(0, anchorRect);
                    }
                } else if (anchorRect.page > selectedVerses.get(0).page) {
                    selectedVerses.add(anchorRect);
                } else {
                    selectedVerses.add(0, anchorRect);
                }
                translationCursor = DatabaseUtils.getPointsByIdRange(DatabaseManager.getInstance().getDatabase(), selectedVerses.get(0).verseId, selectedVerses.get(1).verseId);
                showRepeatDialog();
                satelliteMenu.close();
            }
        }
    }

    /**
     * Item ids 1, 2 and 3 are play, translate and share, and the click handler switches on them. A
     * click reported with the menu view's own id drops the selection, the highlight and the range
     * cursor.
     */
    private synchronized void initSatelliteMenu() {
        satelliteMenu = (SatelliteMenu) findViewById(R.id.menu);
        List<SatelliteItem> items = new ArrayList<>();
        items.add(new SatelliteItem(3, R.drawable.share));
        items.add(new SatelliteItem(2, R.drawable.translate));
        items.add(new SatelliteItem(1, R.drawable.play));
        satelliteMenu.setItems(items);
        satelliteMenu.setOnItemClickedListener(new SatelliteMenu.SatelliteItemClickListener() {
            @Override
            public synchronized void onItemClicked(int id) {
                // Locks the selection list for the whole click, since the verse loader and
                // selectVerse also change it.
                synchronized (selectedVerses) {
                    switch (id) {
                        case R.id.menu:
                            selectedVerses.clear();
                            if (pageAdapter.hasSelection()) {
                                pageAdapter.clearSelection();
                            }
                            if (translationCursor != null) {
                                translationCursor.close();
                                translationCursor = null;
                            }
                            logEvent("SatelliteMenu", "Close", "Page-" + currentPage);
                            break;
                        case 1: {
                            if (selectedVerses.size() > 0) {
                                // Plays from the last picked verse, building the cursor from that
                                // verse id and page, with one ayah repetition and no surah
                                // repetition.
                                translationCursor = DatabaseUtils.getPointsByIdAndPage(DatabaseManager.getInstance().getDatabase(), selectedVerses.get(selectedVerses.size() - 1).verseId, selectedVerses.get(selectedVerses.size() - 1).page);
                                startPlayback(1, 0);
                                logEvent("Audio", "SatelliteMenu-play", readerChoice + "_" + currentPage);

                            }
                            selectedVerses.clear();
                            break;
                        }
                        case 2: {
                            // With no translation chosen, the settings screen is opened. With an
                            // available translation, the first picked verse is shown in a tooltip
                            // and translation mode starts. With a missing file, the download
                            // service starts and a snackbar offers another choice. The range
                            // cursor is closed on each path because nothing is played.
                            if (translation == null) {
                                openTranslationSettings();
                                logEvent("Translation", "translate", "NoTRanslationFaile");
                                selectedVerses.clear();
                            } else {
                                if (TranslationChecker.isTranslationAvailable(translation, settings, PageActivity.this)) {
                                    ensureTranslationDb();
                                    if (selectedVerses.size() > 0) {
                                        showTooltip(selectedVerses.get(0), databaseHelper.getTranslation(selectedVerses.get(0).surah, selectedVerses.get(0).ayah), true);
                                        translationMode = true;
                                        logEvent("Translation", "translate", translation);
                                    }

                                    selectedVerses.clear();
                                } else {
                                    translationMode = false;
                                    selectedVerses.clear();
                                    startDatabaseDownload();
                                    logEvent("Translation", "translate", "downloadTranslation");
                                    showActionSnackbar(R.string.DownLoadTranslation, Snackbar.LENGTH_LONG);
                                }
                            }
                            if (translationCursor != null) {
                                translationCursor.close();
                                translationCursor = null;
                            }
                            break;
                        }
                        case 3: {
                            // Shares the stored image of the current page, read from
                            // KeepingQuran/page/<page>.png under the chosen storage root.
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, shareImageUri());
                            share.setType("image/jpeg");
                            startActivity(share);
                            selectedVerses.clear();
                            logEvent("social", "Share", "Page-" + currentPage);
                            if (translationCursor != null) {
                                translationCursor.close();
                                translationCursor = null;
                            }
                            break;
                        }
                    }
                }
            }

            private Uri shareImageUri() {
                String fileStrPath = StorageUtil.getStoragePath(Integer.parseInt(settings.getString("storge_location", "1")), PageActivity.this);
                fileStrPath = fileStrPath + "/KeepingQuran/page/" + currentPage + ".png";
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        ?
                        FileProvider.getUriForFile(PageActivity.this,
                                "com.dalvevio.keepingquran.provider", new File(fileStrPath))
                        : Uri.fromFile(new File(fileStrPath));
            }

            @Override
            public void onItemLongClicked(int id) {
                // Long-pressing an item only shows what it does, in a snackbar.
                switch (id) {
                    case 1: {
                        showSnackbar(R.string.Play_from_selected_vers, Snackbar.LENGTH_LONG);
                        break;
                    }
                    case 2: {
                        showSnackbar(R.string.translation, Snackbar.LENGTH_LONG);
                        break;
                    }
                    case 3: {
                        showSnackbar(R.string.share, Snackbar.LENGTH_LONG);
                        break;
                    }
                }
            }
        });
    }

    /**
     * The service's static flag prevents a second download while one is in progress.
     */
    private void startDatabaseDownload() {
        if (!DatabaseDwonload.isDownloading) {
            final Intent startTranslationDownload = new Intent(getBaseContext(), DatabaseDwonload.class);
            startService(startTranslationDownload);
        }
    }

    private void openTranslationSettings() {
        Intent openSettings = new Intent(getApplicationContext(), SettingsActivites.class);
        openSettings.putExtra("Translationivoke", true);
        startActivity(openSettings);
    }


    /**
     * Shows a translation during playback: with no translation chosen it opens settings, with a
     * missing file it starts the download, and otherwise it places a tooltip at the adapter's
     * scaled rectangle for the verse. A null rectangle shows nothing.
     */
    private void translateVerseAt(int page, int verse) {
        if (translation == null) {
            openTranslationSettings();
        } else {
            if (TranslationChecker.isTranslationAvailable(translation, settings, PageActivity.this)) {
                AnchorRect anchorRect = scaleRect(pageAdapter.getPageInfo(page, verse));
                if (anchorRect != null) {
                    ensureTranslationDb();
                    showTooltip(anchorRect, databaseHelper.getTranslation(anchorRect.surah, anchorRect.ayah), true);
                }

            } else {
                startDatabaseDownload();
            }
        }
    }

    /**
     * Copies the verse identity from the entry and sets the rectangle's end corner at the verse
     * marker, pushed down by the tolerance so it covers the marker's line.
     */
    private void fillAnchor(AnchorRect anchorRect, float tolerance, Map.Entry<Integer, ReadingPosition> e) {
        anchorRect.verseId = e.getKey();
        anchorRect.surah = e.getValue().surah;
        anchorRect.ayah = e.getValue().ayah;
        anchorRect.endX = e.getValue().x;
        anchorRect.endY = (int) (e.getValue().y + tolerance);
    }

    /**
     * Hit-tests a touch in unscaled page coordinates. The map must not be empty, since its first
     * entry gives the page. Verses are walked in ascending id; each one's marker ends a rectangle
     * that starts where the previous marker was. The touch belongs to a verse when that verse's
     * marker line lies wholly below the touch, or shares the touch's line with the marker x left
     * of the touch. On a hit the verse is highlighted and the scaled rectangle returned; a touch
     * past every marker gives null.
     */
    private AnchorRect findVerseInPage(int x, int y, TreeMap<Integer, ReadingPosition> ayaList) {
        AnchorRect anchorRect = new AnchorRect();
        anchorRect.page = ayaList.firstEntry().getValue().page;
        anchorRect.startX = 410;
        anchorRect.startY = 0;
        anchorRect.screenSize = DisplayUtil.getScreenSize(this, true);
        // Line height depends on the page: pages above 2 give 672 / 17, about 39.5, and pages 1
        // and 2 give 672 / 25, about 26.9; half of it is the band on either side of a marker's y.
        float lineHeight = 672f / (anchorRect.page > 2 ? 17 : 25);
        float halfLineHeight = lineHeight / 2;
        for (Map.Entry<Integer, ReadingPosition> e : ayaList.entrySet()) {
            // Example on page 3: a marker at y 100 has its band starting at about 80.2, so a touch
            // at y 50 lies above it and falls inside this verse.
            if (e.getValue().y - halfLineHeight > y) {
                fillAnchor(anchorRect, halfLineHeight, e);
                pageAdapter.selectItem(anchorRect.page, anchorRect.verseId, false);
                return scaleRect(anchorRect);
            }
            if (e.getValue().y - halfLineHeight < y && e.getValue().y + halfLineHeight > y && e.getValue().x < x) {
                fillAnchor(anchorRect, halfLineHeight, e);
                pageAdapter.selectItem(anchorRect.page, anchorRect.verseId, false);
                return scaleRect(anchorRect);
            }
            anchorRect.startX = e.getValue().x;
            anchorRect.startY = (int) (e.getValue().y - halfLineHeight);
            // A marker with x under 70 ends its line, so the next verse starts back at x 410, a
            // quarter line below that marker's y.
            if (anchorRect.startX < 70) {
                anchorRect.startX = 410;
                anchorRect.startY = (int) (e.getValue().y + halfLineHeight / 2);
            }
        }
        return null;
    }

    /**
     * Scales page coordinates to the screen by screen size over 456: a size of 912 gives a ratio
     * of 2, turning x 410 into 820. screenSize is not scaled, and null passes straight through so
     * lookups that fail can be handed in directly.
     */
    private AnchorRect scaleRect(AnchorRect anchorRect) {
        float ratio = (DisplayUtil.getScreenSize(this, true) / 456f);
        if (anchorRect != null) {
            anchorRect.startX *= ratio;
            anchorRect.startY *= ratio;
            anchorRect.endY *= ratio;
            anchorRect.endX *= ratio;
        }
        return anchorRect;
    }

    /**
     * Places the help tooltip near the top right of page startPage, for example at x 972 on a 1080
     * screen. Any open tooltip and its builder are dropped first so the new one is built without
     * buttons.
     */
    private void showHelpTour() {
        findPageView(currentPage);
        AnchorRect anchorRect = new AnchorRect();
        anchorRect.verseId = 1;
        anchorRect.page = startPage;
        anchorRect.screenSize = DisplayUtil.getScreenSize(getBaseContext(), false);
        anchorRect.endX = anchorRect.screenSize * 9 / 10;
        anchorRect.startX = anchorRect.screenSize * 9 / 10;
        anchorRect.startY = 0;
        anchorRect.endY = 10;
        setToolbarsHidden(true);
        if (toolTipView != null) {
            toolTipView.hide();
            toolTipView = null;
        }
        if (toolTipBuilder != null) {
            toolTipBuilder = null;
        }
        showTooltip(anchorRect, getString(R.string.helpe), false);
    }

    /**
     * One second after the first launch the tour opens; the "fristrun" flag is cleared only once
     * it has actually been shown, so a launch that finishes early shows it again next time.
     */
    private void showFirstRunTour() {
        if (prefs.getBoolean("fristrun", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showHelpTour();
                        prefs.edit().putBoolean("fristrun", false).apply();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Page views are tagged with their page number as a string; when no view matches,
     * toolTipLayout keeps the layout it had before.
     */
    private void findPageView(int page) {
        View pageLayout = viewPager.findViewWithTag("" + page);
        if (pageLayout != null) {
            toolTipLayout = (ToolTipRelativeLayout) pageLayout.findViewById(R.id.activity_main_tooltipRelativeLayout);
        }
    }


    /**
     * Closing a tooltip leaves translation mode and drops the selection, the satellite menu and
     * the builder. The page highlight is kept while the service runs, because playback owns it
     * then.
     */
    @Override
    public synchronized void onDismiss() {
        translationMode = false;
        selectedVerses.clear();
        toolTipView = null;
        if (satelliteMenu.opened) {
            satelliteMenu.close();
        }
        if (!AudioDownload.isRunning) {
            if (pageAdapter.hasSelection()) {
                pageAdapter.clearSelection();
            }
        }
        toolTipBuilder = null;
    }

    /**
     * Handles the two buttons inside the translation tooltip: share the text, or choose another
     * translation.
     */
    @Override
    public void onButtonClick(int buttonId) {
        switch (buttonId) {
            case R.id.shareTranslate: {
                shareTranslation();
                break;
            }
            case R.id.prefrence: {
                showTranslationPicker();
                break;
            }
        }
    }

    /**
     * Works only while a tooltip exists. The title is found by matching the translation key in the
     * entry array and reading the same index of the books array, so the two arrays must be
     * parallel; with no match the title is empty. The shared text is the verse, a blank line, "#"
     * with the title, then the tooltip's translation.
     */
    private void shareTranslation() {
        if (toolTipBuilder != null) {
            String[] translations = getResources().getStringArray(R.array.translation_entry_array);
            String translationTitle = "";
            for (int i = 0; i < translations.length; i++) {
                if (translations[i].equals(translation)) {
                    translationTitle = getResources().getStringArray(R.array.translations_books_array)[i];
                    break;
                }
            }
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            // The database is opened for this lookup and closed again once the share intent has
            // been started.
            share.putExtra(Intent.EXTRA_TEXT, DatabaseUtils.getVerseText(DatabaseManager.getInstance().openDatabase(),
                    toolTipLayout.getSelectedverses().verseId,
                    toolTipLayout.getSelectedverses().surah,
                    toolTipLayout.getSelectedverses().ayah)
                    + "\n\n" + "#" + translationTitle + "\n" + toolTipBuilder.getText());
            share.setType("text/plain");
            startActivity(share);
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * A text equal to the marker compared here, a text of five characters or fewer, or no tooltip
     * layout found for the page each end in reportError instead of a tooltip. Otherwise, 200 ms
     * later on the layout's queue, the old tooltip is hidden, the builder is made or given the new
     * text, and the tooltip is attached at the anchor. Colour comes from "color1" and text size
     * from "speechRate", defaulting to 15.
     */
    private synchronized void showTooltip(final AnchorRect anchorRect, final String text, final boolean showButtons) {
        if (text.equals("EJect")) {
            reportError(anchorRect, "PageActivity:ToolTipview3//" + translation + "//");
        } else {
            if (text.length() > 5) {
                if (toolTipLayout != null) {
                    toolTipLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (toolTipView != null) {
                                    toolTipView.hide();
                                    toolTipView = null;
                                }
                                if (toolTipBuilder == null) {
                                    toolTipBuilder = new ToolTipBuilder()
                                            .withText(text)
                                            .withColor(settings.getInt("color1", 0xFFF6A64F))
                                            .build()
                                            .withShowButtons(showButtons)
                                            .withTextColor(0xFF000000)
                                            .withDirection(ToolTipBuilder.Direction.FROM_TOP).withTextSize(settings.getInt("speechRate", 15));
                                } else {
                                    toolTipBuilder.setText(text);
                                }
                                toolTipView = toolTipLayout.addTooltip(toolTipBuilder, anchorRect);
                                toolTipView.setOnToolTipViewClickedListener(PageActivity.this);
                            }
                        }
                    }, 200);
                } else {
                    reportError(anchorRect, "PageActivity:ToolTipview1//" + translation + "//");
                }
            } else {
                reportError(anchorRect, "PageActivity:ToolTipview2//" + translation + "//");
            }
        }
    }

    /**
     * Shows a short error toast and appends the verse id to the message when there is an anchor.
     * saveEventually queues the Parse "PageError" object and saves it once the network allows.
     */
    private void reportError(AnchorRect anchorRect, String message) {
        Toast.makeText(PageActivity.this, R.string.Erorr, Toast.LENGTH_SHORT).show();
        if (anchorRect != null) {
            message += anchorRect.verseId;
        }
        ErrorReporter.addErrorDetails(new Exception(), message, new ParseObject("PageError")).saveEventually();
    }

    /**
     * The current translation is preselected by index, and -1 selects nothing. Picking closes the
     * old database, then either shows the new translation for the first picked verse, or the verse
     * under the current tooltip, or clears everything and starts a download when the file is
     * missing. Either way the pick is saved to "pref_trans_title" and the dialog is closed.
     */
    private void showTranslationPicker() {
        final String[] translationsTitle = getResources().getStringArray(R.array.translations_books_array);
        final String[] translations = getResources().getStringArray(R.array.translation_entry_array);
        int selectedIndex = -1;
        if (translation != null) {
            for (int i = 0, len = translations.length; i < len; i++) {
                if (translations[i].equals(translation)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        AlertDialog.Builder translatePicker = new AlertDialog.Builder(PageActivity.this);

        translatePicker.setTitle(R.string.translation_title)
                .setSingleChoiceItems(
                        translationsTitle, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                translation = translations[which];
                                if (databaseHelper != null) {
                                    databaseHelper.close();
                                    databaseHelper = null;
                                }
                                if (TranslationChecker.isTranslationAvailable(translation, settings, PageActivity.this)) {
                                    ensureTranslationDb();
                                    AnchorRect anchorRect = null;
                                    if (selectedVerses.size() >= 1) {
                                        anchorRect = selectedVerses.get(0);
                                    }
                                    if (anchorRect == null) {
                                         // Falls back to the verse of the tooltip already shown
                                         // when no verse is picked.
                                         anchorRect = toolTipLayout.getSelectedverses();
                                    }
                                    if (anchorRect != null) {
                                        translationMode = true;
                                        showTooltip(anchorRect, databaseHelper.getTranslation(anchorRect.surah, anchorRect.ayah), true);
                                    }
                                } else {
                                    selectedVerses.clear();
                                    if (!AudioDownload.isRunning) {
                                        if (pageAdapter.hasSelection()) {
                                            pageAdapter.clearSelection();
                                        }
                                    }
                                    translationMode = false;
                                    startDatabaseDownload();
                                    showActionSnackbar(R.string.DownLoadTranslation, Snackbar.LENGTH_LONG);
                                }//end check translation available
                                settings.edit().putString("pref_trans_title", translation).apply();
                                selectedVerses.clear();
                                dialog.dismiss();
                            }//end onkclick
                        }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Dialog chooseTranslationBook = translatePicker.create();
        chooseTranslationBook.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nightmode: {
                // Night mode is flipped, saved under the same key read at start-up and applied to
                // the pager and the adapter right away.
                nightMode = !nightMode;
                prefs.edit().putBoolean("nihgtmode", nightMode).apply();
                applyNightMode();
                logEvent("User", "nightmode" + nightMode, readerChoice + "_" + currentPage);
                break;
            }
            case R.id.action_save: {
                // A running session is stopped and unbound first, so the saving session set up
                // from the dialog starts on a fresh connection.
                if (AudioDownload.isRunning) {
                    audioService.stopPlayer();
                    unbindAudioService();
                    logEvent("Audio", "ActionBarButton", readerChoice + "_" + currentPage);
                }
                showRepeatDialog();
                break;
            }
            case R.id.action_help: {
                showHelpTour();
                logEvent("User", "help", readerChoice + "_" + currentPage);
                break;
            }
            case R.id.not_important: {
                // Both branches make the same toggle call; the cached isImportant flag decides
                // which icon, message and logged label follow, and is then flipped to match.
                if (isImportant) {
                    DatabaseUtils.toggleImportant(DatabaseManager.getInstance().getDatabase(), currentPage);
                    importantButton.setImageResource(R.drawable.ic_action_not_important);
                    isImportant = false;
                    logEvent("User", "NotImportant", readerChoice + "_" + currentPage);
                    showSnackbar(R.string.removeFromImportant, Snackbar.LENGTH_SHORT);
                } else {
                    DatabaseUtils.toggleImportant(DatabaseManager.getInstance().getDatabase(), currentPage);
                    importantButton.setImageResource(R.drawable.ic_action_important);
                    isImportant = true;
                    logEvent("User", "important", readerChoice + "_" + currentPage);
                    showSnackbar(R.string.addToImportant, Snackbar.LENGTH_LONG);
                }
                break;
            }
        }
    }

    /**
     * Applies the flag to the button icon, the pager background, black for night and white for
     * day, and the adapter's page rendering.
     */
    private void applyNightMode() {
        if (nightMode) {
            nightModeButton.setImageResource(R.drawable.ic_action_brightness_high);
            viewPager.setBackgroundColor(ContextCompat.getColor(PageActivity.this, android.R.color.black));
        } else {
            nightModeButton.setImageResource(R.drawable.ic_action_bightness_low);
            viewPager.setBackgroundColor(ContextCompat.getColor(PageActivity.this, android.R.color.white));
        }
        pageAdapter.setNightMode(nightMode);

    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.not_important: {
                showSnackbar(R.string.important_tost, Snackbar.LENGTH_SHORT);
                break;
            }
            case R.id.action_help: {
                showSnackbar(R.string.help_tost, Snackbar.LENGTH_SHORT);
                break;
            }
            case R.id.action_save: {
                showSnackbar(R.string.save_tost, Snackbar.LENGTH_SHORT);
                break;
            }
            case R.id.nightmode: {
                showSnackbar(R.string.nightmode, Snackbar.LENGTH_SHORT);
                break;
            }
        }
        // Returning true consumes the long-press, so the button's click action does not fire too.
        return true;
    }

    /**
     * Every state change reported by the service goes through applyPlayState so the screen and
     * menu follow it.
     */
    @Override
    public void onStateChanged(PlaybackState newState) {
        applyPlayState(newState);
    }

    @Override
    public void onProgress(int surah, int page, int ayah, int globalIndex) {
        // Only shows the verse translation; the page is not turned and the highlight is left as it
        // is.
        translateOnPlay(page, globalIndex, audioService.getState());
    }

    /**
     * Follows playback onto the page being read: with the defaults, page 10 maps to pager position
     * 594. The verse is then highlighted, in saving style when the state is Saving, and translated
     * when that is switched on.
     */
    @Override
    public void onProgressWithState(int surah, int page, int ayah, int globalIndex, PlaybackState state) {
        if (currentPage != page) {
            // The page being played is turned into a pager position with the reverse of the page
            // formula in onCreate.
            viewPager.setCurrentItem(pageOffset + startPage - page);
        }
        updateVersePage(state == PlaybackState.Saving, page, globalIndex);
        translateOnPlay(page, globalIndex, state);
    }

    /**
     * Shows a translation only when "pref_play_and_trans" is on and the state is Playing, so
     * saving sessions never show tooltips.
     */
    private void translateOnPlay(int page, int verse, PlaybackState state) {
        if (settings.getBoolean("pref_play_and_trans", false)) {
            if (state == PlaybackState.Playing) {
                translateVerseAt(page, verse);
            }
        }
    }

    /**
     * The "change" action opens the translation picker; any exception from building the snackbar
     * is printed rather than thrown.
     */
    private void showActionSnackbar(int message, int duration) {
        try {
            Snackbar.make(viewPager, message, duration)
                    .setAction(R.string.change, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTranslationPicker();
                        }
                    })
                    .setActionTextColor(ContextCompat.getColor(PageActivity.this, R.color.primary))
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A hint snackbar whose cancel action only dismisses it; exceptions are printed rather than
     * thrown.
     */
    private void showSnackbar(int message, int duration) {
        try {
            Snackbar.make(viewPager, message, duration)
                    .setAction(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .setActionTextColor(ContextCompat.getColor(PageActivity.this, R.color.primary))
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logEvent(String category, String action, String label) {
    }

}
