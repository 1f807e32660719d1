/*
 * Reuses the page task to fetch one verse's audio into directory as <ayah>.mp3, using a temporary
 * <ayah>_.mp3. Parameters are positional: the first key is the sura and the second the ayah. The
 * third entry is returned when the task skips, and its key is passed to downloadWithRetries. The
 * URL joins the reciter path with sura and ayah padded to three digits, so sura 2, ayah 7 gives
 * 002007.mp3.
 */
package com.dalvevio.keepingquran.service;

import com.dalvevio.keepingquran.LogUtil;

import java.io.File;
import java.util.AbstractMap;
import java.util.Locale;

class SurahDownloadTask extends PageDownloadTask {

   private String audioUrl;
   private final String reciterPath;

   @Override protected Object doInBackground(Object[] params) {
      return downloadPage((AbstractMap.SimpleEntry<Integer, Exception>[]) params);
   }

   @Override protected void onPostExecute(Object result) {
      notifyResult((AbstractMap.SimpleEntry<Integer, Exception>) result);
   }

   public SurahDownloadTask(File directory, DownloadCallback callback, String reciterPath) {
      super(directory, callback);
      this.reciterPath = reciterPath;
   }

   /**
    * Null until a download is attempted; a task that is cancelled or finds the file present never
    * sets it.
    */
   public String getAudioUrl() {
      return audioUrl;
   }

   @Override @SafeVarargs protected final AbstractMap.SimpleEntry<Integer, Exception> downloadPage(AbstractMap.SimpleEntry<Integer, Exception>... values) {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 3);

      if (!isCancelled()) {
         File dest = new File(this.directory + "/" + values[1].getKey() + ".mp3");

         if (!dest.exists()) {
            audioUrl = "http://downloads.example/audio/" + reciterPath + "/" +
                       String.format(Locale.ENGLISH, "%03d", values[0].getKey()) + String.format(Locale.ENGLISH, "%03d", values[1].getKey()) + ".mp3";
            return downloadWithRetries(new File(this.directory + "/" + values[1].getKey() + "_.mp3"), audioUrl, dest, values[2].getKey(), 0);
         }
      }
      return values[2];
   }

   @Override protected void notifyResult(AbstractMap.SimpleEntry<Integer, Exception> result) {
      LogUtil.verbose("SurahDownLoadTask", "onPostExecute");
      super.notifyResult(result);
   }
}
