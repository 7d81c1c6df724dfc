/*
 * Dispatches bus messages to delegates registered by message type. onMessage reads header.type and
 * an optional body object from each JSON message, then calls every delegate registered for that
 * type in registration order.
 */
package com.obrorio.android.services;

import android.support.annotation.Nullable;

import com.obrorio.android.combus.ComBus;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Router implements ComBus.MessageListener {
    public interface Delegate {
        @SuppressWarnings("unused")
        void gotMessage(final String messageType, @Nullable final JSONObject body);
    }

    private Map<String, ArrayList<Delegate>> delegateMap = new HashMap<>();

    /**
     * The list for a type is created on its first registration; registering the same delegate
     * twice makes it receive each message twice.
     */
    public void registerForMessage(final String messageType, final Delegate delegate) {
        final ArrayList<Delegate> delegates = delegateMap.get(messageType);
        if (delegates != null) {
            delegates.add(delegate);
        }
        else {
            final ArrayList<Delegate> array = new ArrayList<>();
            array.add(delegate);
            delegateMap.put(messageType, array);
        }
    }

    @Override
    public void onMessage(final JSONObject data) {
        try {
            // A missing header or type throws JSONException, which is logged below, and no
            // delegate is called.
            final String messageType = data.getJSONObject("header").getString("type");
            final JSONObject body;
            // An absent body is passed to delegates as null; a body that is not a JSON object
            // throws JSONException.
            if (data.has("body")) {
                body = data.getJSONObject("body");
            }
            else {
                body = null;
            }

            // Messages of a type with no registered delegates are dropped silently.
            final ArrayList<Delegate> delegates = delegateMap.get(messageType);
            if (delegates != null) {
                for (final Delegate d : delegates) {
                    d.gotMessage(messageType, body);
                }
            }
        } catch (JSONException je) {
            Logger.getRootLogger().createChildLogger(this).e(je);
        }
    }
}
