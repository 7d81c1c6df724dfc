/*
 * Holds one asset's settings in a JSON node: refresh ttl, last-update time, download queue name,
 * expiration ttl and a validity flag. It also holds two child configs, a UrlConfig and a
 * DownloaderConfig, which init builds when the object is constructed. update merges another
 * asset's settings into this one, but keeps this asset's own last-update time.
 */
package com.obrorio.android.assets;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONObject;

public class AssetConfig extends ComponentConfig {
    private static final String CONFIG_KEY_TTL_SECS = "ttl";
    private static final String CONFIG_KEY_UPDATED_ON = "updated_on";
    private static final String CONFIG_KEY_QUEUE_NAME = "download_strategy";
    private static final String CONFIG_KEY_EXPIRATION_TTL_SECS = "expiration_ttl";
    private static final String CONFIG_KEY_IS_VALID = "is_valid";
    private static final String CONFIG_KEY_DOWNLOAD = "download";
    /**
     * Built from the "download" child, or from an empty object when that child is absent.
     */
    private DownloaderConfig downloaderConfig;
    private UrlConfig url;

    @Override
    public JSONObject getPaths() {
        return null;
    }

    public AssetConfig(JsonInterface node) {
        super(node);
        init();
    }

    private void init() {
        // If "url" is a nested object it is used; otherwise the asset node itself is handed to
        // UrlConfig, so url fields may sit at the asset's top level.
        this.url = new UrlConfig(node.isJson("url") ? node.getJson("url", "{}") : node);
        downloaderConfig = new DownloaderConfig(node.getJson(CONFIG_KEY_DOWNLOAD, "{}"));
    }

    public Integer getTtlSecs() {
        // Null when absent; AssetsManager then never schedules this asset by age.
        return node.getInteger(CONFIG_KEY_TTL_SECS, null);
    }

    public void setTtlSecs(Integer ttl) {
        node.setInteger(CONFIG_KEY_TTL_SECS, ttl);
    }

    public Long getUpdatedOnTimestampSecs() {
        // Set by AssetsManager after each save; null means never downloaded.
        return node.getLong(CONFIG_KEY_UPDATED_ON, null);
    }

    public void setUpdatedOnTimestampSecs(Long updatedOn) {
        node.setLong(CONFIG_KEY_UPDATED_ON, updatedOn);
    }

    public String getQueueName() {
        // An absent key reads as "default", which AssetsConfig.toFilteredMap matches against the
        // requested strategy.
        return node.getString(CONFIG_KEY_QUEUE_NAME, AssetsConfig.ASSETS_DOWNLOAD_STRATEGY_DEFAULT);
    }

    public void setQueueName(String queueName) {
        node.setString(CONFIG_KEY_QUEUE_NAME, queueName);
    }

    public Integer getExpirationTtlSecs() {
        return node.getInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, null);
    }

    public void setExpirationTtlSecs(Integer expSecs) {
        node.setInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, expSecs);
    }

    public UrlConfig getUrl() {
        return url;
    }

    public void updateUrl(UrlConfig cfg) {
        url.update(cfg);
    }

    public AssetConfig cloneConfig() {
        return new AssetConfig(node.cloneFiltered(this.getPaths()));
    }

    /**
     * Copies ttl, expiration ttl, url, downloader settings, validity and queue name from values.
     * updated_on is not copied, so the local download time survives a config refresh.
     */
    public void update(AssetConfig values) {
        node.setInteger(CONFIG_KEY_TTL_SECS, values.node.getInteger(CONFIG_KEY_TTL_SECS, null));
        node.setInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, values.node.getInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, null));
        url.update(values.getUrl());
        downloaderConfig.update(values.getDownloaderConfig());
        setIsValid(values.getIsValid());
        // Uses a null default so that an absent queue name in values is passed on as null instead
        // of becoming "default".
        node.setString(CONFIG_KEY_QUEUE_NAME, values.node.getString(CONFIG_KEY_QUEUE_NAME, null));
    }

    public DownloaderConfig getDownloaderConfig() {
        return downloaderConfig;
    }

    public void updateDownloaderConfig(DownloaderConfig cfg) {
        downloaderConfig.update(cfg);
    }

    /**
     * Validity is stored by absence: true removes the key, false writes 0.
     */
    public void setIsValid(boolean isValid) {
        if (isValid) {
            node.removeChild(CONFIG_KEY_IS_VALID);
        } else {
            node.setInteger(CONFIG_KEY_IS_VALID, 0);
        }
    }

    public boolean getIsValid() {
        // Absent reads as 1, so an asset is valid unless is_valid is stored as 0; any non-zero
        // value also counts as valid.
        return node.getInteger(CONFIG_KEY_IS_VALID, 1) != 0;
    }
}
