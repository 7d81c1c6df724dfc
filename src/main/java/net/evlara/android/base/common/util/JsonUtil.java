package net.evlara.android.base.common.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON helpers of the SDK.
 */
public class JsonUtil {

	/**
	 * @return the parsed object, or null for empty or bad text
	 */
	public static JSONObject parse(String text) {
		if (StringUtil.isEmpty(text))
			return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static int getInt(JSONObject json, String key, int def) {
		if (json == null)
			return def;
		// def also for a value that is not a number; "7" gives 7.
		return json.optInt(key, def);
	}

	public static String getString(JSONObject json, String key, String def) {
		if (json == null)
			return def;
		// def only when the key is absent; 5 comes back as "5".
		return json.optString(key, def);
	}
}
