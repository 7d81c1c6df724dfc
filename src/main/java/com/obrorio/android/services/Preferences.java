/*
 * Persists the heartbeat start and last timestamps for HeartBeat in the private shared preferences
 * file "android_sdk3". The getters map the default -1 back to null, and the setters remove the key
 * when given null, so null always means unset.
 */
package com.obrorio.android.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrorio.android.state.HeartBeat;

public class Preferences implements HeartBeat.Storage {
    private static final String KEY_HEARTBEAT_START_TS = "heartbeat_start_ts";
    private static final String KEY_HEARTBEAT_LAST_TS = "heartbeat_last_ts";

    private final SharedPreferences preferences;

    public Preferences(final Context context) {
        preferences = context.getSharedPreferences("android_sdk3", Context.MODE_PRIVATE);
    }

    @Override
    public Long getHeartbeatStartTimestamp() {
        final long ret = preferences.getLong(KEY_HEARTBEAT_START_TS, -1L);

        // A stored value of -1 cannot be told apart from a missing key and also reads as null.
        return (ret == -1L) ? null : ret;
    }

    @Override
    public void setHeartbeatStartTimestamp(Long value) {
        final SharedPreferences.Editor editor = preferences.edit();

        if (value == null) {
            editor.remove(KEY_HEARTBEAT_START_TS);
        }
        else {
            editor.putLong(KEY_HEARTBEAT_START_TS, value);
        }

        // commit writes synchronously and blocks until the change is persisted; its boolean result
        // is ignored.
        editor.commit();
    }

    @Override
    public Long getHeartbeatTimestamp() {
        final long ret = preferences.getLong(KEY_HEARTBEAT_LAST_TS, -1L);

        return (ret == -1L) ? null : ret;
    }

    @Override
    public void setHeartbeatTimestamp(Long value) {
        final SharedPreferences.Editor editor = preferences.edit();

        if (value == null) {
            editor.remove(KEY_HEARTBEAT_LAST_TS);
        }
        else {
            editor.putLong(KEY_HEARTBEAT_LAST_TS, value);
        }

        editor.commit();
    }
}
