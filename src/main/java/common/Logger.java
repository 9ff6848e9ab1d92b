/*
 * Sends debug lines to Logcat through one shared instance; an empty tag becomes "App".
 */
package common;

import android.util.Log;

/**
 * Writes the app's trace lines to the Android log.
 */
public class Logger {
    public static Logger instance = new Logger();

    public void log(String tag, String message) {
        Log.d(tag.isEmpty() ? "App" : tag, message);
    }
}
