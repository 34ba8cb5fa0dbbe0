package com.king.logging;

import android.util.Log;

/**
 * The game's log, written to the Android log.
 */
public class Logging {
    private static final String TAG = "Logging";

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String message, Throwable exception) {
        Log.e(TAG, message, exception);
    }
}
