/*
 * Static wrappers that pass a tag and message straight to android.util.Log at debug, error, info
 * or verbose level.
 */
package com.example.txtreader.util;

import android.util.Log;

public class Logger {

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
