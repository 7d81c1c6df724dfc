/*
 * Writes debug and error lines to the Android log under one tag; debugFormat builds its message
 * with String.format before logging.
 */
package net.evlara.android.base.core.log;

import android.util.Log;

public class SdkLog {
	private static final String TAG = "SdkLog";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void debugFormat(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
