/*
 * Writes debug messages, and errors with their stack traces, to the Android log under one tag.
 */
package eu.qualevel.atv.common;

import android.util.Log;

public class Logger {

    private static final String TAG = "ATV";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
