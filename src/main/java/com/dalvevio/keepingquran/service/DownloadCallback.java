/*
 * Receives a finished task's item number and its exception, where null means success.
 */
package com.dalvevio.keepingquran.service;

import java.util.AbstractMap;

public interface DownloadCallback {

   void onTaskComplete(final AbstractMap.SimpleEntry<Integer, Exception> result);
}
