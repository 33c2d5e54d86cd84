/*
 * Passes an error and its throwable straight to Android's Log.e under the caller's tag.
 */
package com.dorlabex.kindan.en.droid.misc;

import android.util.Log;

public class Logger {
    private Logger() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
