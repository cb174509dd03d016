/*
 * A thin static wrapper over android.util.Log that puts one fixed tag on every message, so all of
 * the SDK's output can be filtered together.
 */
package sdk.internal.core.log;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log under one tag.
 */
public class Logger {
    private static final String TAG = "AdSdk";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void printStackTrace(Throwable throwable) {
        // String.valueOf turns a null message into the text "null"; the throwable is passed as
        // well, so its stack trace is logged.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
