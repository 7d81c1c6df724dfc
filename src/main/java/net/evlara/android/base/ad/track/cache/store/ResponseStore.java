package net.evlara.android.base.ad.track.cache.store;

import android.content.Context;

/**
 * Keeps the package name and the extra data of the last ad response for later tracking.
 */
public class ResponseStore {
	private static final String PREFS = "ResponseStore";

	public static boolean saveExtra(Context context, String extra) {
		return save(context, "extra", extra);
	}

	public static boolean saveValue(Context context, String value) {
		return save(context, "value", value);
	}

	private static boolean save(Context context, String key, String value) {
		// commit writes to disk before returning and reports success; a later save under the same
		// key replaces the earlier one.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
