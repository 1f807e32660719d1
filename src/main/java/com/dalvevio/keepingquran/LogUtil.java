/*
 * Wraps android.util.Log behind one minimum level so that calls below that level are dropped;
 * verbose, debug and error each pass their platform level to logIfEnabled.
 */
package com.dalvevio.keepingquran;

import android.util.Log;

public class LogUtil {
    /**
     * Lowest level that gets logged; the default turns all logging off.
     */
    private static int minLevel = Integer.MAX_VALUE;

    public static void setMinLevel(int minLevel) {
        LogUtil.minLevel = minLevel;
    }

    private static void logIfEnabled(int level, String tag, String message, Throwable throwable) {
        // Levels compare as the platform integers. For example, after setMinLevel(Log.DEBUG),
        // debug (3) and error (6) are written but verbose (2) is not.
        if (level < minLevel)
            return;

        // A throwable's stack trace is appended after a newline in the same log entry.
        if (throwable == null)
            Log.println(level, tag, message);
        else
            Log.println(level, tag, message+"\n"+Log.getStackTraceString(throwable));
    }

    private static void verboseWithThrowable(String tag, String message, Throwable throwable) {
        logIfEnabled(Log.VERBOSE, tag, message, throwable);
    }

    public static void verbose(String tag, String message) {
        verboseWithThrowable(tag, message, null);
    }

    private static void debugWithThrowable(String tag, String message, Throwable throwable) {
        logIfEnabled(Log.DEBUG, tag, message, throwable);
    }

    public static void debug(String tag, String message) {
        debugWithThrowable(tag, message, null);
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        logIfEnabled(Log.ERROR,tag, message, throwable);
    }

    public static void error(String tag, String message) {
        errorWithThrowable(tag, message, null);
    }
}
