/*
 * Downloads the mp3 files for whole surahs that the caller picks for one reader, as a foreground
 * service with a progress notification. onStartCommand receives the surah list and reader index. A
 * background thread then reads each surah's rows and queues a SurahDownloadTask on a shared pool
 * for each file not yet stored, recording it in a map keyed by column 3. Each task reports back
 * through onTaskComplete, which removes it from the map and updates progress until the completed
 * count reaches the total. Completion, failure and the local "Audio" broadcast all end in
 * finishDownload, which cancels open tasks, broadcasts "AudioSurahDownload" and leaves the
 * foreground.
 */
package com.dalvevio.keepingquran.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.MainActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.data.database.DatabaseManager;
import com.dalvevio.keepingquran.data.database.dao.DatabaseUtils;
import com.dalvevio.keepingquran.util.AppConstants;
import com.dalvevio.keepingquran.util.ConnectionChecker;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.parse.ParseObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioSurahDownload extends Service  implements DownloadCallback{
  private NotificationCompat.Builder notificationBuilder;
  public static boolean isRunning = false;
  /**
   * Registered in onCreate for the local action "Audio" and unregistered in onDestroy.
   */
  private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onStopRequested();
    }
  };
  /**
   * Open tasks keyed by column 3 of their row; the queueing thread and cancelTasks also lock this
   * map while they work on it.
   */
  private final Map<Integer, SurahDownloadTask> tasks = Collections.synchronizedMap(new HashMap<Integer, SurahDownloadTask>());
  private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
  /**
   * Shared by all instances. With an unbounded queue, a ThreadPoolExecutor never grows past its
   * core size, so at most five tasks run at once.
   */
  private static final Executor executor = new ThreadPoolExecutor(5, 10, 7000, TimeUnit.SECONDS, taskQueue);
  private final Intent progressIntent = new Intent("AudioSurahDownload");
  private NotificationManager notificationManager;
  private Exception lastError = null;
  /**
   * Counts failed tasks; the fifth failure triggers the failure notification and a single error
   * report, guarded by errorReported.
   */
  private int failureCount = 0;
  /**
   * Number of files queued; progress is this minus the tasks still in the map.
   */
  private int totalCount = 0;
  private boolean errorReported = false;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent means a sticky restart without the surah list, so the service cancels and
    // stops.
    if(intent == null) {
      cancelAndStop();
    }else {
      isRunning = true;
      showForegroundNotification();
      ArrayList clickedItems = (ArrayList) intent.getSerializableExtra("sourahes");
      if(clickedItems != null && clickedItems.size()>0){
        // queueDownloads opens and closes its own database handle on its background thread.
        DatabaseManager.getInstance().openDatabase();
        startDownloads(clickedItems,intent.getExtras().getInt("Reader"));
        DatabaseManager.getInstance().closeDatabase();
      }else{
        finishDownload();
        isRunning = false;
        stopSelf();
      }
    }
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
            new IntentFilter("Audio"));
  }

  private void startDownloads(ArrayList<Integer> clickedItems, int readerIndex) {
    if(ConnectionChecker.isConnected(this,true)){
     queueDownloads(clickedItems,readerIndex,
        getResources().getStringArray(R.array.ReaderURL)[readerIndex]);
    }else{
      notifyDownloadFailure(false);
    }
  }

  private void cancelAndStop() {
    finishDownload();
    isRunning = false;
    stopSelf();
  }

  /**
   * For each surah, every row whose file is missing gets a task with columns 0, 1 and 3. For
   * example, reader 1 and a row with 2 and 255 give folder .../audio/1/2 and file 255.mp3.
   */
  private synchronized void queueDownloads(final ArrayList<Integer> list, final int readerIndex, final String baseUrl){
    final String strSdcardPath = StorageUtil.getStoragePath(Integer
            .parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("storge_location",
                    "1")), getApplicationContext());
    final  Thread thread =new Thread(new Runnable() {
      @Override
      public synchronized void run() {
        synchronized (tasks) {
            DatabaseManager.getInstance().openDatabase();
          for (int surahNumber : list) {
            final Cursor cursor =  DatabaseUtils.getSuraPoints(DatabaseManager.getInstance().getDatabase(), surahNumber + "");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
              final File file = new File(strSdcardPath + "/KeepingQuran/audio/"
                + readerIndex + "/" + cursor.getInt(0));
              file.mkdirs();
              File outputFile = new File(file + "/" + cursor.getInt(1) + ".mp3");
              // Only files that are not on the device yet get downloaded
              if(!outputFile.exists()) {
                SurahDownloadTask task = new SurahDownloadTask(file, AudioSurahDownload.this, baseUrl);
                task.executeOnExecutor(executor, new AbstractMap.SimpleEntry[]{new AbstractMap.SimpleEntry(cursor.getInt(0), null),
                        new AbstractMap.SimpleEntry(cursor.getInt(1), null), new AbstractMap.SimpleEntry(cursor.getInt(3), null)});
                tasks.put(cursor.getInt(3), task);
                totalCount++;}
              cursor.moveToNext();
            }
            cursor.close();
          }
          DatabaseManager.getInstance().closeDatabase();
          // With nothing to download, updateProgress(0) equals the total of zero and takes the
          // completion branch at once.
          if (totalCount == 0) {
            updateProgress(0);
          }
        }
      }
    });
    thread.start();
  }

  @Override
  public void onTaskComplete(AbstractMap.SimpleEntry<Integer,Exception> value){
    LogUtil.verbose("AudioSurahDownload", "setupComplete" );
    String audioUrl = tasks.get(value.getKey()).getAudioUrl();
    tasks.remove(value.getKey());
    if (value.getValue() == null) {
      if (isRunning) {
        updateProgress(totalCount - tasks.size());
      }
    } else {
      lastError = value.getValue();
      updateProgress(totalCount - tasks.size());
      failureCount++;
      if ((failureCount>=5) && (!errorReported)){
        LogUtil.verbose("AudioSurahDownload", "setupComplete sended =true");
        errorReported = true;
        handleLastError();
        reportError(value.getValue(), audioUrl);
      }
    }
  }

  /**
   * Saves a "DownLoadError" ParseObject in the background, with the error details and the audio
   * URL.
   */
  private void reportError(Exception error,String suraUrl){
    ParseObject eObject = new ParseObject("DownLoadError");
    eObject = ErrorReporter.addErrorDetails(error,"AudioSurahDownload:SendCatch:"+suraUrl,eObject);
    eObject.saveInBackground();
  }

  private void handleLastError(){
    try {
      // A stack trace mentioning "No space left on device" selects the no-space message; any other
      // error, or a failure while checking, selects the general one.
      if(android.util.Log.getStackTraceString(lastError).contains("No space left on device")){
        notifyDownloadFailure(true);
      }else{
        notifyDownloadFailure(false);
      }
    }catch (Exception ex){
      notifyDownloadFailure(false);
    }
  }

  private void updateProgress(int progress){
    // Below the total, the foreground notification 9999 shows the bar. At the total, one earlier
    // error is enough to turn completion into a failure. Otherwise the completion message goes
    // under id 1, so it stays after stopForeground removes 9999.
    if(progress<totalCount) {
      notificationBuilder.setProgress( totalCount,
              progress, false);
      notificationBuilder.setContentText( getString(R.string.download));
      notificationManager.notify(9999,notificationBuilder.build());
    }else if(progress==totalCount){
      if(lastError!=null){
        handleLastError();
      }else{
        progressIntent.putExtra("DneDownload", true);
        finishDownload();
        notificationBuilder.setProgress( 0, 0, false);
        notificationBuilder.setContentText( getString(R.string.Surahdonloadedcomplet));
        notificationBuilder.setContentTitle( getString(R.string.Surahdonloadedcomplet));
        notificationBuilder.setOngoing( false);
        notificationBuilder.setAutoCancel( true);
        notificationManager.notify(1,notificationBuilder.build());
        isRunning = false;
        this.stopSelf();
        }
      }
    }

    private void showForegroundNotification() {
      // The bar stays indeterminate until the first updateProgress; tapping the notification opens
      // MainActivity with action "AudioDownload".
      notificationBuilder = new NotificationCompat.Builder(this, "channel_01")
      .setSmallIcon(R.drawable.ic_stat_name)
      .setContentTitle(getString(R.string.download))
        .setContentText(getString(R.string.connect))
        .setOngoing(true)
        .setProgress( 0, 0, true);
        Intent notificationIntent = new Intent(this,MainActivity.class).setAction("AudioDownload");
        PendingIntent pendingIntent = PendingIntent.getActivity(
          this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel("channel_01", AppConstants.CHANNEL_NAME, importance);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
      }

      startForeground(9999, notification);
    }

  private void notifyDownloadFailure(Boolean noSpace) {
    // Posted under id 1 as a dismissable notification, so the failure message stays after the
    // foreground notification is removed.
    finishDownload();
    notificationBuilder.setOngoing( false);
    notificationBuilder.setContentText(getString(noSpace ? R.string.no_space : R.string.audiodownloadingfail))
      .setContentTitle(getString(R.string.audiodownloadingfailTitel));
    notificationBuilder.setOngoing( false);
    notificationBuilder.setProgress( 0, 0, false);
    notificationBuilder.setAutoCancel( true);
    notificationManager.notify(1,notificationBuilder.build());
    isRunning = false;
    this.stopSelf();
  }

  private void finishDownload(){
    this.cancelTasks();
    // DneDownload is sent as true on completion, failure and stop alike.
    progressIntent.putExtra("DneDownload", true);
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progressIntent);
    stopForeground(true);
  }

  /**
   * Handles the local "Audio" broadcast: it cancels the work and leaves a dismissable stopped
   * message.
   */
  private void onStopRequested() {
    finishDownload();
    notificationBuilder.setProgress( 0, 0, false);
    notificationBuilder.setContentText( getString(R.string.stopDownloadpages));
    notificationBuilder.setContentTitle( getString(R.string.stopDownload));
    notificationBuilder.setOngoing( false);
    notificationBuilder.setAutoCancel( true);
    notificationManager.notify(1,notificationBuilder.build());
    isRunning = false;
    this.stopSelf();
  }

  /**
   * Cancels on a new thread that holds the map lock, so callers do not wait for the queueing
   * thread to finish. cancel(true) lets running tasks be interrupted.
   */
  private synchronized void cancelTasks() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public synchronized void run() {
        synchronized (tasks) {
          for (Map.Entry<Integer, SurahDownloadTask> entry : tasks.entrySet()) {
            entry.getValue().cancel(true);
            tasks.remove(entry);
          }
        }
      }
    });
    thread.start();
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    isRunning=false;
    LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
