/*
 * Downloads the translation database archive named by the "pref_trans_title" preference into a
 * KeepingQuran/databases folder on the chosen storage, extracts it there and deletes the archive.
 * onHandleIntent reads the preferences and runs downloadDatabase on the service's worker thread.
 * downloadDatabase calls createNotification first because updateProgress, showFailedNotification
 * and showStoppedNotification all reuse the builder and manager it sets. Progress goes to
 * notification 6000 and, through broadcastProgress, to local receivers as a "download" extra: 0 to
 * 100 while running, -1 on failure and 10000 when done. The static isDownloading flag is shared
 * with other code, and clearing it stops the read loop.
 */
package com.dalvevio.keepingquran.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.activity.SettingsActivites;
import com.dalvevio.keepingquran.util.AppConstants;
import com.dalvevio.keepingquran.util.DownloadStream;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.dalvevio.keepingquran.util.StreamOpener;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DatabaseDwonload extends IntentService {

    /**
     * One intent is reused for every broadcast, so each call overwrites the previous "download"
     * extra before sending.
     */
    private final Intent broadcastIntent = new Intent("DatabaseDwonload");
    /**
     * Set true when work starts and false on completion or failure. The read loop polls it after
     * each chunk, so setting it false from elsewhere cancels the transfer.
     */
    public static boolean isDownloading;
    private SharedPreferences preferences;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    /**
     * Base name of both the archive ("name.zip") and the extracted entry whose presence means the
     * database is already installed.
     */
    private String translationName;

    public DatabaseDwonload() {
        super("DatabaseDwonload");
    }
	@Override
	protected void onHandleIntent(Intent intent) {
        isDownloading=true;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        translationName = preferences.getString("pref_trans_title", "");
        downloadDatabase();
	}

    /**
     * Replaces the progress display under the same id 6000 with a dismissible "stopped" message.
     * It neither broadcasts nor changes isDownloading.
     */
    private void  showStoppedNotification(){
        stopForeground(true);
        builder.setProgress( 0, 0, false);
        builder.setContentText(getString(R.string.stopDownloadpages));
        builder.setContentTitle(getString(R.string.stopDownload));
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        // Send the notification.
        notificationManager.notify(6000, builder.build());

    }
    /**
     * On Android O and later the "channel_01" channel must exist before a notification posted to
     * it can appear, so it is created before startForeground. Tapping the notification opens
     * SettingsActivites.
     */
    private void createNotification(){
        builder = new NotificationCompat.Builder(getBaseContext(),"channel_01" )
                .setSmallIcon(R.drawable.ic_stat_name)
                .setOngoing( true)
                .setContentTitle( getString(R.string.appname));

        Intent settingsIntent = new Intent(DatabaseDwonload.this, SettingsActivites.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has request code 121122.
        PendingIntent pi = PendingIntent.getActivity(this, 121122,  settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pi);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_01",AppConstants.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        startForeground(6000, builder.build());
    }
	/**
	 * Does nothing when path/translationName already exists. If the zip is still present, because
	 * an earlier extraction did not finish, it is only extracted. Otherwise the archive is
	 * streamed to "_name.zip", renamed to "name.zip" and extracted, so an interrupted download is
	 * never mistaken for a complete archive.
	 */
	private void downloadDatabase(){
		FileOutputStream outputStream=null;
		DownloadStream inputStream=null;
        int countP=0;
        int total = 0;
        String  fileName;
        String urlString;
        String path=StorageUtil.getStoragePath(Integer.parseInt(preferences.getString("storge_location", "1")),getApplicationContext())+"/KeepingQuran/databases/";
        File folder = new File(path);
        folder.mkdirs();
        if(!new File(path+"/"+translationName).exists()){
            createNotification();
          File dFile= new File (path,translationName+ ".zip");
          if(!dFile.exists()) {
              updateProgress(true,0,100);
              fileName =translationName+ ".zip";
              urlString = "http://files.example/translationDatabase/" + fileName;
              try {
                  outputStream = new FileOutputStream(path+"/_"+fileName);
				    byte data[] = new byte[1024*1024];
				    int count;
				    inputStream = StreamOpener.open(urlString);
				    // The total length is taken from available(). When that returns -1, a fixed
				    // size is used instead so the percentage in updateProgress still has a
				    // positive divisor.
				    long fileLength= inputStream.available();
				    if(fileLength==-1){
				    	fileLength=10000000;
				    }
				    // Runs until read returns a negative value. Each chunk goes straight to the
				    // temporary file, and total counts the bytes written.
				    while ((count = inputStream.read(data, 0,data.length)) >=0) {
				    	outputStream.write(data, 0, count);
				    	total+=count;
				    	// countP starts at 0, so the first read always updates, followed by reads
				    	// 6, 11, 16 and so on.
				    	if(countP%5==0) //update Progressbar every 5 reading
				    		updateProgress(true, total, fileLength);
				    	countP++;
                      // allow canceling
                      if(!isDownloading) {
			    			// On cancellation the partial "_" file is left behind and the method
			    			// returns early. showStoppedNotification ends the foreground state.
			    			closeStreams(outputStream, inputStream);
                            showStoppedNotification();
			    			return;
						}
				    }
                  // The rename happens only after the stream has ended, so dFile exists only for
                  // fully read downloads.
                  new File(folder, "/_" + fileName).renameTo(dFile);
                  // On success unzipFile deletes the archive. If extraction fails the archive
                  // stays, so the next run takes the extract-only branch.
                  if(unzipFile(path + "/" + fileName, path)) {
                      updateProgress(false, 100,100);
                  }else{
					  showFailedNotification();
				  }
              } catch (Exception e) {
                  LogUtil.errorWithThrowable(DatabaseDwonload.class.getSimpleName(),"download", e);
                  ErrorReporter.addErrorDetails(e,DatabaseDwonload.class.getSimpleName()+":download:"+urlString,new ParseObject("DownLoadError")).saveInBackground();
                  showFailedNotification();
                  dFile.delete();
              } finally {
                  if (outputStream != null) {
                          closeStreams(outputStream, inputStream);
                          try {
                              outputStream.close();
                          }  catch (Exception e) {
                              LogUtil.errorWithThrowable(DatabaseDwonload.class.getSimpleName(), "download", e);
                          }

                  }
              }

          } else {
              // Retries extraction of an archive left by an earlier run, without downloading it
              // again.
              if(unzipFile(path + "/" + translationName + ".zip", path)) {
                  updateProgress(false, 100,100);
              }else{
                  showFailedNotification();
              }
          }
        }

        // Reached on every path except cancellation. stopForeground(false) keeps the last posted
        // notification visible.
        isDownloading=false;
        stopForeground(false);

	}
    /**
     * Flushes and closes the file first, then closes and releases the download stream. If one step
     * fails, the error is logged and the remaining steps are skipped.
     */
    private void closeStreams(FileOutputStream outputStream, DownloadStream inputStream) {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream.release();
            }
        }catch (Exception e) {
           LogUtil.errorWithThrowable(DatabaseDwonload.class.getSimpleName(),"closeconections", e);
        }
    }
    /**
     * Like showStoppedNotification, but it also broadcasts -1 and clears isDownloading so
     * listeners learn of the failure.
     */
    private void showFailedNotification() {
        stopForeground(true);
        builder.setProgress( 0, 0, false);
        builder.setContentText(getString(R.string.notdownloadmsg));
        builder.setContentTitle(getString(R.string.notdownload));
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        // Send the notification.
        notificationManager.notify(6000, builder.build());
        broadcastProgress(-1);
        isDownloading = false;
    }

	/**
	 * Example: 2,500,000 of 10,000,000 bytes gives (2,500,000*100)/10,000,000 = 25. Multiplying
	 * before dividing keeps integer precision, and the long type keeps total*100 from overflowing.
	 */
	private void updateProgress(final boolean inProgress, final long total, final long fileLength) {
        if(inProgress) {
            int progress = (int) ((total * 100) / fileLength);
            builder.setProgress(100, progress, false);
            builder.setContentText(getString(R.string.download));
            notificationManager.notify(6000, builder.build());
            broadcastProgress(progress);
        } else {
            // Broadcasts 10000, a value outside 0 to 100, so receivers can tell completion apart
            // from progress.
            stopForeground(true);
            builder.setProgress(0, 0, false);
            builder.setContentText(getString(R.string.pagdownloadDone));
            builder.setContentTitle(getString(R.string.Surahdonloadedcomplet));
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // Send the notification.
            notificationManager.notify(6000, builder.build());
            broadcastProgress(10000);
            isDownloading=false;
        }
    }
    private void broadcastProgress(final int downloadProgress) {
        Bundle resultBundle = new Bundle();
        broadcastIntent.putExtra("download", downloadProgress);
        broadcastIntent.putExtras(resultBundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Extracts every entry under location, creating directories and overwriting existing files,
     * then deletes the archive and returns true. Any IOException, including an entry that resolves
     * outside location, stops extraction and returns false. The archive is kept, and entries
     * already written stay on disk.
     */
    private boolean unzipFile(final String zipFile, final String location) {

        File unzipFile=new File(zipFile);
        //open the zip file
        try (ZipFile zFile=new ZipFile(unzipFile, ZipFile.OPEN_READ)) {
            // get an enumeration of entries in the zip file
            Enumeration zipFileEntries = zFile.entries();
            // we process each entry in zip file one by one
            while(zipFileEntries.hasMoreElements())
            {
                // grab a zip file entry
                ZipEntry entry=(ZipEntry) zipFileEntries.nextElement();
                File destFile=null;
                //if the entry is a directory
                if(entry.isDirectory())
                {
                    // if the directory doesn't exists already, create it
                    destFile=resolveEntry(location,entry.getName());
                    if(!destFile.exists())
                    {
                        destFile.mkdirs();
                    }
                }
                else
                {
                    destFile=resolveEntry(location,entry.getName());
                    //if the file already exists, delete it
                    if(destFile.exists())
                    {
                        destFile.delete();
                    }
                    //extracting a file:
                    try (InputStream is= zFile.getInputStream(entry);
                         FileOutputStream fos=new FileOutputStream(destFile)) {
                        byte[] bytesBuffer=new byte[8192];
                        int read = 0;
                        // Copies in 8 KB chunks. The try-with-resources closes both streams for
                        // each entry, even when an error occurs.
                        while ((read = is.read(bytesBuffer)) > 0)
                        {
                            fos.write(bytesBuffer, 0, read);
                        }
                    }
                }
            }
            //closing the zip file
            zFile.close();
            //after finishing deleting the source file.
            unzipFile.delete();
            return true;
        } catch (IOException e) {
            LogUtil.errorWithThrowable(DatabaseDwonload.class.getSimpleName(),"unzipFile",e);
            return false;
        }


    }

    /**
     * Example: with location "/s/databases", the name "../x" resolves canonically to "/s/x". That
     * path lacks the prefix "/s/databases/", so an IOException is thrown. The trailing separator
     * keeps a sibling such as "/s/databases2/f" from passing the check.
     */
    private static File resolveEntry(final String location, final String name) throws IOException {
        File base = new File(location);
        File dest = new File(base, name);
        String basePath = base.getCanonicalPath();
        String destPath = dest.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
            throw new IOException("Zip entry outside target folder: " + name);
        }
        return dest;
    }

}
