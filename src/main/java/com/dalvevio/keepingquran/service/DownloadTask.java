/*
 * Base for AsyncTask downloads that stream a URL into a temporary file and rename it to its final
 * name once the stream ends. Subclasses call downloadWithRetries from their background work. After
 * each failure it deletes both files and recurses with maxTryCount reduced by one. It checks
 * isCancelled before starting and after every read. reportFailure sends an error report only for
 * the last failed attempt, and tag labels every log line and report.
 */
package com.dalvevio.keepingquran.service;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvevio.keepingquran.ErrorReporter;
import com.dalvevio.keepingquran.LogUtil;
import com.dalvevio.keepingquran.util.DownloadStream;
import com.dalvevio.keepingquran.util.StreamOpener;
import com.parse.ParseObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.AbstractMap;

abstract public class DownloadTask<T1, T2, T3> extends AsyncTask<T1,T2, T3> {
    /**
     * Label for log messages and error reports, set once by the constructor.
     */
    final String tag;

    public DownloadTask(String tag) {
        this.tag = tag;
    }

    // return (index, null) if downloaded correctly
    // return (index, Exception) if down was interrupted with Exception
    // returns (index, null) if download was cancelled
    protected AbstractMap.SimpleEntry<Integer, Exception> downloadWithRetries(File file, String urlString,
                                                                              File finalFile, int trackIndex,
                                                                              int maxTryCount) {

        // do not start downloading if already cancelled
        if (isCancelled()) {
            return new AbstractMap.SimpleEntry<Integer, Exception>(trackIndex, null);
        }
        LogUtil.error(tag, "DownLoad");
        try {
            // on retry, delete old file before initiating connection to server
            deleteIfExists(file);
            // If the file cannot be opened, control goes to the outer catch, which reports the
            // error without a connection.
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                DownloadStream inputStream = StreamOpener.open(urlString);
                try {
                    int count;
                    byte data[] = new byte[1024 * 32];
                    // Cancelling inside the loop returns without renaming and leaves the partial
                    // temporary file. The finally blocks still close the streams.
                    while ((count = inputStream.read(data, 0, data.length)) != -1) {
                        if (isCancelled()) {
                            return new AbstractMap.SimpleEntry<>(trackIndex, null);
                        }
                        outputStream.write(data, 0, count);
                    }
                    // The rename happens only after read returns -1, so this loop never renames a
                    // partial download to finalFile.
                    file.renameTo(finalFile);
                    LogUtil.error(tag, "ConnectionInputStream=" + urlString);
                } catch (Exception e) {
                    // Read and write failures are reported together with a description of the
                    // stream's connection.
                    LogUtil.errorWithThrowable(tag, "maxTringCount=" + maxTryCount + " download" + urlString, e);
                    reportFailure(maxTryCount, e, urlString, inputStream != null ? inputStream.getConnection() : null);
                    finalFile.delete(); // delete file to avoid corruption
                    deleteIfExists(file);
                    return maxTryCount > 0 ?
                            downloadWithRetries(file, urlString, finalFile, trackIndex, maxTryCount - 1)
                            : new AbstractMap.SimpleEntry<Integer, Exception>(trackIndex, e);
                } finally {
                    closeStreams(outputStream, inputStream);
                }
            } catch (Exception e) {
                // Reached when StreamOpener.open throws. This branch retries without calling
                // reportFailure.
                LogUtil.errorWithThrowable(tag, "download", e);
                finalFile.delete(); // delete file to avoid corruption
                deleteIfExists(file);
                return maxTryCount > 0 ?
                        downloadWithRetries(file, urlString, finalFile, trackIndex, maxTryCount - 1)
                        : new AbstractMap.SimpleEntry<Integer, Exception>(trackIndex, e);
            } finally {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LogUtil.errorWithThrowable(tag, "download", e);
                }
            }
            // Normal completion, with both streams already closed by the finally blocks.
            return new AbstractMap.SimpleEntry<>(trackIndex, null);
        } catch (Exception e) {
            LogUtil.errorWithThrowable(tag, "download", e);
            reportFailure(maxTryCount, e, urlString, null);
            finalFile.delete(); // delete file to avoid corruption
            deleteIfExists(file);
            return maxTryCount > 0 ?
                    downloadWithRetries(file, urlString, finalFile, trackIndex, maxTryCount - 1)
                    : new AbstractMap.SimpleEntry<Integer, Exception>(trackIndex, e);
        }
    }

    /**
     * Flushes and closes the file, then closes and releases the download stream. If one step
     * fails, the error is logged and the remaining steps are skipped.
     */
    private void closeStreams(OutputStream outputStream, DownloadStream inputStream) {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream.release();
            }
        } catch (Exception e) {
            LogUtil.errorWithThrowable(tag,"closeconections", e);
        }
    }
    /**
     * Example: a read failure at maxTryCount 0, with no cancellation, is logged with the
     * connection description and saved in the background as a "DownLoadError". Failures whose
     * stack trace mentions "No space left on device" are never reported.
     */
    private void reportFailure(int maxTryCount, Exception e, String urlString, HttpURLConnection conn) {

        if (!isCancelled()  // do not report if download was cancelled
                && maxTryCount ==0  // report only when there are no retries left
                && !Log.getStackTraceString(e).contains("No space left on device")) {
            String description = String.valueOf(ErrorReporter.describeConnection(conn));
            LogUtil.errorWithThrowable(tag, description, e);
            ErrorReporter.addErrorDetails(e,
                    tag + " " + urlString + " " + description,
                    new ParseObject("DownLoadError"))
                    .saveInBackground();
        }
    }

    /**
     * Ignores null, so callers can pass an absent file.
     */
    private static void deleteIfExists(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
