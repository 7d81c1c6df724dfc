package com.obrorio.android.configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is the wrapper to prevent access to configuration fields by their names
 */
public abstract class ComponentConfig {
    public JsonInterface node;

    public ComponentConfig(JsonInterface node) {
        // A null node becomes an empty DummyJson, so other methods never see a null node.
        this.node = (node == null) ? new DummyJson() : node;
    }

    @Override
    public boolean equals(Object o) {
        // Two configs are equal only if they have the same concrete class, the same node class,
        // and the same values at the paths from getPaths. Data outside those paths is ignored.
        if (o == null || getClass() != o.getClass()) return false;
        ComponentConfig src = (ComponentConfig) o;
        if (node.getClass() != src.node.getClass()) return false;
        return src.node.arePathsEqual(node, getPaths());
    }

    @Override
    public String toString() {
        return node.toString();
    }

    public String toJSONString() {
        return node.toJSONString();
    }

    public String toJSONString(int indentSpaces) {
        String jsonString;
        try {
            jsonString = node.toJSONObject().toString(indentSpaces);
        } catch (JSONException e) {
            // If indenting fails, this falls back to the unindented form.
            e.printStackTrace();
            jsonString = node.toJSONString();
        }
        return jsonString;
    }

    /**
     * @return the structure with meant json paths. Values should be any and ignored.
     */
    public abstract JSONObject getPaths();
}
