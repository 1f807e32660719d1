/*
 * Hosts a preference screen and reacts to changed keys: a translation language that is not yet
 * available starts the DatabaseDwonload service, two notification keys clear a cache, and a new
 * storage location moves the app folder on a worker thread. Download progress comes in as local
 * broadcasts with the action "DatabaseDwonload", and their int extra "download" drives a progress
 * dialog. The receiver is registered each time that dialog is shown and unregistered on stop,
 * hide, dismiss or fragment destroy. The static DatabaseDwonload.isDownloading flag prevents a
 * second service start, and when true at activity creation it brings the dialog back. A move
 * counts the files, copies and deletes each one, and posts progress to the UI thread through a
 * Handler.
 */
package com.dalvevio.keepingquran.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.service.DatabaseDwonload;
import com.dalvevio.keepingquran.util.CacheManager;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.dalvevio.keepingquran.util.TranslationChecker;
import com.dalvevio.keepingquran.util.Translationperrence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsActivites extends AppCompatActivity {


    private  void initSettings(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initSettings();
        super.onCreate(savedInstanceState);

        // Replacing android.R.id.content makes the fragment the whole content of the activity,
        // with no layout file of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    /**
     * Static nested class with a public no-arg constructor, so the framework can recreate the
     * fragment after a configuration change.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Created on first use in showDownloadDialog and reused on later showings;
         * downloadReceiver updates this same instance.
         */
        private ProgressDialog progressDialog;


        /**
         * Reads the "download" extra three ways: -1 is a failure, 10000 is completion, and any
         * other value is passed straight to setProgress on the dialog's default 0 to 100 scale.
         */
        private final BroadcastReceiver downloadReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A broadcast without the extra reads as 0 and falls to the default branch,
                    // showing an empty bar.
                    int progress=intent.getIntExtra("download",0);
                    progressDialog.setIndeterminate(false);
                    switch (progress){
                        // On failure the negative button becomes a retry, whose click goes through
                        // startDownload and so starts the service again only when isDownloading is
                        // false.
                        case -1:
                            progressDialog.setTitle(R.string.notdownload);
                            progressDialog.setMessage(getString(R.string.notdownloadmsge));
                            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setText(R.string.try_again);
                            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startDownload();

                                }
                            });
                            progressDialog.setProgress(0);

                            break;
                        // Completion fills the bar and hides the negative button;
                        // showDownloadDialog makes it visible again the next time.
                        case 10000:
                            progressDialog.setTitle(R.string.Surahdonloadedcomplet);
                            progressDialog.setMessage(getString(R.string.pagdownloadDone));
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgress(100);
                            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                            break;
                        default:
                            progressDialog.setTitle(R.string.download);
                            progressDialog.setProgress(progress);
                            // A listener set directly on the button view replaces the dialog's own
                            // click handling, so this stop handler has to dismiss and unregister
                            // by itself. It is set again on every progress broadcast.
                            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setText(R.string.buttonDownloadAudioStop);
                            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DatabaseDwonload.isDownloading = false;
                                    progressDialog.dismiss();
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
                                }
                            });

                    }
                }catch (Exception e){

                }
            }
        };


        /**
         * Counts the regular files under the given directory, recursively.
         *
         * @param src the directory to scan
         * @return the number of files
         */
        public static int countFiles(File src) {
            // Directories add only the files inside them, not themselves; a folder holding a.txt
            // and sub/b.txt gives 2. moveData uses this total as the denominator for progress.
            int count = 0;
            {
                File[] files = src.listFiles();
                for (File file : files) {
                    if (file.isFile())
                        count++;
                    if (file.isDirectory())
                        count += countFiles(file);
                }
            }
            return count;
        }
        public SettingsFragment() {

        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preference_screen);

            // With at most one storage there is nowhere to move data to, so the storage choice is
            // disabled.
            if(StorageUtil.getStorageList(getActivity()).size()<=1){
                findPreference("storge_location").setEnabled(false);

            }
        }
        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so preference changes are handled only while
            // the fragment is resumed.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                    this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // An activity started with the "Translationivoke" extra set to true calls open() on
            // the translation preference right away.
            if(getActivity().getIntent().getBooleanExtra("Translationivoke",false))
                ((Translationperrence)findPreference("pref_trans_title")).open();

            // A download still running from an earlier visit shows the dialog again and
            // re-registers the receiver, so progress resumes.
            if(DatabaseDwonload.isDownloading){
                showDownloadDialog();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                    this);
        }

        /**
         * Files copied so far in the current move, incremented on the worker thread in
         * copyRecursive and reset to 0 on the UI thread when the move ends or fails.
         */
        private int copiedFiles = 0;

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Keys not listed here are ignored.
            switch (key) {
                case "pref_trans_title":
                    String lang = sharedPreferences.getString(key,"");
                    if(!TranslationChecker.isTranslationAvailable(lang,sharedPreferences,getActivity())){
                        startDownload();
                    }

                    break;
                // Both notification keys fall through to the same cache clear.
                case "pref_rosesdaily_key_nofication":
                case "pref_Rosses_time":
                    clearCache();
                    break;
                case "storge_location":
                    // The preference stores the storage index as a string, so it is parsed; "1" is
                    // used when the key has no value.
                    moveData(Integer.parseInt(sharedPreferences.getString(key,"1")));
                    break;
            }


        }


        /**
         * The dialog cannot be cancelled and stays indeterminate until the first file is copied.
         * The copy runs on a new thread so the UI thread is not blocked.
         */
        private void moveData(final int storge) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(getResources().getString(R.string.pleas_waite));
            dialog.setTitle(R.string.pleas_waite_title);
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            // A Handler created with no arguments binds to the calling thread's looper. This
            // method runs from the preference listener on the UI thread, so posted dialog updates
            // run there.
            final Handler handler = new Handler();
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The source uses the storage path before the change and the destination uses
                    // the newly chosen index. Both get "/KeepingQuran/" appended.
                    String fromDir = StorageUtil.getPreviousStoragePath(storge,getActivity())+"/KeepingQuran/";
                    String toDir = StorageUtil.getStoragePath(storge,getActivity())+"/KeepingQuran/";
                    File file = new File(fromDir);
                    File dest = new File(toDir);
                    try {
                        // A source with no KeepingQuran folder has nothing to move.
                        if (file.isDirectory())
                            copyRecursive(file, dest, countFiles(file), dialog , handler);
                        // File.delete removes a directory only when it is empty, so this succeeds
                        // only if copyRecursive has not already removed the folder and the folder
                        // is now empty.
                        file.delete();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                copiedFiles = 0;
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                        // After a failure the dialog stays open and becomes cancelable. Files
                        // copied before the error remain at the destination and were already
                        // deleted from the source.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                copiedFiles = 0;
                                dialog.setMessage(getResources().getString(R.string.ErorrMovingMsessge));
                                dialog.setTitle(R.string.ErorrMoving);
                                dialog.setCancelable(true);
                                dialog.setIndeterminate(false);
                                dialog.setProgress(0);
                            }
                        });
                    }
                }
            });
            th.start();
        }


        /**
         * Copies a file or directory tree, deleting the source as it goes.
         *
         * @param from    the source
         * @param to      the destination
         * @param length  the total number of files, used for progress
         * @param dialog  the dialog showing the progress
         * @param handler the handler posting to the UI thread
         * @throws IOException the iO exception
         */
        private void copyRecursive(File from, File to, float length, ProgressDialog dialog, Handler handler) throws IOException {
            // For a directory, the destination folder is made with mkdir if missing and each child
            // is recursed. The source directory is deleted last, once its children are gone.
            if (from.isDirectory()) {
                if (!to.exists())
                    to.mkdir();
                String[] children = from.list();
                for (String child : children)
                    copyRecursive(new File(from, child), new File(to, child), length, dialog , handler);
                from.delete();

            } else {
                // Both streams are closed when the copy ends, also when a read or write fails.
                try (InputStream in = new FileInputStream(from);
                     OutputStream out = new FileOutputStream(to)) {
                    // The loop copies in 1 KB chunks until read reports end of stream.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                // Because length is a float the division is not truncated: the 3rd of 8 files
                // gives 3 / 8 * 100 = 37.5, shown as 37. A tree with no files never reaches this
                // line, so a zero total never divides.
                updateProgress(++copiedFiles / length * 100, dialog , handler);
                from.delete(); // Delete from File Location
            }
        }

        /**
         * Posting through the handler keeps every dialog change on the UI thread; the cast to int
         * drops the fraction.
         */
        private void updateProgress(final float progress, final ProgressDialog dialog, Handler handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setIndeterminate(false);
                    dialog.setProgress((int)progress);
                }
            });
        }

        private void clearCache(){
            new CacheManager(getActivity()).clear();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering here stops broadcasts reaching a fragment that no longer exists.
            unregisterDownloadReceiver();
        }

        /**
         * Any exception from unregistering is ignored, so this can be called whether or not the
         * receiver is currently registered.
         */
        private void unregisterDownloadReceiver() {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
            }
        }

        private void showDownloadDialog(){
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("DatabaseDwonload"));
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }

            progressDialog.setMessage(getString(R.string.Loading));
            progressDialog.setTitle(getString(R.string.download));
            // Stop clears the shared isDownloading flag before dismissing, so a later
            // startDownload can start the service again.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.buttonDownloadAudioStop),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseDwonload.isDownloading = false;
                    dialog.dismiss();
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
                }
            });
            // Hide only dismisses and leaves isDownloading set, so the download goes on and
            // onActivityCreated reopens the dialog on a later visit.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.hide), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar stays indeterminate until the receiver's first broadcast turns it
            // determinate.
            progressDialog.setIndeterminate(true);

            progressDialog.setCancelable(true);

            progressDialog.show();
            // A completed download hid the negative button; the stop or retry shows again.
            progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            // Every way of closing the dialog, including back, unregisters the receiver through
            // this listener.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    unregisterDownloadReceiver();

                }
            });
        }

        private void startDownload(){
            // Starts the service and shows the dialog only when no download is marked as running;
            // otherwise nothing happens.
            if(!DatabaseDwonload.isDownloading){

                Intent intent =new Intent(getActivity(), DatabaseDwonload.class);
                getActivity().startService(intent);
                showDownloadDialog();
            }

        }
    }

}
