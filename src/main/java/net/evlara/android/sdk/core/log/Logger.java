/*
 * Logs a throwable at error level, using its toString as the message.
 */
package net.evlara.android.sdk.core.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
