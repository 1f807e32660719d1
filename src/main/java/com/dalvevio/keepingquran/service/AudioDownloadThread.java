/*
 * Downloads the audio file for each verse row in a cursor on its own thread, which the constructor
 * starts at once. run walks the rows and skips files already on disk. It hands each missing verse
 * to downloadAyah, which streams to a temporary file, renames it into place and recurses to retry.
 * reportFailure turns a last failed attempt into a listener call and a remote error record. The
 * listener is the only state shared with callers, and clearing it stops the loop before the next
 * row.
 */
package com.dalvevio.keepingquran.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.util.DownloadStream;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.dalvevio.keepingquran.util.StreamOpener;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

class AudioDownloadThread implements Runnable {

   /**
    * Callbacks run on the download thread. onAyahStart fires for every row visited, including rows
    * whose file already exists. onDownloadError gets true only when the error text shows the disk
    * is full.
    */
   public interface ThreadListener {

      void onDownloadError(Boolean diskFull);

      void onAyahStart();

      void onAllDownloaded();
   }

   private final Context context;
   private final Cursor cursor;
   private final String reciterId;
   private final int readerIndex;
   /**
    * Volatile so that clearListener from another thread is seen by the loop. Readers copy it to a
    * local before the null check, so it cannot turn null between the check and the call.
    */
   private volatile ThreadListener listener;
   private final SharedPreferences prefs;

   public AudioDownloadThread(Cursor cursor, String reciterId, int readerIndex, ThreadListener listener, SharedPreferences prefs, Context context) {
      super();
      this.context = context;
      this.cursor = cursor;
      this.reciterId = reciterId;
      this.readerIndex = readerIndex;
      this.listener = listener;
      this.prefs = prefs;
      // Creating an instance begins the download. The thread starts only after every field is
      // assigned, and Thread.start makes those writes visible to run.
      new Thread(this, "DownLoad_Thread").start();
   }

   public void clearListener() {
      this.listener = null;
   }

   public void run() {
      cursor.moveToFirst();
      File dir;
      int sura, ayah;
      String storagePath = StorageUtil.getStoragePath(Integer.parseInt(prefs.getString("storge_location", "1")), context);
      try {
         while (!cursor.isAfterLast()) {
            ThreadListener listener = this.listener;
            if (listener == null) {
               return; // listener was cleared
            }
            listener.onAyahStart();
            sura = cursor.getInt(0);
            ayah = cursor.getInt(1);
            // Column 0 is the sura and column 1 the ayah, giving
            // <storage>/KeepingQuran/audio/<readerIndex>/<sura>/<ayah>.mp3. mkdirs does nothing
            // when the folder already exists.
            dir = new File(storagePath + "/KeepingQuran/audio/" + this.readerIndex + "/" + sura);
            dir.mkdirs();
            File dest = new File(dir + "/" + ayah + ".mp3");

            if (!dest.exists()) {
               File tmpFile = new File(dir + "/" + ayah + "-.mp3");
               if (tmpFile.exists()) {
                  //noinspection ResultOfMethodCallIgnored
                  tmpFile.delete();
               }
               // on success the same row is visited again and skipped because the file now exists
               if (!downloadAyah(dir, "http://downloads.example/audio/" + this.reciterId + "/" +
                                      String.format(Locale.ENGLISH, "%03d", sura) + String.format(Locale.ENGLISH, "%03d", ayah) + ".mp3", ayah, dest, 2)) {
                  // A verse that still fails after its retries ends the whole run, and
                  // onAllDownloaded is not sent. reportFailure has already told the listener.
                  return;
               }
            } else {
               cursor.moveToNext();
            }
         }
         cursor.moveToNext();
         // reset cursor to start
         cursor.moveToFirst();
         ThreadListener listener = this.listener;
         if (listener != null) {
            listener.onAllDownloaded();
         }
      } catch (IllegalStateException e) {
         // Only IllegalStateException is caught; it is logged and the thread ends without any
         // listener call.
         LogUtil.errorWithThrowable("ThreadDownLoad", "run", e);
      }
   }

   /**
    * Writes to <ayah>-.mp3 and renames it to dest once the read loop sees a negative count. tries
    * is the number of retries left, so run's value of 2 allows three attempts. Each failure
    * recurses with one fewer, and only an attempt made with tries at 0 reaches reportFailure's
    * reporting branch.
    */
   private boolean downloadAyah(File dir, final String urlStr, int ayah, File dest, int tries) {
      OutputStream os = null;
      LogUtil.error("ThreadDownLoad", "downloadAyah");
      try {
         os = new FileOutputStream(dir + "/" + ayah + "-.mp3");
         DownloadStream is = StreamOpener.open(urlStr);

         try {
            byte[] b = new byte[1 << 20];

            int r;
            while ((r = is.read(b, 0, b.length)) >= 0) {
               os.write(b, 0, r);
            }

            // finish op
            File tmpFile = new File(dir + "/" + ayah + "-.mp3");
            //noinspection ResultOfMethodCallIgnored
            tmpFile.renameTo(dest);
            closeStreams(os, is);
            return true;
         } catch (Exception e) {
            LogUtil.errorWithThrowable("ThreadDownLoad", "downloadAyah", e);
            reportFailure(tries, e, urlStr, is == null ? null : is.getConnection());
            closeStreams(os, is);
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
            if (tries > 0) {
               return downloadAyah(dir, urlStr, ayah, dest, --tries);
            }
            return false;
         }
      } catch (Exception e) {
         // Reached mainly when the temporary file or the stream cannot be opened, so there is no
         // connection to describe.
         reportFailure(tries, e, urlStr, null);
         LogUtil.errorWithThrowable("ThreadDownLoad", "downloadAyah", e);
         //noinspection ResultOfMethodCallIgnored
         dest.delete();
         if (os != null) {
            try {
               os.close();
            } catch (IOException e1) {
               LogUtil.errorWithThrowable("ThreadDownLoad", "downloadAyah", e);
            }
         }
         return tries > 0 && downloadAyah(dir, urlStr, ayah, dest, tries - 1);
      }
   }

   private void closeStreams(OutputStream os, DownloadStream is) throws IOException {
      if (os != null) {
         os.flush();
         os.close();
      }

      if (is != null) {
         is.close();
         is.release();
      }
   }

   /**
    * Does nothing unless tries is 0, so earlier failed attempts stay silent. A full disk is
    * spotted in the whole stack trace text and only goes to the listener. Any other error is
    * logged with a description of conn, which may be null, and saved as a DownLoadError record in
    * the background. The listener then gets false.
    */
   private void reportFailure(int tries, Exception ex, String urlStr, HttpURLConnection conn) {
      ThreadListener listener = this.listener;
      if (tries == 0) {
         if (Log.getStackTraceString(ex).contains("No space left on device")) {
            if (listener != null) {
               listener.onDownloadError(true);
            }
         } else {
            String connectionInfo = String.valueOf(ErrorReporter.describeConnection(conn));
            LogUtil.errorWithThrowable("ThreadDownLoad", connectionInfo, ex);
            ErrorReporter.addErrorDetails(ex, "ThreadDownLoad " + urlStr + " " + connectionInfo, new ParseObject("DownLoadError"))
                         .saveInBackground();
            if (listener != null) {
               listener.onDownloadError(false);
            }
         }
      }
   }
}
