package com.obrorio.android.logger;

import android.util.Log;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * Logging settings at the root of the config: "log_level", the lowest android.util.Log priority
 * written (2 verbose ... 6 error, 8 nothing).
 */
public class LoggerConfig extends ComponentConfig {
    private static final String CONFIG_KEY_LOG_LEVEL = "log_level";

    public LoggerConfig(JsonInterface node) {
        super(node);
    }

    /**
     * True when "log_level" is at the top of either the result or the files object.
     */
    public static boolean isAffected(JSONObject result, JSONObject files) {
        return result.has(CONFIG_KEY_LOG_LEVEL) || files.has(CONFIG_KEY_LOG_LEVEL);
    }

    public int getLogLevel() {
        // A missing key gives VERBOSE, so everything is written.
        return node.getInteger(CONFIG_KEY_LOG_LEVEL, Log.VERBOSE);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }
}
