/*
 * Logs an error with its message, the simple class name of an optional source, and the throwable,
 * swallowing anything the logging itself throws.
 */
package net.evlara.android.base.common.debug;

import android.util.Log;

/**
 * Reports errors to the log; never throws.
 */
public class ErrorReporter {
	private static final String TAG = "ErrorReporter";

	public static void reportThrowable(Throwable t) {
		// An empty message and no source, so the logged line carries only the throwable's trace.
		reportError("", null, t);
	}

	public static void reportError(String msg, Object source, Throwable t) {
		try {
			Log.e(TAG, msg + (source == null ? "" : " (" + source.getClass().getSimpleName() + ")"), t);
		} catch (Throwable ignored) {
		}
	}
}
