/*
 * Typed getters and setters over a config node for HyprMX offers: property and distributor ids,
 * currency title, value and cap, an availability check interval and an availability flag. Each
 * getter supplies a default when its key is absent, and each setter writes straight into the same
 * node.
 */
package com.obrorio.android.hyprmx;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.internal.Utils;

import org.json.JSONObject;

public class FlowThirdPartyHyprMXConfig extends ComponentConfig {

    private static final String CONFIG_KEY_PROPERTY_ID = "property_id";
    private static final String CONFIG_KEY_DISTRIBUTOR_ID = "distributor_id";
    private static final String CONFIG_KEY_CURRENCY_TITLE = "currency_title";
    private static final String CONFIG_KEY_CURRENCY_VALUE = "currency_value";
    private static final String CONFIG_KEY_CURRENCY_MAX = "currency_max";
    private static final String CONFIG_KEY_AVAILABILITY_INTERVAL = "availability_check_interval";
    private static final String CONFIG_KEY_IS_AVAILABLE = "is_available";

    public FlowThirdPartyHyprMXConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        // No path filter is given.
        return null;
    }

    public String getDistributorId() {
        // String getters return an empty string when the key is missing.
        return node.getString(CONFIG_KEY_DISTRIBUTOR_ID, "");
    }

    public void setDistributorId(String val) {
        node.setString(CONFIG_KEY_DISTRIBUTOR_ID, val);
    }

    public String getPropertyId() {
        return node.getString(CONFIG_KEY_PROPERTY_ID, "");
    }

    public void setPropertyId(String val) {
        node.setString(CONFIG_KEY_PROPERTY_ID, val);
    }

    public String getCurrencyTitle() {
        return node.getString(CONFIG_KEY_CURRENCY_TITLE, "");
    }

    public void setCurrencyTitle(String val) {
        node.setString(CONFIG_KEY_CURRENCY_TITLE, val);
    }

    /**
     * The currency value is kept as a string, unlike the integer cap below.
     */
    public String getCurrencyValue() {
        return node.getString(CONFIG_KEY_CURRENCY_VALUE, "");
    }

    public void setCurrencyValue(String val) {
        node.setString(CONFIG_KEY_CURRENCY_VALUE, val);
    }

    public Integer getCurrencyMax() {
        // With no cap configured, the limit is Integer.MAX_VALUE.
        return node.getInteger(CONFIG_KEY_CURRENCY_MAX, Integer.MAX_VALUE);
    }

    public void setCurrencyMax(Integer val) {
        node.setInteger(CONFIG_KEY_CURRENCY_MAX, val);
    }

    public Integer getAvailabilityInterval() {
        // Falls back to 60 when the key is missing.
        return node.getInteger(CONFIG_KEY_AVAILABILITY_INTERVAL, 60);
    }

    public void setAvailabilityInterval(Integer val) {
        node.setInteger(CONFIG_KEY_AVAILABILITY_INTERVAL, val);
    }

    public boolean isAvailable() {
        // Parsed through Utils.parseBooleanKey, falling back to false.
        return Utils.parseBooleanKey(node, CONFIG_KEY_IS_AVAILABLE, false);
    }

    public void setIsAvailable(boolean newVal) {
        // Both branches store the same value as newVal.
        if (newVal) {
            node.setBoolean(CONFIG_KEY_IS_AVAILABLE, true);
        } else{
            node.setBoolean(CONFIG_KEY_IS_AVAILABLE, false);
        }
    }

    public FlowThirdPartyHyprMXConfig cloneConfig() {
        // Builds the new config from cloneFiltered(null), matching getPaths returning null.
        return new FlowThirdPartyHyprMXConfig(node.cloneFiltered(null));
    }
}
