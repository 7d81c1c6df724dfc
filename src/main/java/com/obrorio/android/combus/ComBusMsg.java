package com.obrorio.android.combus;

import org.json.JSONObject;

/**
 * A message delivered over the ComBus: its type (the Router key) and its optional body.
 */
public class ComBusMsg {
    private final String type;
    private final JSONObject body;

    public ComBusMsg(String type, JSONObject body) {
        this.type = type;
        // The body may be null, and toString() then prints "null".
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public JSONObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + type + ", " + body + ")";
    }
}
