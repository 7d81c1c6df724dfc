/*
 * Exposes the AdColony settings stored in a JSON config node as typed getters and setters: app id,
 * zone id, client options and four flags. String getters fall back to defaults when a key is
 * absent. For three of the flags an absent key means false, so their setters remove the key
 * instead of storing false. is_notify_rewards_delegate reads as true when absent, so its setter
 * stores both values.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.internal.Utils;

import org.json.JSONObject;

public class FlowThirdPartyAdColonyConfig extends ComponentConfig {
    private static final String CONFIG_KEY_APP_ID = "app_id";
    private static final String CONFIG_KEY_ZONE_ID = "zone_id";
    private static final String CONFIG_KEY_CLIENT_OPTIONS = "client_options";
    private static final String CONFIG_KEY_IS_SHOW_PREPOPUP = "is_show_v4vc_prepopup";
    private static final String CONFIG_KEY_IS_SHOW_POSTPOPUP = "is_show_v4vc_postpopup";
    private static final String CONFIG_KEY_IS_NOTIFY_REWARDS = "is_notify_rewards_delegate";
    private static final String CONFIG_KEY_IS_AVAILABLE = "is_available";

    public FlowThirdPartyAdColonyConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        // No path filter is defined; cloneConfig passes the same null to cloneFiltered.
        return null;
    }

    public String getAppId() {
        // An absent app id reads as an empty string, not null.
        return node.getString(CONFIG_KEY_APP_ID, "");
    }

    public void setAppId(String appId) {
        node.setString(CONFIG_KEY_APP_ID, appId);
    }

    public String getZoneId() {
        return node.getString(CONFIG_KEY_ZONE_ID, "");
    }

    public void setZoneId(String zoneId) {
        node.setString(CONFIG_KEY_ZONE_ID, zoneId);
    }

    public String getClientOptions() {
        // Used whenever client_options is missing from the node.
        return node.getString(CONFIG_KEY_CLIENT_OPTIONS, "version:2.1,store:google");
    }

    public void setClientOptions(String clientOptions) {
        node.setString(CONFIG_KEY_CLIENT_OPTIONS, clientOptions);
    }

    public boolean isShowPrePopup() {
        // An absent key gives false; the key's interpretation is left to Utils.parseBooleanKey.
        return Utils.parseBooleanKey(node, CONFIG_KEY_IS_SHOW_PREPOPUP, false);
    }

    public void setIsShowPrePopup(boolean newVal) {
        if (newVal) {
            node.setBoolean(CONFIG_KEY_IS_SHOW_PREPOPUP, true);
        } else {
            // Removing the key reads back as false, the same as the default.
            node.removeChild(CONFIG_KEY_IS_SHOW_PREPOPUP);
        }
    }

    public boolean isShowPostPopup() {
        return Utils.parseBooleanKey(node, CONFIG_KEY_IS_SHOW_POSTPOPUP, false);
    }

    public void setIsShowPostPopup(boolean newVal) {
        if (newVal) {
            node.setBoolean(CONFIG_KEY_IS_SHOW_POSTPOPUP, true);
        } else {
            node.removeChild(CONFIG_KEY_IS_SHOW_POSTPOPUP);
        }
    }

    public boolean isNotifyRewards() {
        return Utils.parseBooleanKey(node, CONFIG_KEY_IS_NOTIFY_REWARDS, true);
    }

    public void setIsNotifyRewards(boolean newVal) {
        if (newVal) {
            node.setBoolean(CONFIG_KEY_IS_NOTIFY_REWARDS, true);
        } else {
            // Stored, not removed: an absent key reads as true.
            node.setBoolean(CONFIG_KEY_IS_NOTIFY_REWARDS, false);
        }
    }

    /**
     * Absent means unavailable.
     */
    public boolean isAvailable() {
        return Utils.parseBooleanKey(node, CONFIG_KEY_IS_AVAILABLE, false);
    }

    public void setIsAvailable(boolean newVal) {
        if (newVal) {
            node.setBoolean(CONFIG_KEY_IS_AVAILABLE, true);
        } else {
            node.removeChild(CONFIG_KEY_IS_AVAILABLE);
        }
    }

    public FlowThirdPartyAdColonyConfig cloneConfig() {
        // Wraps the node returned by cloneFiltered with a null filter in a new config of the same
        // type.
        return new FlowThirdPartyAdColonyConfig(node.cloneFiltered(null));
    }
}
