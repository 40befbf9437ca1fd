/*
 * Formats and writes SDK messages to the Android log under one tag. The shorter overloads all call
 * the full one with always set to false. The full one drops DEBUG messages unless the tag's debug
 * level is loggable or always is set. It then appends key=value pairs and any stack trace and maps
 * each level to its Log priority.
 */
package com.belbelix.androidsdk.logging;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log, key-value pairs appended.
 */
public class BelbelixLogger {

    public enum Levels {
        DEBUG, WARN, ERROR
    }

    static final String TAG = "Belbelix";

    public static void log(Levels level, String message) {
        log(false, level, message, null);
    }

    public static void log(Levels level, String message, Throwable throwable) {
        log(false, level, message, throwable);
    }

    public static void log(Levels level, String message, Throwable throwable, String... keyValues) {
        log(false, level, message, throwable, keyValues);
    }

    /**
     * @param always write a DEBUG message even when the tag's debug level is not loggable
     */
    public static void log(boolean always, Levels level, String message, Throwable throwable,
                           String... keyValues) {
        // Only DEBUG can be suppressed; WARN and ERROR are always written.
        if (level == Levels.DEBUG && !always && !Log.isLoggable(TAG, Log.DEBUG)) {
            return;
        }
        StringBuilder text = new StringBuilder(message);
        // Reads the values two at a time; a trailing key without a value is dropped, so ("a", "1",
        // "b") appends only " a=1".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            text.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        if (throwable != null) {
            // The stack trace goes on new lines after the message and pairs, inside the same log
            // entry.
            text.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(level == Levels.ERROR ? Log.ERROR : level == Levels.WARN ? Log.WARN : Log.DEBUG,
                TAG, text.toString());
    }
}
