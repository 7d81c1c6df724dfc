package com.obrorio.android.state;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Set;

import org.json.JSONObject;

/**
 * The "custom_params" object of the config: each key and value is added to urls asking for the
 * custom params group.
 */
public class StateCustomParamsConfig extends ComponentConfig {

    public StateCustomParamsConfig(JsonInterface node) {
        super(node);
    }

    public Set<String> getCustomParamKeys() {
        // The node is the custom_params object itself, so its keys are the param names.
        return node.getKeys();
    }

    /**
     * @return the value as text (a number or a flag too), null when absent
     */
    public String getCustomParam(String key) {
        Object value = node.get(key, null);
        if (value instanceof JsonInterface) {
            // A nested value goes out as its JSON text. A number or a flag goes out through
            // String.valueOf, so 3 becomes "3".
            return ((JsonInterface) value).toJSONString();
        }
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }
}
