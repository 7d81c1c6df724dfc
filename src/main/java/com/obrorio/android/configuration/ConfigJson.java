package com.obrorio.android.configuration;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is wrapper of a JSONObject with tracking changes feature
 */
public class ConfigJson extends DummyJson {

    /**
     * One list object is shared with every child and factory product. A listener added or removed
     * on any node affects the whole tree.
     */
    private ArrayList<OnChangeListener> listeners = new ArrayList<OnChangeListener>();
    /**
     * Child wrappers are cached per key, so repeated getJson calls return the same ConfigJson with
     * its path and listeners.
     */
    private HashMap<String, ConfigJson> cache = new HashMap<String, ConfigJson>();
    private String[] path = new String[0];

    public ConfigJson() {
        super();
    }

    public ConfigJson(String s) throws JSONException {
        super(s);
    }

    public ConfigJson(JSONObject src) {
        super(src);
    }

    /**
     * Listeners receive this node's path and the changed key, e.g. path ["a","b"] with key "c".
     */
    private void notifyListeners(String key, Object to) {
        for (OnChangeListener l : listeners) {
            l.onChanged(path, key, to);
        }
    }

    /**
     * Add a trigger to respond to config changes
     * @param l listener to add
     */
    public void addOnChangeListener(OnChangeListener l) {
        listeners.add(l);
    }

    /**
     * Remove a trigger to respond to config changes
     * @param l listener to remove
     */
    public void removeOnChangeListener(OnChangeListener l) {
        listeners.remove(l);
    }

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
    /**
     * @return true if config has been modified
     */
    @Override
    protected boolean set(String key, Object value) {
        boolean isModified = super.set(key, value);
        if (isModified) {
            // The cached child is dropped when its key changes, so the next getJson wraps the new
            // value.
            cache.remove(key);
            notifyListeners(key, value);
        }
        return isModified;
    }

    @Override
    public JsonInterface factory(String src) {
        ConfigJson ret;
        try {
            ret = new ConfigJson(src);
        } catch (JSONException e) {
            Logger.getRootLogger().createChildLogger(this).e(e);
            // On a parse error the error is logged and an empty config is returned, still sharing
            // this node's listeners.
            ret = new ConfigJson();
        }
        ret.listeners = listeners;
        return ret;
    }

    @Override
    protected JsonInterface factory(JSONObject src) {
        ConfigJson ret = new ConfigJson(src);
        ret.listeners = listeners;
        return ret;
    }

    @Override
    public JsonInterface getJson(String name, String defaultJson) {
        // containsKey is used because a null result is cached too; it keeps returning null until
        // the key is set.
        return cache.containsKey(name) ? cache.get(name) : attachChild(name, (ConfigJson) super.getJson(name, defaultJson));
    }

    /**
     * Attaches the child node to this node's path and listeners and caches it
     */
    private ConfigJson attachChild(String name, ConfigJson ret) {
        if (ret != null) {
            // The child path is this path plus name, e.g. ["a"] and "b" give ["a","b"].
            ret.path = Arrays.copyOf(path, path.length + 1);
            ret.path[path.length] = name;
            ret.listeners = listeners;
        }
        cache.put(name, ret);
        return ret;
    }

    @Override
    public JsonInterface cloneFiltered(JSONObject grabPaths) {
        ConfigJson ret = (ConfigJson) super.cloneFiltered(grabPaths);
        // The clone shares this node's path array rather than a copy of it.
        ret.path = path;
        return ret;
    }

    /**
     * This interface is used to listen config changes.
     */
    public interface OnChangeListener {

        /**
         * This method is called every time we change config
         * @param path path to an element of config that's has been changed
         * @param key name of an element
         * @param to new value of an element
         */
        public void onChanged(String[] path, String key, Object to);
    }

}
