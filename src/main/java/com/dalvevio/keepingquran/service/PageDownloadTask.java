/*
 * Downloads one page image, numbered by the key of its single parameter, into directory as
 * <n>.png, then passes the resulting entry to the DownloadCallback. doInBackground and
 * onPostExecute only cast and forward to downloadPage and notifyResult, which SurahDownloadTask
 * overrides. A cancelled task or a page already on disk skips the download and returns the input
 * entry unchanged, whose null exception counts as success. The worker thread's priority is raised
 * to 8, above the default 5.
 */
package com.dalvevio.keepingquran.service;

import com.dalvevio.keepingquran.LogUtil;

import java.io.File;
import java.util.AbstractMap;

class PageDownloadTask extends DownloadTask {

   private final DownloadCallback callback;
   final File directory;

   @Override protected Object doInBackground(Object[] params) {
      return downloadPage((AbstractMap.SimpleEntry<Integer, Exception>[]) params);
   }

   @Override protected void onPostExecute(Object result) {
      notifyResult((AbstractMap.SimpleEntry<Integer, Exception>) result);
   }
   PageDownloadTask(File directory, DownloadCallback callback) {
      super("DownLoadTask");
      this.callback = callback;
      this.directory = directory;
   }

   protected AbstractMap.SimpleEntry<Integer, Exception> downloadPage(AbstractMap.SimpleEntry<Integer, Exception>... ids) {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 3);

      if (!isCancelled()) {
         File dest = new File(this.directory + "/" + ids[0].getKey() + ".png");

         if (!dest.exists()) {
            return downloadWithRetries(new File(this.directory, "_" + ids[0].getKey() + ".png"), "http://downloads.example/page/" + ids[0].getKey() + ".png",
                                       dest, ids[0].getKey(), 0);
         }
      }
      return ids[0];
   }

   protected void notifyResult(AbstractMap.SimpleEntry<Integer, Exception> result) {
      LogUtil.verbose(tag, "onPostExecute");
      super.onPostExecute(result);
      callback.onTaskComplete(result);
   }
}
