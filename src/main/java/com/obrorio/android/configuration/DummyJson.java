/*
 * Wraps an org.json JSONObject as a key-value configuration store, with typed getters that convert
 * between Integer, Long and Double and fall back to defaults. Every write goes through set, which
 * changes the backing object only when a deep comparison finds a different value. Static helpers
 * work on raw JSONObject trees: deep and filtered cloning, filtered comparison, creating,
 * following and removing key paths, and listing paths that were removed. getMergedJSON merges an
 * ordered list of scope objects, with earlier scopes winning. updateMergedJSON applies an update
 * to one scope, keeps such a merged tree in step, and returns the changed part.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DummyJson implements JsonInterface
{
    /**
     * The single backing object; instance methods read and change it in place, and toJSONObject
     * hands out a deep copy of it.
     */
    private JSONObject obj;


	public DummyJson(String result) throws JSONException
	{
		// Throws JSONException when the string is not a JSON object; factory(String) catches this
		// and falls back to an empty instance.
		obj = new JSONObject(result);
	}

	public DummyJson()
	{
		obj = new JSONObject();
	}

	public DummyJson(JSONObject obj)
	{
		// Keeps the given reference without copying it, so changes made through either reference
		// are visible to both.
		this.obj = obj;
	}

    @Override
	public JsonInterface cloneFiltered(JSONObject filter)
	{
		try
		{
			// Wraps the result through factory so a subclass that overrides factory gets instances
			// of its own type; the checked exception is rethrown unchecked.
			return factory(cloneFiltered(obj, filter));
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null filter copies everything and an empty filter copies nothing; otherwise each filter
	 * key selects that key, and its value is the filter for the child. Example: filter {"a":{},
	 * "b":{"c":{}}} over {"a":[1], "b":{"c":1,"d":2}, "e":3} yields {"a":[1], "b":{"c":1}}.
	 */
	private static JSONObject cloneFiltered(JSONObject toClone, JSONObject filter) throws JSONException
	{
		JSONObject ret;
		if (filter == null) {
			ret = (JSONObject) cloneJSON(toClone);
		} else if (filter.length() == 0) {
			ret = new JSONObject();
		} else {
			ret = new JSONObject();
			Iterator<String> filterIter = filter.keys();
			while (filterIter.hasNext()) {
				String filterKey = filterIter.next();
				// Keys missing from the source are skipped, so the result holds only keys that are
				// present in both the filter and the source.
				Object valueToClone = toClone.opt(filterKey);
				if (valueToClone != null) {
					// getJSONObject throws when a filter value is not an object, so every value in
					// a filter must itself be an object.
					JSONObject childFilter = filter.getJSONObject(filterKey);
					if (valueToClone instanceof JSONObject) {
						// An empty child filter becomes null, which in the recursive call means
						// "copy the whole subtree" rather than "copy nothing".
						JSONObject clonedValue = cloneFiltered((JSONObject) valueToClone, (childFilter.length() == 0 ? null : childFilter));
						ret.put(filterKey, clonedValue);
					} else if (childFilter.length() > 0) {
						// can not filter deeper in a json that isn't dictionary
						// ignore deeper filters
					} else {
						// deep clone arrays, other values are copied as they are
						if (valueToClone instanceof JSONArray) {
							ret.put(filterKey, cloneJSON(valueToClone));
						} else {
							ret.put(filterKey, valueToClone);
						}
					}
				}
			}
		}
		return ret;
	}


    @Override
	public String getString(String key, String defaultValue)
	{
		// get returns the default unless the stored value is already of the requested type, so
		// this cast cannot fail.
		return (String) get(key, defaultValue, String.class);
	}

    @Override
	public void setString(final String key, final String value)
	{
		set(key, value);
	}

    @Override
	public boolean contains(final String key)
	{
		// Also true for keys that hold JSONObject.NULL.
		return obj.has(key);
	}

    @Override
	public Integer getInteger(final String key, final Integer defaultValue)
	{
		// A stored Long is narrowed only when it fits in an int; for example, 3000000000 returns
		// defaultValue.
		return (Integer) get(key, defaultValue, Integer.class);
	}

    @Override
	public void setInteger(final String key, final Integer value)
	{
		set(key, value);
	}

    @Override
	public Long getLong(final String key, final Long defaultValue)
	{
		// A stored Integer is widened, so 5 returns 5L.
		return (Long) get(key, defaultValue, Long.class);
	}

    @Override
	public void setLong(final String key, final Long value)
	{
		set(key, value);
	}

    @Override
	public void setJson(final String key, JSONObject json)
	{
		// The given object is stored by reference. Because set compares deeply first, an equal
		// object leaves the existing child in place.
		JsonInterface ret = factory(json);
		set(key, ((DummyJson) ret).obj);
	}

    @Override
	public void setArray(final String key, final JSONArray array)
	{
		set(key, array);
	}

    @Override
	public JsonInterface getJson(final String key, String defaultJson)
	{
		JsonInterface ret = null;
		// A key that holds JSONObject.NULL is treated as missing.
		if (obj.has(key) && obj.opt(key) != JSONObject.NULL)
		{
			try
			{
				// Throws when the value is not an object, for example a string. The exception is
				// logged and handling falls through to the default branch.
				JSONObject child = obj.getJSONObject(key);
				ret = factory(child);
			}
			catch (JSONException e)
			{
				logException(e);
			}
		}

		// When the value is missing or is not an object, the parsed default replaces it in obj,
		// and the returned wrapper shares that child with obj. A malformed default string stores
		// an empty object. A null default returns null.
		if (ret == null && defaultJson != null)
		{
			ret = factory(defaultJson);
			set(key, ((DummyJson) ret).obj);
		}
		return ret;
	}

	private void logException(Throwable e)
	{
		Logger.getRootLogger().createChildLogger(this).e(e);
	}

    @Override
	public Set<String> getKeys()
	{
		// Copied into a new set so that callers cannot reach the key set of obj.
		Iterator<String> keys = obj.keys();
		Set<String> ret = new HashSet<>();
		while (keys.hasNext())
		{
			String key = keys.next();
			ret.add(key);
		}
		return ret;
	}

	/**
	 * Tells getArray which Integer/Long conversion to apply to the elements.
	 */
	private enum TypeCheck
	{
		E_OK_INT,
		E_OK_LONG,
		E_OK_OTHER
	}

    @Override
	public <T> T[] getArray(final String key, T[] defaultValue, Class<T> tClass)
	{
		// Unsupported element types throw IllegalArgumentException before anything is read.
		final TypeCheck type = arrayTypeCheckHelper(tClass);
		T[] result = null;
		if (obj.has(key))
		{
			try
			{
				// If the value is not an array, the exception is logged and defaultValue is
				// returned.
				JSONArray array = obj.getJSONArray(key);
				result = (T[]) Array.newInstance(tClass, array.length());
				for (int i = 0; i < array.length(); i++)
				{
					Object o = array.get(i);
					// Integer elements become Long for Long arrays, Long elements are cast to int
					// for Integer arrays, and any Number becomes a double for Double arrays. Any
					// other mismatched element makes the store into result throw
					// ArrayStoreException.
					if ((o instanceof Integer) && (type == TypeCheck.E_OK_LONG))
					{
						o = (long) (Integer) o;
					}
					else if ((o instanceof Long) && (type == TypeCheck.E_OK_INT))
					{
						o = (int) (long) (Long) o;
					}
					else if ((o instanceof Number) && (tClass == Double.class))
					{
						o = ((Number) o).doubleValue();
					}

					result[i] = (T) o;
				}
			}
			catch (JSONException e)
			{
				logException(e);
			}
		}

		return result != null ? result : defaultValue;
	}



	/**
	 * Follows path through nested objects and returns the JSONObject at its end, or null if any
	 * step is missing or is not an object. A null or empty path returns sdkJson itself. Example:
	 * {"a":{"b":{}}} with ["a","b"] gives the inner {}, and with ["a","x"] gives null.
	 */
	public static Object getAtPath(JSONObject sdkJson, String[] path)
	{
		return getAtPath(sdkJson, path, 0);
	}

	private static Object getAtPath(JSONObject obj, String[] path, int pathStartIdx)
	{
		Object result = obj;
		if (path != null && pathStartIdx < path.length)
		{
			if (obj == null)
			{
				obj = null;
				result = null;
			}
			else
			{
				obj = obj.optJSONObject(path[pathStartIdx]);
				result = getAtPath(obj, path, pathStartIdx + 1);
			}
		}
		return result;
	}

	/**
	 * Supported element types are String, Double, Boolean, Integer and Long; any other type throws
	 * IllegalArgumentException.
	 */
	private <T> TypeCheck arrayTypeCheckHelper(Class<T> tClass)
	{
		TypeCheck check;
		if (tClass == String.class || tClass == Double.class || tClass == Boolean.class)
		{
			check = TypeCheck.E_OK_OTHER;
		}
		else if (tClass == Integer.class)
		{
			check = TypeCheck.E_OK_INT;
		}
		else if (tClass == Long.class)
		{
			check = TypeCheck.E_OK_LONG;
		}
		else
		{
			throw new IllegalArgumentException("type is not supported for the arrays");
		}
		return check;
	}

    @Override
	public <T> void setArray(String key, T[] value)
	{
		// Checks the runtime component type, so an Object[] that holds only strings still throws,
		// and a null array throws NullPointerException.
		arrayTypeCheckHelper(value.getClass().getComponentType());
		JSONArray array = new JSONArray();
		for (T item : value)
		{
			array.put(item);
		}
		set(key, array);
	}

    @Override
	public <T> void appendArray(String key, T value)
	{
		// Checks the runtime class of the value, so a null value throws NullPointerException here.
		arrayTypeCheckHelper(value.getClass());
		try
		{
			// extend or initialize array
			JSONArray array = obj.optJSONArray(key);
			// Working on a string round-trip copy leaves the stored array untouched for anyone
			// holding its reference; set then replaces it with the longer copy.
			if (array == null)
			{
				array = new JSONArray();
			}
			else
			{
				// work on a copy of the stored array
				array = new JSONArray(array.toString());
			}
			array.put(value);
			// stores the array only if it differs from the current value
			set(key, array);
		}
		catch (JSONException e)
		{
			logException(e);
		}
	}

    @Override
	public Double getDouble(final String key, Double defaultValue)
	{
		Double ret;
		// A stored Double wins. Otherwise an Integer or Long is widened through getLong, so a
		// stored 5 returns 5.0.
		Double doubleret = (Double) get(key, null, Double.class);
		if (doubleret == null)
		{
			Long longret = getLong(key, null);
			if (longret == null)
			{
				ret = defaultValue;
			}
			else
			{
				ret = (double) longret;
			}
		}
		else
		{
			ret = doubleret;
		}
		return ret;
	}

    @Override
	public void setDouble(String key, Double value)
	{
		set(key, value);
	}

    @Override
	public JSONObject toJSONObject()
	{
		// Deep copy, so callers may change the result without affecting this instance.
		return (JSONObject) cloneJSON(obj);
	}


    /**
     * Collects, in key iteration order, each path that exists in oldJson but not in newJson. It
     * descends only where both sides hold objects. Example: old {"a":{"b":1,"c":2},"d":3} and new
     * {"a":{"b":1}} give ["a","c"] and ["d"].
     */
    public static ArrayList<String[]> getRemovedPaths(JSONObject oldJson, JSONObject newJson)
	{
		ArrayList<String[]> removedPaths = new ArrayList<>();
		String[] currentPath = new String[] {};
		getRemovedPaths(currentPath, oldJson, newJson, removedPaths);
		return removedPaths;
	}


	/**
	 * Removes the leaf, then on the way back up removes each parent that has become empty.
	 * Removing ["a","b"] turns {"a":{"b":1}} into {}, but turns {"a":{"b":1,"c":2}} into
	 * {"a":{"c":2}}. A non-object step leaves everything unchanged.
	 */
	public static void removePathAndEmptyParents(JSONObject sdkJson, String[] path) throws JSONException
	{
		if (path.length == 0){
			return;
		}
		else if (path.length == 1) {
			String key = path[0];
			sdkJson.remove(key);
		}
		else {
			JSONObject child = sdkJson.optJSONObject(path[0]);
			if (child != null) {
				removePathAndEmptyParents(child, Arrays.copyOfRange(path, 1, path.length));
				Iterator<String> i = child.keys();
				int cnt = 0;
				while (i.hasNext()) {
					i.next();
					++cnt;
				}
				// An intermediate object that was already empty before the call is removed as
				// well.
				if (cnt == 0) {
					sdkJson.remove(path[0]);
				}
			}
		}
	}


	// returns the json children under key of every given json
	// it puts null in array where the json is null or the value under key is not json
	private static JSONObject[] getJsonChildren(JSONObject[] jsons, String key)
	{
		// The result is index-aligned with jsons, which updateMergedJSON relies on to keep
		// scopeToUpdateIdx pointing at the same scope one level down.
		JSONObject[] ret = new JSONObject[jsons.length];
		for (int i = 0; i < jsons.length; i++)
		{
			ret[i] = (jsons[i] == null ? null : jsons[i].optJSONObject(key));
		}
		return ret;
	}



	// same as getJsonChildren, but for elements that are not necesarry json objects (e.g. arrays)
	private static Object[] getChildren(Object[] jsons, String key)
	{
		Object[] ret = new Object[jsons.length];
		for (int i = 0; i < jsons.length; i++)
		{
			// Unlike getJsonChildren, this keeps arrays, strings and JSONObject.NULL, so
			// getMergedJSON can let a higher-priority non-object value win.
			ret[i] = (jsons[i] instanceof JSONObject ? ((JSONObject)jsons[i]).opt(key) : null);
		}
		return ret;
	}

	/**
	 * merged must be the getMergedJSON result of jsons, with lower indexes winning, and
	 * jsons[scopeToUpdateIdx] must be non-null. The scope and merged are both changed in place,
	 * and JSONObject.NULL in update deletes that key from the scope. The returned object holds the
	 * new merged value for each key of update.
	 */
	public static JSONObject updateMergedJSON(JSONObject merged, JSONObject[] jsons, int scopeToUpdateIdx, JSONObject update,
											  Logger logger) throws JSONException
	{
		JSONObject ret = new JSONObject();
		JSONObject scopeToUpdate = jsons[scopeToUpdateIdx];
		Iterator<String> keys = update.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object oldMergedValue = merged.opt(key);
			Object oldScopeValue = scopeToUpdate.opt(key);
			Object newScopeValue = update.opt(key);

			// When both the merged value and the new value are objects, recursing key by key
			// leaves untouched siblings inside that subtree alone.
			if (oldMergedValue instanceof JSONObject && newScopeValue instanceof JSONObject)
			{
				// updating subobjects
				// check whether any preceding scope has a different value at this key - i.e., array or not json
				boolean hasNonJson = false;
				// Only preceding scopes are checked, because they take precedence. If any of them
				// holds a non-object here, the generic branches below handle the key.
				for (int i = 0; i < scopeToUpdateIdx; i++)
				{
					if (jsons[i] != null)
					{
						Object child = jsons[i].opt(key);
						if (child != null && !(child instanceof JSONObject)) {
							hasNonJson = true;
							break;
						}
					}
				}
				if (!hasNonJson)
				{
					// Gives the recursion an object at scopeToUpdateIdx to write into, replacing
					// any non-object value there.
					if (jsons[scopeToUpdateIdx].optJSONObject(key) == null) {
						jsons[scopeToUpdateIdx].put(key, new JSONObject());
					}
					JSONObject keyResult = updateMergedJSON((JSONObject)oldMergedValue, getJsonChildren(jsons, key), scopeToUpdateIdx, (JSONObject)newScopeValue, logger);
					ret.put(key, keyResult);
					continue;
				}
			}

			// update jsons with new value
			if (newScopeValue == JSONObject.NULL)
			{
				// The scope is written first, so the getChildren and getMergedJSON calls below
				// already see the new value.
				scopeToUpdate.remove(key);
			}
			else
			{
				scopeToUpdate.put(key, newScopeValue);
			}

			// A key that no scope had: the new value can go straight into merged. Separate copies
			// keep merged and the result from sharing nodes. Deleting a key that was absent adds
			// nothing.
			if (oldMergedValue == null && oldScopeValue == null)
			{
				if (newScopeValue != JSONObject.NULL)
				{
					ret.put(key, cloneJSON(newScopeValue));
					merged.put(key, cloneJSON(newScopeValue));
				}
			}
			else if (oldMergedValue == null && oldScopeValue != null)
			{
				// scope had a value that merged lacks - rebuild subtree
				logger.e(new RuntimeException("unexpected behavior"));
				// Rebuilding from every scope's child takes the value from the highest-priority
				// scope that has one.
				Object childMergedNode = getMergedJSON(getChildren(jsons, key));

				merged.put(key, childMergedNode);
				ret.put(key, cloneJSON(childMergedNode));
			}
			else if (oldMergedValue != null && oldScopeValue == null)
			{
				if (newScopeValue != JSONObject.NULL)
				{
					// value has been created, rebuild corresponding subtree in json tree
					Object childMergedNode = getMergedJSON(getChildren(jsons, key));
					merged.put(key, childMergedNode);
					ret.put(key, cloneJSON(childMergedNode));
				}
			}
			else if (oldMergedValue.getClass() != oldScopeValue.getClass())
			{
				// value's type differs between merged and scope - rebuild only when both are json
				if (oldMergedValue instanceof JSONObject && newScopeValue instanceof JSONObject)
				{
					// Reached when the merged value's type differs from the old scope value's
					// type; merged is changed only when the merged value and the new value are
					// both objects.
					JSONObject childMergedNode = (JSONObject)getMergedJSON(getChildren(jsons, key));
					merged.put(key, childMergedNode);
					ret.put(key, cloneJSON(childMergedNode));
				}
			}
			else
			{
				// If the update removed the last value for this key, getMergedJSON returns null.
				// put with a null value then removes the key from merged, and the result gets no
				// entry.
				Object childMergedNode = getMergedJSON(getChildren(jsons, key));
				merged.put(key, childMergedNode);
				ret.put(key, cloneJSON(childMergedNode));
			}
		}
		return ret;
	}



	// merges the given objects, earlier ones take precedence;
	// a leading non-json value is returned as a clone, later non-json values are ignored
	public static Object getMergedJSON(Object[] objs) throws JSONException
	{
		// The first non-null entry decides the result type; result and firstObj then refer to the
		// same object.
		JSONObject result = null;
		Object firstObj = null;

		for (Object obj : objs)
		{
			if (obj == null)
			{
				continue;
			}
			else if (!(obj instanceof JSONObject))
			{
				if (firstObj == null)
				{
					// A leading non-object wins outright, so ["x", {"a":1}] gives "x". Once an
					// object has started the result, later non-objects are skipped, so [{"a":1},
					// "x"] gives {"a":1}.
					return cloneJSON(obj);
				}
			}
			else
			{
				JSONObject json = (JSONObject) obj;
				if (firstObj == null)
				{
					result = new JSONObject();
					firstObj = result;
				}
				Iterator<String> keys = json.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					// Each key is merged once, at its first appearance, across every entry in
					// order. Example: [{"a":{"x":1}}, {"a":{"x":2,"y":3}}] gives
					// {"a":{"x":1,"y":3}}.
					if (!result.has(key))
					{
						Object[] keyChildren = getChildren(objs, key);
						Object childMerged = getMergedJSON(keyChildren);

						result.put(key, childMerged);
					}
				}
			}
		}

		// Null when objs is empty or every entry is null.
		return firstObj;
	}


	/**
	 * Makes each step of path an object, creating empty ones or replacing non-object values, and
	 * returns the innermost one. A null or empty path returns jsonObject. Example: {"a":1} with
	 * ["a","b"] becomes {"a":{"b":{}}}, and the call returns the inner {}.
	 */
	public static JSONObject initPath(JSONObject jsonObject, String[] path) throws JSONException
	{
		return initPath(jsonObject, path, 0);
	}

	private static JSONObject initPath(JSONObject jsonObject, String[] path, int pathStartIdx) throws JSONException
	{
		if (path != null && path.length - pathStartIdx != 0)
		{
			String key = path[pathStartIdx];
			JSONObject child = jsonObject.optJSONObject(key);
			if (child == null)
			{
				child = new JSONObject();
				jsonObject.put(key, child);
			}
			jsonObject = initPath(child, path, pathStartIdx + 1);
		}
		return jsonObject;
	}


    @Override
	public void removeChild(String key)
	{
		set(key, null);
	}






	/**
	 * stores value under key, or removes key if value is null
	 * 
	 * @param key
	 * @param value
	 * @return true if value has been changed
	 */
	protected boolean set(final String key, final Object value)
	{
		boolean changed = false;
		
		Object old = obj.opt(key);
		try
		{
			// An equal but distinct value is not stored, so the existing reference stays. Removing
			// a missing key compares null with null and changes nothing.
			if (!areJSONEqual(old, value))
			{
				if (value != null)
				{
					// put rejects some values, such as non-finite doubles; the exception is logged
					// and false is returned.
					obj.put(key, value);	
				}
				else
				{
					obj.remove(key);
				}				
				changed = true;
			}
		}
		catch (JSONException e)
		{
			logException(e);
		}
		return changed;
	}




	/**
	 * Creates new object of the same subclass wrapping around json string
	 * @param jsonString
	 * @return
	 */
	protected JsonInterface factory(String jsonString)
	{
		DummyJson json;
		try
		{
			json = new DummyJson(jsonString);
		}
		catch (JSONException ex)
		{
			// A malformed string yields an empty instance, so callers such as getJson always get a
			// non-null wrapper.
			logException(ex);
			json = new DummyJson();
		}
		return json;
	}



	/**
	 * Creates new object of the same subclass wrapping around json object
	 * @param obj
	 * @return
	 */
	protected JsonInterface factory(JSONObject obj)
	{
		return new DummyJson(obj);
	}


	/**
	 * Returns the stored value only when it is an instance of type, apart from two conversions:
	 * Long to Integer when in int range, and Integer to Long. Anything else, including
	 * JSONObject.NULL, gives defaultValue; a stored "5" asked for as Integer is not parsed.
	 */
	private Object get(String key, Object defaultValue, Class<?> type)
	{
		Object ret = defaultValue;

		if (obj.has(key))
		{
			try
			{
				Object retObj = obj.get(key);
				if (type.isInstance(retObj))
				{
					ret = retObj;
				}
				else if (type == Integer.class && retObj instanceof Long)
				{
					long retObjLong = (Long) retObj;
					if (retObjLong >= Integer.MIN_VALUE && retObjLong <= Integer.MAX_VALUE)
					{
						ret = (int) retObjLong;
					}
				}
				else if (type == Long.class && retObj instanceof Integer)
				{
					ret = (long) (Integer) retObj;
				}
			}
			catch (JSONException e)
			{
				logException(e);
			}
		}
		return ret;
	}

	/**
	 * Deep-copies objects and arrays; any other value, including null, is returned as is. The
	 * checked exception is rethrown unchecked.
	 */
	public static Object cloneJSON(Object obj)
	{
		try
		{
			return doCloneJSON(obj);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Object doCloneJSON(Object obj) throws JSONException
	{
		Object result;
		if (obj instanceof JSONObject)
		{
			JSONObject json = (JSONObject) obj;
			result = new JSONObject();
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				Object child = json.opt(key);
				// Only containers are copied recursively; all other values are shared with the
				// source.
				if ((child instanceof JSONObject) || (child instanceof JSONArray))
				{
					((JSONObject) result).put(key, doCloneJSON(child));
				}
				else
				{
					((JSONObject) result).put(key, child);
				}
			}
		}
		else if (obj instanceof JSONArray)
		{
			JSONArray array = (JSONArray) obj;
			result = new JSONArray();
			for (int i = 0; i < array.length(); i++)
			{
				Object child = array.get(i);
				if ((child instanceof JSONObject) || (child instanceof JSONArray))
				{
					((JSONArray) result).put(doCloneJSON(child));
				}
				else
				{
					((JSONArray) result).put(child);
				}
			}
		}
		else
		{
			result = obj;
		}

		return result;
	}



	/**
	 * Each path is built in a new, one-longer copy of currentPath, so paths already collected are
	 * never changed by later steps.
	 */
	private static void getRemovedPaths(String[] currentPath, JSONObject oldJson, JSONObject newJson, ArrayList<String[]> removedPaths)
	{
		Iterator<String> i = oldJson.keys();
		while (i.hasNext())
		{
			String key = i.next();
			if (!newJson.has(key))
			{
				// removed path - add as a result
				String[] removedPath = Arrays.copyOf(currentPath, currentPath.length + 1);
				removedPath[currentPath.length] = key;
				removedPaths.add(removedPath);
			}
			else
			{
				// check interior paths
				JSONObject oldJsonChild = oldJson.optJSONObject(key);
				JSONObject newJsonChild = newJson.optJSONObject(key);
				if (oldJsonChild != null && newJsonChild != null)
				{
					String[] newCurrentPath = Arrays.copyOf(currentPath, currentPath.length + 1);
					newCurrentPath[currentPath.length] = key;
					getRemovedPaths(newCurrentPath, oldJsonChild, newJsonChild, removedPaths);
				}
			}
		}
	}


	/**
	 * Uses the unescaped rendering of convertJSONObjectToDirtyString.
	 */
	public String toDebugString()
	{
		return convertJSONObjectToDirtyString(obj);
	}


    @Override
	public boolean isJson(String key)
	{
		// True only for object values; arrays and JSONObject.NULL give false.
		return obj.has(key) && obj.optJSONObject(key) != null;
	}

    @Override
	public void setBoolean(String key, Boolean b)
	{
		set(key, b);
	}

    @Override
	public Boolean getBoolean(String key, Boolean defaultValue)
	{
		return (Boolean) get(key, defaultValue, Boolean.class);
	}

    @Override
	public Object get(final String key, final Object defaultValue)
	{
		// Missing keys and JSONObject.NULL give defaultValue, objects are wrapped through getJson,
		// and arrays always give null. For an object value, defaultValue must be a String or null,
		// because it is cast for getJson.
		Object ret = obj.opt(key);
		if (ret == null || ret == JSONObject.NULL)
		{
			ret = defaultValue;
		}
		else if (ret instanceof JSONObject)
		{
			ret = getJson(key, (String)defaultValue);
		}
		else if (ret instanceof JSONArray)
		{
			ret = null;
		}
		return ret;
	}

    @Override
	public String toJSONString()
	{
		// Compact JSON string of the live backing object.
		return obj.toString();
	}

	/**
	 * Renders JSON-like text without escaping, since strings are only wrapped in quotes; null and
	 * JSONObject.NULL both print as null.
	 */
	public static String convertJSONObjectToDirtyString(Object obj)
	{
		StringBuilder builder = new StringBuilder();
		appendJSONObjectDirtyString(builder, obj);
		return builder.toString();
	}

	private static void appendJSONObjectDirtyString(StringBuilder builder, Object obj)
	{
		if (obj == null || obj == JSONObject.NULL)
		{
			builder.append("null");
		}
		else if (obj instanceof JSONObject)
		{
			JSONObject jobj = (JSONObject) obj;
			builder.append("{");
			Iterator<String> keysIter = jobj.keys();

			boolean isFirst = true;
			while (keysIter.hasNext())
			{
				if (isFirst)
				{
					isFirst = false;
				}
				else
				{
					builder.append(", ");
				}
				String key = keysIter.next();
				Object child = jobj.opt(key);
				builder.append("\"").append(key).append("\" : ");
				appendJSONObjectDirtyString(builder, child);
			}
			builder.append("}");
		}
		else if (obj instanceof JSONArray)
		{
			JSONArray aobj = (JSONArray) obj;
			builder.append("[");
			boolean isFirst = true;
			for (int i = 0; i < aobj.length(); i++)
			{
				if (isFirst)
				{
					isFirst = false;
				}
				else
				{
					builder.append(", ");
				}
				Object child = aobj.opt(i);
				appendJSONObjectDirtyString(builder, child);
			}
			builder.append("]");
		}
		else if (obj instanceof String)
		{
			builder.append("\"").append(obj).append("\"");
		}
		else
		{
			builder.append(obj);
		}
	}

    /**
     * Only DummyJson peers are supported; any other node throws. The filter works as in
     * cloneFiltered: null compares everything, an empty filter is always equal, and an empty child
     * filter compares that whole value.
     */
    @Override
	public boolean arePathsEqual(JsonInterface node, JSONObject filter)
	{
		if (!(node instanceof DummyJson)){
			throw new RuntimeException("please implement");
		} else
		{
			try
			{
				return arePathsEqual(obj, ((DummyJson)node).obj, filter);
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
		}
	}


	private static boolean arePathsEqual(JSONObject obj, JSONObject other, JSONObject filter) throws JSONException
	{
		boolean areJSONEqual;
		if (filter == null)
		{
			areJSONEqual = areJSONEqual(obj, other);
		}
		else if (filter.length() == 0)
		{
			areJSONEqual = true;
		}
		else
		{
			Iterator<String> filterIter = filter.keys();
			while (filterIter.hasNext())
			{
				String filterKey = filterIter.next();
				// As in cloneFiltered, every filter value must be an object, or getJSONObject
				// throws.
				JSONObject childFilter = filter.getJSONObject(filterKey);
				Object value;
				// A missing object is treated like one with no keys, so a path missing on both
				// sides counts as equal.
				if (obj == null){
					value = null;
				}
				else {
					value = obj.opt(filterKey);
				}
				Object otherValue;
				if (other == null){
					otherValue = null;
				}
				else {
					otherValue = other.opt(filterKey);
				}
				// With a deeper filter, a non-object value is treated as missing, so {"a":1} and
				// {"a":2} are equal under {"a":{"b":{}}}.
				if (childFilter.length() == 0)
				{
					boolean ok = areJSONEqual(value, otherValue);
					if (!ok)
					{
						return false;
					}
				}
				else if (! arePathsEqual((obj == null ? null : obj.optJSONObject(filterKey)), (other == null ? null : other.optJSONObject(filterKey)), childFilter))
				{
					return false;
				}
			}
			areJSONEqual = true;
		}
		return areJSONEqual;
	}


	/**
	 * deep comparison of json objects, arrays and plain values;
	 * values of different classes are never equal
	 * 
	 * @param obj
	 * @param other
	 * @return
	 * @throws JSONException
	 */
	private static boolean areJSONEqual(Object obj, Object other) throws JSONException
	{
		final boolean areJSONEqual;
		if (obj == other)
		{
			areJSONEqual = true;
		}
		else if ((obj == null) && (other != null))
		{
			areJSONEqual = false;
		}
		else if ((obj != null) && (other == null))
		{
			areJSONEqual = false;
		}
		else if (obj.getClass() != other.getClass())
		{
			// Classes must match, so Integer 1 and Long 1 compare unequal.
			areJSONEqual = false;
		}
		else if (obj instanceof JSONArray)
		{
			JSONArray obj1Array = (JSONArray) obj;
			JSONArray obj2Array = (JSONArray) other;
			if (obj1Array.length() != obj2Array.length())
			{
				areJSONEqual = false;
			}
			else
			{
				boolean allEqual = true;
				for (int i = 0; (i < obj1Array.length()) && allEqual; i++)
				{
					allEqual = areJSONEqual(obj1Array.get(i), obj2Array.get(i));
				}
				areJSONEqual = allEqual;
			}
		}
		else if (obj instanceof JSONObject)
		{
			JSONObject jobj = (JSONObject) obj;
			JSONObject jOther = (JSONObject) other;
			// Equal sizes let the key loop check only one direction; a key missing from jOther
			// then means the objects differ.
			if (jobj.length() != jOther.length())
			{
				areJSONEqual = false;
			}
			else
			{
				boolean allEqual = true;
				Iterator<String> keys = jobj.keys();
				while (keys.hasNext() && allEqual)
				{
					String key = keys.next();
					if (!jOther.has(key)) // sizes are equal, so a missing key means the objects differ
					{
						return false;
					}
					Object objChild = jobj.get(key);
					if (objChild == JSONObject.NULL){
						objChild = null;
					}
					Object otherChild = jOther.get(key);
					if (otherChild == JSONObject.NULL){
						otherChild = null;
					}
					allEqual = areJSONEqual(objChild, otherChild);
				}
				areJSONEqual = allEqual;
			}
		}
		else
		{
			// Leaf values, including strings, numbers, booleans and JSONObject.NULL, fall back to
			// equals.
			areJSONEqual = obj.equals(other);
		}
		return areJSONEqual;
	}

    public IndexedJsonString toIndexedString() throws JSONException {
        // Passes the live backing object, not a copy.
        return new IndexedJsonString(obj);
    }

}
