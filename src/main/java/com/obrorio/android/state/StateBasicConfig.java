package com.obrorio.android.state;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app key and the session id (sid) at the root of the config. Both are written once into the
 * SDK scope when the engine starts (see Obrorio) and sent with every request.
 */
public class StateBasicConfig extends ComponentConfig {
    private static final String CONFIG_KEY_APP_KEY = "app_key";
    private static final String CONFIG_KEY_SID = "sid";
    /**
     * Filter for cloneFiltered: one entry per kept key. It is filled once in the static block and
     * shared by every instance, so it must not be changed.
     */
    private static final JSONObject paths = new JSONObject();

    static {
        try {
            paths.put(CONFIG_KEY_APP_KEY, new JSONObject());
            paths.put(CONFIG_KEY_SID, new JSONObject());
        } catch (JSONException e) {
            // With fixed keys and object values, put does not fail. This turns the checked
            // exception into a class-initialisation failure.
            throw new RuntimeException(e);
        }
    }

    public StateBasicConfig(JsonInterface node) {
        super(node);
    }

    /**
     * Looks at the top-level keys of both the result and the files objects.
     */
    public static boolean isAffected(JSONObject result, JSONObject files) {
        return result.has(CONFIG_KEY_APP_KEY) || result.has(CONFIG_KEY_SID)
                || files.has(CONFIG_KEY_APP_KEY) || files.has(CONFIG_KEY_SID);
    }

    public String getAppKey() {
        return node.getString(CONFIG_KEY_APP_KEY, null);
    }

    public void setAppKey(String appKey) {
        node.setString(CONFIG_KEY_APP_KEY, appKey);
    }

    public String getSid() {
        return node.getString(CONFIG_KEY_SID, null);
    }

    public void setSid(String sid) {
        node.setString(CONFIG_KEY_SID, sid);
    }

    /**
     * Only the app key and the sid are compared and cloned.
     */
    @Override
    public JSONObject getPaths() {
        return paths;
    }

    public StateBasicConfig cloneConfig() {
        // The copy holds only the keys listed in paths.
        return new StateBasicConfig(node.cloneFiltered(getPaths()));
    }
}
