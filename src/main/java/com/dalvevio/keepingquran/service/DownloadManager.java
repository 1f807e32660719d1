/*
 * Downloads the 604 page images into <storage>/KeepingQuran/page/ as <n>.png, with one task per
 * missing page on a shared pool. Progress goes to a notification and an optional ProgressListener.
 * startDownload shows the notification and, one second later, queues the tasks in activeTasks by
 * page number. Each task reports back through onTaskComplete, which drives progress, failure
 * counting and the final notice. startDownload must come before any other notification update,
 * because it creates builder and notificationManager.
 */
package com.dalvevio.keepingquran.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.MainActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.util.AppConstants;
import com.dalvevio.keepingquran.util.ConnectionChecker;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements DownloadCallback {

   public interface ProgressListener {

      void onDownloadFailed();

      void onProgress(int currentProgress);
   }

   /**
    * uncopletedfiles is set only by getState's disk check. completedfiles is the starting value
    * and is set again on completion, failure and stop, after which getState checks the disk anew.
    */
   public enum DownloadState {IN_PROGRESS, uncopletedfiles, completedfiles}

   private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

   /**
    * Static, so every DownloadManager shares one pool. With an unbounded queue a
    * ThreadPoolExecutor never grows past its 5 core threads, so the remaining tasks wait in the
    * queue.
    */
   private static final Executor executor = new ThreadPoolExecutor(5, 10, 600, TimeUnit.SECONDS, workQueue);

   private final Context context;
   private final SharedPreferences prefs;

   private NotificationCompat.Builder builder;
   private NotificationManager notificationManager;
   private ProgressListener listener;

   /**
    * Keyed by page number, it holds tasks not yet finished or cancelled. Its size is what progress
    * subtracts from 604.
    */
   private final HashMap<Integer, PageDownloadTask> activeTasks = new HashMap<>();
   private File pageDir;
   private DownloadState state = DownloadState.completedfiles;
   /**
    * errorCount counts failed pages in the current run. errorReported makes the threshold report
    * and failure notice happen only once per run.
    */
   private boolean errorReported = false;
   private int errorCount = 0;

   public DownloadManager(Context context) {
      this.context = context;
      this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
   }

   /**
    * During a run the stored state is returned as is. Otherwise the folder entries are counted.
    * Fewer than 604, or any exception such as listFiles returning null for a missing folder, marks
    * the pages incomplete and clears error tracking. A full folder leaves the previous state
    * unchanged.
    */
   public DownloadState getState() {
      if (state != DownloadState.IN_PROGRESS) {
         try {
            String storagePath = StorageUtil.getStoragePath(Integer.parseInt(prefs.getString("storge_location", "1")), context);
            File dn = new File(storagePath + "/KeepingQuran/page/");
            if (dn.listFiles().length < 604) {
               state = DownloadState.uncopletedfiles;
               errorReported = false;
               errorCount = 0;
            }
         } catch (Exception e) {
            state = DownloadState.uncopletedfiles;
            errorReported = false;
            errorCount = 0;
         }
      }

      return state;
   }

   public void startDownload() {
      showNotification();

      errorReported = false;
      errorCount = 0;
      // With no connection the run fails at once, and the indeterminate notification becomes the
      // failure notice.
      if (ConnectionChecker.isConnected(context, true)) {
         state = DownloadState.IN_PROGRESS;
         // The no-argument Handler binds to the calling thread's Looper, so the caller needs one;
         // the queueing runs on that thread one second later.
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               prepareDirectories();
               for (int i = 1; i <= 604; i++) {
                  // Pages already on disk get no task, so the progress formula counts them as done
                  // from the first callback.
                  if (!(new File(pageDir + "/" + i + ".png")).exists()) {
                     final PageDownloadTask task = new PageDownloadTask(pageDir, DownloadManager.this);
                     task.executeOnExecutor(executor,
                                            new AbstractMap.SimpleEntry[]{new AbstractMap.SimpleEntry<Integer, Exception>(i, null)});
                     activeTasks.put(i, task);
                  }
               }
            }
         }, 1000);
      } else {
         notifyFailed();
      }
   }

   private void showNotification() {
      // Every update uses notification id 1500, so each one replaces the last. It starts with an
      // indeterminate bar and opens MainActivity when tapped.
      builder = new NotificationCompat.Builder(context, "channel_01").setSmallIcon(R.drawable.ic_stat_name)
                                                                     .setContentTitle(context.getString(R.string.appname))
                                                                     .setProgress(0, 0, true);
      Intent resultIntent = new Intent(context, MainActivity.class);
      PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1111, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(resultPendingIntent);

      notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("channel_01", AppConstants.CHANNEL_NAME,
                                                               NotificationManager.IMPORTANCE_HIGH);
         channel.setShowBadge(false);
         notificationManager.createNotificationChannel(channel);
      }
      notificationManager.notify(1500, builder.build());
   }

   /**
    * Leaving the state as completedfiles makes the next getState re-check the disk. The listener
    * is told of the failure.
    */
   private void notifyFailed() {
      state = DownloadState.completedfiles;
      if (listener != null) {
         listener.onDownloadFailed();
      }
      showFailureNotification();
   }

   private void showFailureNotification() {
      builder.setProgress(0, 0, false);
      builder.setContentText(context.getString(R.string.notdownloadmsg));
      builder.setContentTitle(context.getString(R.string.notdownload));
      builder.setAutoCancel(true);
      notificationManager.notify(1500, builder.build());
   }

   synchronized public void setListener(ProgressListener listener) {
      this.listener = listener;
   }

   /**
    * Called once per finished task. Success sets progress to 604 minus the pending and failed
    * tasks: with 4 pages on disk and 600 queued, the first success gives 5. When the last task ends
    * after failures, the run ends with the failure notice.
    */
   @Override public void onTaskComplete(AbstractMap.SimpleEntry<Integer, Exception> result) {
      LogUtil.verbose("DownLoadManeger", "setupComplete");
      // Removing first makes activeTasks.size() the count of pages still pending.
      activeTasks.remove(result.getKey());
      if (result.getValue() == null) {
         updateProgress(604 - activeTasks.size() - errorCount);
      } else {
         errorCount++;

         // The fifth failure in a run cancels every remaining task, shows the failure notice and
         // sends one remote report. errorReported stops later failures and the check below from
         // repeating this.
         if (errorCount >= 5 && !errorReported) {
            errorCount = 0;
            LogUtil.verbose("DownLoadManeger", "setupComplete sended =true");
            errorReported = true;
            cancelTasks();
            notifyFailed();
            reportError(result);
         }
      }
      // Each failed page keeps progress below 604, so completion never fires. When the last task
      // ends with one to four failures, the failure notice is shown here instead.
      if (activeTasks.isEmpty() && errorCount > 0 && !errorReported) {
         notifyFailed();
      }
   }

   private void reportError(Map.Entry<Integer, Exception> result) {
      ParseObject errorReport = new ParseObject("DownLoadError");
      errorReport = ErrorReporter.addErrorDetails(result.getValue(), "DownLoadManeger:SendCatch:" + result.getKey(), errorReport);
      errorReport.saveInBackground();
   }

   /**
    * onProgress gets roughly 0 to 100: 300 pages gives 50 and 603 gives 100. Completion
    * sends 150 as a separate signal.
    */
   synchronized private void updateProgress(int progress) {
      showProgress(progress);
      if (listener != null) {
         if (progress < 604) {
            listener.onProgress(progress / 6);
         } else if (progress == 604) {
            listener.onProgress(150);
         }
      }
   }

   /**
    * Marks the run finished so getState re-checks the disk. It then cancels pending tasks and
    * swaps in a stopped notice; pages already saved stay on disk.
    */
   public void stopDownload() {
      state = DownloadState.completedfiles;
      cancelTasks();
      builder.setProgress(0, 0, false);
      builder.setContentText(context.getString(R.string.stopDownloadpages));
      builder.setContentTitle(context.getString(R.string.stopDownload));
      builder.setAutoCancel(true);
      notificationManager.notify(1500, builder.build());
   }

   private void cancelTasks() {
      Iterator<Map.Entry<Integer, PageDownloadTask>> iterator = activeTasks.entrySet().iterator();
      while (iterator.hasNext()) {
         iterator.next().getValue().cancel(true);
         iterator.remove();
      }
   }

   private void prepareDirectories() {
      String storagePath = StorageUtil.getStoragePath(Integer.parseInt(prefs.getString("storge_location", "1")), context);
      pageDir = new File(storagePath + "/KeepingQuran/page/");

      if (!pageDir.exists()) {
         pageDir.mkdirs();
      }

      // An empty .nomedia file tells Android's media scanner to skip the KeepingQuran folder. A
      // failure to create it is only printed.
      if (!(new File(storagePath + "/KeepingQuran/.nomedia").exists())) {
         FileWriter nomedia = null;
         try {
            nomedia = new FileWriter(storagePath + "/KeepingQuran/.nomedia");
            nomedia.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   private void showProgress(int progress) {
      // Below 604 the bar shows pages done, for example 302/604. Exactly 604 marks the state
      // complete and shows the done notice, and larger values change nothing.
      if (progress < 604) {
         builder.setProgress(604, progress, false);
         builder.setContentText(context.getString(R.string.download) + progress + "/" + 604);
         notificationManager.notify(1500, builder.build());
      } else if (progress == 604) {
         state = DownloadState.completedfiles;
         builder.setProgress(0, 0, false);
         builder.setContentText(context.getString(R.string.pagdownloadDone));
         builder.setContentTitle(context.getString(R.string.Surahdonloadedcomplet));
         builder.setAutoCancel(true);
         notificationManager.notify(1500, builder.build());
      }
   }

   /**
    * Idle means only that no ProgressListener is attached, whether or not tasks are still running.
    */
   public boolean isIdle() {
      return listener == null;
   }

}
