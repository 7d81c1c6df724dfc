package com.obrorio.android.configuration;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A json node of the configuration tree. DummyJson is the implementation (ConfigJson adds change
 * listeners to it); every ComponentConfig reads and writes its values through this interface.
 */
public interface JsonInterface {
	JsonInterface cloneFiltered(JSONObject filter);

	/**
	 * Every getter takes a boxed default, so null can be passed as the default.
	 */
	String getString(String key, String defaultValue);
	void setString(String key, String value);
	boolean contains(String key);
	Integer getInteger(String key, Integer defaultValue);
	void setInteger(String key, Integer value);
	Long getLong(String key, Long defaultValue);
	void setLong(String key, Long value);
	Double getDouble(String key, Double defaultValue);
	void setDouble(String key, Double value);
	Boolean getBoolean(String key, Boolean defaultValue);
	void setBoolean(String key, Boolean value);
	Object get(String key, Object defaultValue);

	void setJson(String key, JSONObject json);
	/** @return the child node, created from defaultJson when absent; null when absent and defaultJson is null */
	JsonInterface getJson(String key, String defaultJson);
	boolean isJson(String key);
	Set<String> getKeys();
	void removeChild(String key);

	void setArray(String key, JSONArray array);
	<T> T[] getArray(String key, T[] defaultValue, Class<T> tClass);
	<T> void setArray(String key, T[] value);
	<T> void appendArray(String key, T value);

	JSONObject toJSONObject();
	String toJSONString();
	boolean arePathsEqual(JsonInterface node, JSONObject filter);
}
