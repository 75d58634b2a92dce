/*
 * Writes warnings, errors and debug lines to the Android log under one shared tag.
 */
package app.core.util;

import android.util.Log;

public class AppLogger {
    private static final String TAG = "specialspiel";

    public static void logException(Throwable e) {
        // logException writes at warn level, while logError writes at error level.
        Log.w(TAG, e);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "error", e);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
