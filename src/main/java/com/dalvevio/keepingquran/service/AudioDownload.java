/*
 * Plays recitation audio for the ayahs held in a database cursor, downloading any missing mp3
 * files before playback starts. A client binds through LocalBinder, calls configure with the
 * reader, page and repeat counts, then calls startPlayback. startPlayback checks every row's file
 * and either prepares the MediaPlayer or starts a download thread, whose callbacks are posted back
 * through a Handler. Each track completion goes to advanceTrack, which walks the shared cursor
 * using the ayah and pass counters; when the pass counter is zero or below, it loads the next
 * page. Audio focus changes pause or hold back playback, and state and the current row are
 * reported to an optional PlaybackCallback.
 */
package com.dalvevio.keepingquran.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.PageActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.service.audio.AudioFocusCallback;
import com.dalvevio.keepingquran.service.audio.AudioFocusManager;
import com.dalvevio.keepingquran.util.AppConstants;
import com.dalvevio.keepingquran.util.ConnectionChecker;
import com.dalvevio.keepingquran.util.StorageUtil;

import java.io.File;
import java.io.IOException;

public class AudioDownload extends Service implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    AudioFocusCallback,
    AudioDownloadThread.ThreadListener{

    /**
     * Values reported through the callback: Normale on stop, DownLoading when a download begins,
     * the two failure values from handleDownloadError, and Playing or Saving once a track is
     * prepared; passing Save to configure turns on saveMode.
     */
    public enum  PlaybackState {
        Normale, DownLoading, FaileDwonLad, NoSpaceFailDwonLoad, Playing, Saving, Stoping,Save
    }

    /**
     * Progress arguments come from the current cursor row: column 0 as surah, 5 as page, 1 as ayah
     * and 4 as the global index.
     */
    public interface PlaybackCallback {

        void onStateChanged(PlaybackState state);

        void onProgress(int surah, int page, int ayah, int globalIndex);

        void onProgressWithState(int surah, int page, int ayah, int globalIndex, PlaybackState state);
    }

    /**
     * Set while a download thread is working and cleared on the handler thread when that thread
     * reports an error or completion; onFocusGain reads it to decide whether it may start playback
     * itself.
     */
    public boolean  downloading =false;
    /**
     * The cursor position is the current ayah for every method here; columns 0 and 1 name the
     * folder and the file of its mp3.
     */
    private Cursor pageCursor;
    private int readerIndex;
    private MediaPlayer mediaPlayer = null;
    private NotificationCompat.Builder notificationBuilder;
    private final IBinder binder = new LocalBinder();
    private SharedPreferences preferences;
    private AudioDownloadThread downloader;
    private boolean initialized = false;
    private int pageNumber;
    /**
     * Set only when a focus loss paused a playing track, so that onFocusGain resumes only in that
     * case.
     */
    private boolean pausedByFocus = false;
    private boolean resumeAllowed = true;
    private int ayahRepeatCount;
    private WifiManager.WifiLock wifiLock;
    /**
     * Whether the user wants sound; onPrepared starts a prepared track only when this is true, and
     * togglePause flips it.
     */
    private boolean playRequested = true;
    public static boolean isRunning = false;
    /**
     * Plays left for the current ayah, counting down from ayahRepeatCount.
     */
    private int repeatCounter;
    private boolean saveMode = false;
    /**
     * Passes left over the whole cursor; zero or below means playback continues onto the following
     * pages.
     */
    private int surahRepeatCounter;
    private Handler handler;
    private AudioFocusManager audioFocusManager = null;
    /**
     * False makes the next advance step back one row instead of applying the repeat rule; it
     * returns to true after that one step.
     */
    private boolean forward = true;
    private PlaybackCallback callback;
    private PlaybackState state;
    private boolean audioManagerEnabled;

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted this sticky service with no client
        // configuration, so it stops instead of playing.
        if (intent == null){
            stopPlayback();
        }
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        public AudioDownload getService() {
            return AudioDownload.this;
        }
    }


    @Override
     public void onDestroy() {
      // Balances the acquire in onCreate.
      wifiLock.release();
      if (mediaPlayer != null) {
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
      }
      if(downloader!=null){
        // Detaching the listener keeps the download thread from calling back into a destroyed
        // service.
        downloader.clearListener();
        downloader=null;
      }
      audioFocusManager.abandonFocus();
      if(pageCursor!=null){
        pageCursor.close();
      }
      // Balances openDatabase in onCreate.
      DatabaseManager.getInstance().closeDatabase();
      isRunning = false;
      super.onDestroy();
    }


    @Override
   public void onCreate() {
       super.onCreate();
       handler = new Handler();
       WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       // The Wi-Fi lock is held for the service's whole life so that downloads keep the radio
       // awake during playback sessions.
       wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
       wifiLock.acquire();
       DatabaseManager.getInstance().openDatabase();
       // Uses channel "channel_01", which showNotification creates on Android O and later.
       notificationBuilder = new NotificationCompat.Builder(getBaseContext(), "channel_01")
        .setSmallIcon(R.drawable.ic_stat_name)
        .setContentTitle(getString(R.string.appname));
       audioFocusManager = new AudioFocusManager(getApplicationContext(), this);
       audioFocusManager.requestFocus();
       preferences = PreferenceManager.getDefaultSharedPreferences(this);
       // Read once here; setAudioManagerEnabled can change it later.
       audioManagerEnabled = preferences.getBoolean("audio_manager", false);
   }

    /**
     * Builds <storage>/KeepingQuran/audio/<readerIndex>/<column 0>/<column 1>.mp3 for each row,
     * with storage chosen by the storge_location preference parsed as an int. For example, reader
     * 2 and a row with 5 and 12 give .../audio/2/5/12.mp3. It returns false at the first missing
     * file, and in both cases leaves the cursor on the first row so playback starts from the first
     * ayah.
     */
    private boolean allFilesExist(){
        if(preferences==null){
          preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        pageCursor.moveToFirst();
        File file ;
        String strSDCardPath = StorageUtil.getStoragePath(Integer
                .parseInt(preferences.getString("storge_location",
                        "1")), getApplicationContext());
        String filePath = strSDCardPath + "/KeepingQuran/audio/"
                + readerIndex + "/";
        while(!pageCursor.isAfterLast()){
            file = new File(filePath + pageCursor.getInt(0) + "/" +
                    pageCursor.getInt(1) + ".mp3");
            if(!file.exists()) {
                pageCursor.moveToFirst();
                return false;
            }
            pageCursor.moveToNext();
        }
        pageCursor.moveToFirst();
        return true;
    }

  /**
   * configure must run first, since readerIndex and pageNumber are read from here on. A null
   * cursor loads rows for pageNumber.
   */
  public void startPlayback(Cursor cursor) {
    isRunning = true;
    if(cursor==null) {
       pageCursor = DatabaseUtils.getPointsByPage(DatabaseManager.getInstance().getDatabase(), pageNumber);
    }else {
      pageCursor = cursor;
    }
    // If every file is present, playback starts at once. Otherwise the whole cursor is downloaded,
    // and onAllDownloaded calls startPlayback again with the same cursor.
    if(allFilesExist()){
        playCurrent();
    } else {
        startDownload();
    }
    // Column 5 is the page that the notification opens; the check skips the notification when the
    // cursor is not on a readable row.
    if(pageCursor != null && !pageCursor.isAfterLast() && !pageCursor.isBeforeFirst()) {
        showNotification(pageCursor.getInt(5));
    }
  }

   private void playCurrent(){
       // Each ayah plays ayahRepeatCount times; with 3 the counter goes 3, 2, 1 and then the
       // cursor advances.
       repeatCounter=ayahRepeatCount;
       // One player is created and then reused; later tracks reset it before loading.
       if(mediaPlayer == null) {
          initPlayer();
       }
       prepareTrack(mediaPlayer);
   }

    @Override
    public void onCompletion(android.media.MediaPlayer mediaPlayer) {
      advanceTrack(mediaPlayer);
    }

    /**
     * Called on each completion and by setForward. The reset puts the player back into the idle
     * state that setDataSource needs.
     */
    private void advanceTrack(MediaPlayer mediaPlayer){
        mediaPlayer.reset();
        // Repeat the current ayah until its counter runs out, then move on
        if (forward) {
            if (repeatCounter>1) {
                repeatCounter--;
            } else {
                pageCursor.moveToNext();
                repeatCounter=ayahRepeatCount;
            }
        }else{
            // Steps back one row but stays on the first row at the start. repeatCounter is left as
            // it was.
            if(!pageCursor.isFirst()){
                pageCursor.moveToPrevious();
            }
            forward=true;
        }
        if(pageCursor.isAfterLast()) {
            mediaPlayer.reset();
            // surahRepeatCounter counts whole passes: 3 plays the cursor three times and then
            // stops. Later passes use ayahRepeatCount 1, so each ayah plays once.
            if(surahRepeatCounter>1){
                surahRepeatCounter--;
                ayahRepeatCount = 1;
                pageCursor.moveToFirst();
                playCurrent();
            }else if(surahRepeatCounter==1) {
                // Moves back onto the last row so the cursor stays readable for progress reports
                // after playback stops.
                pageCursor.moveToPrevious();
                stopPlayer();
            }else{
                // Continue with the next page, wrapping after the last one
                pageCursor.moveToPrevious();
                // Column 5 holds the page. For example, page 20 moves on to 21 and page 604 wraps
                // to 1.
                int cPage = pageCursor.getInt(5);
                pageCursor.close();
                pageCursor = DatabaseUtils.getPointsByPage(DatabaseManager.getInstance().getDatabase(),
                        cPage !=604?(cPage+1):1);
                // startPlayback checks the new page's files and downloads them if needed; the
                // repeat counters carry over, so pages keep chaining.
                startPlayback(pageCursor);
            }
        }else{
            prepareTrack(mediaPlayer);
        }
    }

    /**
     * Loads the current row's file and prepares it asynchronously, and onPrepared then starts it.
     * If prepareAsync throws, the file is deleted and startPlayback runs again, finds the file
     * missing and downloads it anew.
     */
    private void prepareTrack(MediaPlayer mediaPlayer){
        if(preferences == null){
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        String filePath = buildFilePath();
        try {
            mediaPlayer.setDataSource(filePath);
        } catch (IllegalArgumentException |
                SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        try {
                mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.reset();
            new File(filePath).delete();
            startPlayback(pageCursor);
        }
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    private String buildFilePath(){
        return StorageUtil.getStoragePath(Integer
                .parseInt(preferences.getString("storge_location",
                        "1")), getApplicationContext())
                + "/KeepingQuran/audio/" + readerIndex + "/"
                + pageCursor.getInt(0) + "/"
                + pageCursor.getInt(1) + ".mp3";
    }

   /**
    * Detaches the downloader, reports Normale and removes the foreground notification; onDestroy
    * then releases the player, locks, cursor and database.
    */
   public void stopPlayback() {
     if(downloader!=null){
       downloader.clearListener();
      }
     state = PlaybackState.Normale;
     if(callback!=null) {
       callback.onStateChanged(state);
     }
     stopForeground(true);
     stopSelf();
    }

     public void stopPlayer() {
       try {
          // The player is stopped only while it plays; in either case the service is stopped.
          if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
          }
         stopPlayback();
       }catch (NullPointerException e){
           e.printStackTrace();
       }
     }

    /**
     * Also used by the focus handlers; playRequested tracks which of pause or start comes next.
     */
    public void togglePause() {
       try{
         if (playRequested){
           mediaPlayer.pause();
           playRequested = false;
         } else {
           mediaPlayer.start();
           playRequested = true;
         }
       } catch (NullPointerException e){
         e.printStackTrace();
      }
     }


    /**
     * With true, the step follows the repeat rule, so an ayah with repeats left plays again. With
     * false, it moves back one row. playRequested is set so the next prepared track starts even if
     * playback was paused.
     */
    public void setForward(Boolean foward) {
       this.forward = foward;
       if(mediaPlayer != null) {
           if (mediaPlayer.isPlaying()) {
               mediaPlayer.stop();
           }
           playRequested = true;
           advanceTrack(mediaPlayer);
       }
    }


    private void startDownload(){
        // DownLoading is reported before the connection check, so an offline failure follows it at
        // once with a failure state.
        state = PlaybackState.DownLoading;
        if(callback!=null) {
          callback.onStateChanged(state);
        }
       if(ConnectionChecker.isConnected(getBaseContext(),true)){
           downloading=true;
           // Any earlier thread is detached so that only the new one reports back.
           if(downloader!=null){
               downloader.clearListener();
               downloader=null;
           }
            // The base URL is chosen by readerIndex from R.array.ReaderURL; the thread receives
            // the cursor and this service as its listener.
            downloader=new AudioDownloadThread(pageCursor,getResources().getStringArray(R.array.ReaderURL)[readerIndex],readerIndex,this,preferences,
                    getApplicationContext());
        }else{
            handleDownloadError(false);
        }
      }

     private void initPlayer() {
        if (mediaPlayer == null) {
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setOnPreparedListener(this);
          mediaPlayer.setOnCompletionListener(this);
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
          // Returning true marks the error as handled, so onCompletion is not called for it. Only
          // MEDIA_ERROR_UNKNOWN triggers the delete and download again; other errors leave the
          // player as it is.
          mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
              @Override
              public boolean onError(MediaPlayer mp, int what, int extra) {
                  // A broken file is deleted so that it gets downloaded again
                  if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                      mp.reset();
                      new File(buildFilePath()).delete();
                      startPlayback(pageCursor);
                  }
                  return true;
              }
          });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
      // When paused, the track is prepared but left unstarted, and the state is still reported.
      if(playRequested) {
          mp.start();
      }
      state = saveMode?PlaybackState.Saving:PlaybackState.Playing;
      if(callback!=null) {
          callback.onStateChanged(state);
      }
      reportProgress();
    }


    public boolean isPlayRequested() {
        return playRequested;
    }


    public boolean isPlayerPlaying() {
        return mediaPlayer!=null && mediaPlayer.isPlaying();
    }


    /**
     * Posts under id 112211, the foreground id, so it replaces the foreground notification.
     * FLAG_CANCEL_CURRENT replaces the earlier PendingIntent, so the "postion" extra always
     * carries the latest page.
     */
    private void showNotification(int page){
        Intent notificationIntent = new Intent(getBaseContext(),PageActivity.class);
        notificationIntent.putExtra("postion",page);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getBaseContext(), 1111, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel("channel_01", AppConstants.CHANNEL_NAME, importance);
            mChannel.setShowBadge(false);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        mNotifyMgr.notify(112211,notificationBuilder.build());
     }

    /**
     * Sets the values startPlayback reads and puts the service in the foreground. For example,
     * state Save makes prepared tracks report Saving.
     */
    public void configure(int readerIndex, int page, int ayahRepeatCount, int surahRepeatCounter, PlaybackState state){
        this.readerIndex = readerIndex;
        pageNumber = page;
        this.ayahRepeatCount=ayahRepeatCount;
        this.surahRepeatCounter=surahRepeatCounter;
        saveMode=state==PlaybackState.Save;
        showNotification(pageNumber);
        startForeground(112211, notificationBuilder.build());
    }


    /**
     * stopForeground(true) removes the ongoing notification, then the failure text is posted again
     * under the same id with auto-cancel, so it stays after the service stops.
     */
    private void handleDownloadError(Boolean noSpace){
        state =noSpace ? PlaybackState.NoSpaceFailDwonLoad:  PlaybackState.FaileDwonLad;
        if(callback!=null) {
            callback.onStateChanged(state);
        }
        stopForeground(true);
        notificationBuilder.setContentText(getString(noSpace?R.string.no_space:R.string.audiodownloadingfail)).
                setContentTitle(getString(R.string.audiodownloadingfailTitel));
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel("channel_01", AppConstants.CHANNEL_NAME, importance);
            mChannel.setShowBadge(false);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        notificationBuilder.setAutoCancel(true);
        mNotifyMgr.notify(112211,notificationBuilder.build());
        stopSelf();
    }


    @Override
    public void onAyahStart() {
      // Called from the download thread; posting moves reportProgress onto the thread that created
      // the handler in onCreate.
      handler.post(new Runnable() {
        @Override
        public void run() {
          reportProgress();
        }
      });
    }

    @Override
    public void onDownloadError(Boolean noSpace) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloading=false;
                handleDownloadError(noSpace);
            }
        });
    }

    @Override
    public void onAllDownloaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloading=false;
                // resumeAllowed is cleared when focus was lost during a download. onFocusGain sets
                // it again, or starts playback itself when the download has already ended.
                if(resumeAllowed) {
                    startPlayback(pageCursor);
                }
            }
        });
    }

    public void setAudioManagerEnabled(boolean audioManagerEnabled) {
        this.audioManagerEnabled = audioManagerEnabled;
    }

    @Override
    public void onFocusGain() {
        LogUtil.verbose("AudioDownload", "onGainedAudioFocus" );
        // A track paused by focus loss resumes. A download that was interrupted by focus loss
        // either lets onAllDownloaded start playback or, if it has already ended, starts playback
        // here.
        if (pausedByFocus) {
            togglePause();
            pausedByFocus = false;
        }else if (!resumeAllowed){
            resumeAllowed = true;
            if (!downloading) {
                startPlayback(pageCursor);
            }
        }
    }

    @Override
    public void onFocusLoss(boolean canDuck) {
        // Ducking losses are ignored, and so are all losses while the audio_manager preference
        // is on.
        if(canDuck || audioManagerEnabled){
            return;
        }
        LogUtil.verbose("AudioDownload", "onLostAudioFocus = " + canDuck);
        // A playing track is paused and marked. During a download, automatic playback afterwards
        // is held back instead.
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                togglePause();
                pausedByFocus = true;
            } else if (downloading){
                resumeAllowed=false;
            }
        }
    }

    /**
     * Any exception from reading a row the cursor cannot read is caught and printed.
     */
    public void reportProgress() {
        try {
            if(callback != null) {
                callback.onProgressWithState(pageCursor.getInt(0), pageCursor.getInt(5),
                        pageCursor.getInt(1), pageCursor.getInt(4), state);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports the same row as reportProgress, without the state.
     */
    public void reportFinished() {
        try {
            if(callback != null) {
                callback.onProgress(pageCursor.getInt(0), pageCursor.getInt(5),
                        pageCursor.getInt(1), pageCursor.getInt(4));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    public PlaybackState getState() {
        return this.state;
    }

}
