package com.obrorio.android.downloader;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.logger.Logger;

import org.json.JSONObject;

/**
 * Configuration class for downloader.
 * 
 */
public class DownloaderConfig extends ComponentConfig {

    // region Constants
    private static final String CONFIG_KEY_RETRY_INITIAL_DELAY_SECS = "retry_initial_delay";
    private static final String CONFIG_KEY_RETRY_MAX_DELAY_SECS = "retry_max_delay";
    private static final String CONFIG_KEY_RETRY_MAX_COUNT = "retry_max_count";
    private static final String CONFIG_KEY_RETRY_COEFFICIENT = "retry_coefficient";
    private static final String CONFIG_KEY_TIMEOUT = "timeout";
    // endregion Constants

    private boolean isDefault = false;

    /**
     * Create new instance of downloader configuration, the configuration can be null which means
     * that the instance is a default instance.
     * 
     * @param node The node which contains the configuration or null.
     */
    public DownloaderConfig(JsonInterface node) {
        super(node);
        init();

    }

    /**
     * Update the current configuration with the given configuration.
     * 
     * @param downloaderConfig The configuration to update the current configuration with.
     */
    public void update(DownloaderConfig downloaderConfig) {
        // Every key is copied, including absent ones as null, so settings missing from the source
        // overwrite the values kept here.
        isDefault = downloaderConfig.isDefault;
        node.setDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS,
                downloaderConfig.node.getDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, null));
        node.setInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS,
                downloaderConfig.node.getInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, null));
        node.setInteger(CONFIG_KEY_RETRY_MAX_COUNT,
                downloaderConfig.node.getInteger(CONFIG_KEY_RETRY_MAX_COUNT, null));
        node.setDouble(CONFIG_KEY_RETRY_COEFFICIENT,
                downloaderConfig.node.getDouble(CONFIG_KEY_RETRY_COEFFICIENT, null));
        node.setInteger(CONFIG_KEY_TIMEOUT, downloaderConfig.node.getInteger(CONFIG_KEY_TIMEOUT, null));
    }

    private void init() {
        // The config counts as default only when the node holds no keys at all.
        isDefault = node.getKeys().size() == 0;
    }

    // region Properties

    public boolean isDefault() {
        return isDefault;
    }

    public double getRetryInitialDelaySecs() {
        // Any value at or below -1, including the missing-key default, falls back to 1 second.
        // Values between -1 and 0 are returned as they are.
        double ret = node.getDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, -1.0);
        if (ret <= -1)
            ret = 1;
        return ret;
    }

    public void setRetryInitialDelaySecs(double value) {
        node.setDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, value);
    }

    public int getRetryMaxDelaySecs() {
        int ret = node.getInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, -1);
        // Only exactly -1 or a missing key means no cap; other negative values are returned
        // unchanged.
        if (ret == -1)
            ret = Integer.MAX_VALUE;
        return ret;
    }

    public void setRetryMaxDelaySecs(int value) {
        node.setInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, value);
    }

    public int getRetryMaxCount() {
        // A missing key or -1 means retry without limit, since retryNo never reaches
        // Integer.MAX_VALUE in practice.
        int ret = node.getInteger(CONFIG_KEY_RETRY_MAX_COUNT, -1);
        if (ret == -1)
            ret = Integer.MAX_VALUE;
        return ret;
    }

    public void setRetryMaxCount(int value) {
        node.setInteger(CONFIG_KEY_RETRY_MAX_COUNT, value);
    }

    public double getRetryCoef() {
        double ret = node.getDouble(CONFIG_KEY_RETRY_COEFFICIENT, -1.0);
        // Coefficients at or below 0.001, including a missing one, become 1, which gives a
        // constant delay between retries.
        if (ret <= 0.001)
            ret = 1;
        return ret;
    }

    public void setRetryCoef(Double val) {
        node.setDouble(CONFIG_KEY_RETRY_COEFFICIENT, val);
    }

    public int getTimeout() {
        // The value is in seconds, and -1 when unset; callers treat a non-positive value as no
        // timeout.
        return node.getInteger(CONFIG_KEY_TIMEOUT, -1);
    }

    public void setTimeout(int timeout) {
        node.setInteger(CONFIG_KEY_TIMEOUT, timeout);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    // endregion Properties

    /**
     * Clone an exsisting configuration. The cloned configuration won't be affected by modification
     * of the original one and vise versa.
     * 
     * @return A new configuration which represents the serialization of the existing configuration.
     */
    public DownloaderConfig cloneConfig() {
        // getPaths() returns null here, so the filter passes no path list into the clone.
        return new DownloaderConfig(node.cloneFiltered(getPaths()));
    }

    /**
     * Log the configuration
     * 
     * @param logger The logger which will get the logging notifications
     */
    public void logDebug(Logger logger) {
        logger.v("config", node);
    }
}
