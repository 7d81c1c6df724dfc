/*
 * Turns a JSON object into nested unmodifiable maps and lists once, at construction, through the
 * mutual recursion of toMap and toValue. getMap() can then hand out the result without copying.
 */
package com.obrorio.android;

import com.obrorio.android.configuration.JsonInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the app may show for a touchpoint: an unmodifiable snapshot of the current flow's
 * "mobile_display_info" (objects become maps, arrays lists), handed out by Event.getTouchpointInfo().
 */
public class TouchpointInfo {
    private final Map<String, Object> map;

    public TouchpointInfo(JsonInterface mobileDisplayInfo) {
        map = toMap(mobileDisplayInfo.toJSONObject());
    }

    public TouchpointInfo(TouchpointInfo other) {
        // Shares the other instance's unmodifiable map rather than copying it.
        map = other.map;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    private static Map<String, Object> toMap(JSONObject obj) {
        Map<String, Object> ret = new HashMap<String, Object>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ret.put(key, toValue(obj.opt(key)));
        }
        return Collections.unmodifiableMap(ret);
    }

    /**
     * A JSONObject becomes a map and a JSONArray a list, each converted recursively.
     * JSONObject.NULL becomes null, and any other value is returned unchanged. For example,
     * {"a":[1,{"b":null}]} becomes {a=[1, {b=null}]}.
     */
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return Collections.unmodifiableList(list);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
