/*
 * Maps each top-level key of a JSON node to an AssetConfig built on that key's child node. Lookups
 * and key listings go to the map. updateAsset merges into an existing entry or creates one.
 * deleteAsset and remove drop a name from both the map and the node. toFilteredMap returns the
 * assets that belong to one download strategy.
 */
package com.obrorio.android.assets;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AssetsConfig extends ComponentConfig {
    public static final String ASSETS_DOWNLOAD_STRATEGY_DEFAULT = "default";
    /**
     * Filled once in init; afterwards kept in step with the node by updateAsset, deleteAsset and
     * remove.
     */
    private HashMap<String, AssetConfig> assets = new HashMap<String, AssetConfig>();

    @Override
    public JSONObject getPaths() {
        return null;
    }

    public AssetsConfig(JsonInterface node) {
        super(node);
        init();
    }

    private void init() {
        Set<String> keys = node.getKeys();
        for (String key : keys) {
            // Each key gets its own AssetConfig; a key whose child is not an object falls back to
            // "{}".
            assets.put(key, new AssetConfig(node.getJson(key, "{}")));
        }
    }

    public Set<String> getKeys() {
        return assets.keySet();
    }

    public AssetConfig getAssetConfig(String key) {
        return assets.get(key);
    }

    public AssetsConfig cloneConfig() {
        return new AssetsConfig(node.cloneFiltered(this.getPaths()));
    }

    public void updateAsset(String name, AssetConfig values) {
        AssetConfig old = assets.get(name);
        if (old != null) {
            // An existing entry is merged in place, so its updated_on timestamp is kept.
            old.update(values);
        } else {
            JsonInterface newNode = node.getJson(name, "{}");
            AssetConfig newConfig = new AssetConfig(newNode);
            // A new entry starts from the child node for name and is then filled from values.
            newConfig.update(values);
            assets.put(name, newConfig);
        }
    }

    public void deleteAsset(String name) {
        assets.remove(name);
        node.removeChild(name);
    }

    public Map<String, AssetConfig> toFilteredMap(String assetsDownloadStrategy) {
        HashMap<String, AssetConfig> ret = new HashMap<String, AssetConfig>();
        for (Map.Entry<String, AssetConfig> e : assets.entrySet()) {
            AssetConfig config = e.getValue();
            // An asset matches when its queue name is null and the strategy is null or "default",
            // or when its queue name equals the strategy. Example: with strategy "default", an
            // asset with no download_strategy key reads "default" and matches the second clause;
            // with strategy "prefetch", that asset is skipped.
            if (
                    ( config.getQueueName() == null &&
                            ((assetsDownloadStrategy == null) ||
                                    assetsDownloadStrategy.equals(ASSETS_DOWNLOAD_STRATEGY_DEFAULT)))
                            || (config.getQueueName() != null && config.getQueueName().equals(assetsDownloadStrategy)))
            {
                ret.put(e.getKey(), e.getValue());
            }
        }

        return ret;
    }

    public void remove(String assetId) {
        assets.remove(assetId);
        node.removeChild(assetId);
    }
}
