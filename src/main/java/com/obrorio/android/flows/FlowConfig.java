/*
 * Wraps a flow's JSON node. The constructor resolves the optional ack and impression URL configs
 * and the optional AdColony and HyprMX settings once, while the other getters read the node on
 * each call. Subflows are written and erased on the Obrorio thread, keyed by oid, and a
 * last-update timestamp decides whether a write happens. Video data lookups for each oid are
 * memoized in a map that every update or erase replaces. getContainerType maps the "container"
 * string to a ContainerType, which FlowFactory uses to pick the config and flow classes.
 */
package com.obrorio.android.flows;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.adcolony.FlowThirdPartyAdColonyConfig;
import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FlowConfig extends ComponentConfig {
    protected static final String CONFIG_KEY_SUBFLOWS = "subflows";
    protected static final String CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS = "subflows_last_updated_ts";
    protected static final String CONFIG_KEY_IS_AVAILABLE = "is_available";

    protected static final String CONFIG_KEY_VIC = "vic";

    protected static final String CONFIG_KEY_THIRDPARTY_SDKS = "third_party_sdks";
    protected static final String CONFIG_KEY_THIRDPARTY_SDKS_ADCOLONY = "adcolony";
    protected static final String CONFIG_KEY_THIRDPARTY_SDKS_HYPRMX = "hyprmx";

    protected static final String CONFIG_KEY_TOUCHPOINT_INFO = "mobile_display_info";
    protected static final String CONFIG_KEY_TTL = "ttl";
    protected static final String CONFIG_KEY_CONTAINER = "container";
    protected static final String CONFIG_KEY_CONTAINER_CONFIG = "container_config";

    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URLS = "urls";
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_ACK = "ack";
    protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION = "impression";

    protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION = "offer_rotation";
    protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA = "video_trailer_data";



    /**
     * Results of getSubflowOfferVideoDataConfig for each oid, including null for oids whose path
     * is incomplete; a fresh map replaces it on every updateSubflows and eraseSubflows.
     */
    private Map<String, OfferVideoDataConfig> cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();

    /**
     * Null when container_config/urls has no ack entry; impressionUrlConfig is likewise null
     * without an impression entry.
     */
    private UrlConfig ackUrlConfig;
    private UrlConfig impressionUrlConfig;

    private FlowThirdPartyAdColonyConfig adColonyConfig;
    private FlowThirdPartyHyprMXConfig hyprMXConfig;

    @Override
    public JSONObject getPaths() {
        return null;
    }

    public FlowConfig(JsonInterface node) {
        super(node);

        // The outer levels default to an empty object, so the chain never meets null; only the
        // last lookup defaults to null, which marks the URL as absent.
        JsonInterface ackUrl = this.node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_ACK, null);

        if (ackUrl != null) {
            ackUrlConfig = new UrlConfig(ackUrl);
        }

        JsonInterface impressionUrl = this.node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}")
                .getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION, null);

        if (impressionUrl != null) {
            impressionUrlConfig = new UrlConfig(impressionUrl);
        }

        // With no third_party_sdks node, both SDK configs stay null and their getters return null.
        JsonInterface thirdPartyNode = this.node.getJson(CONFIG_KEY_THIRDPARTY_SDKS, null);
        if (thirdPartyNode != null) {
            JsonInterface adColonyNode = thirdPartyNode.getJson(CONFIG_KEY_THIRDPARTY_SDKS_ADCOLONY, null);

            if (adColonyNode != null) {
                adColonyConfig = new FlowThirdPartyAdColonyConfig(adColonyNode);
            }

            JsonInterface hyprMXNode = thirdPartyNode.getJson(CONFIG_KEY_THIRDPARTY_SDKS_HYPRMX, null);
            if (hyprMXNode != null) {
                hyprMXConfig = new FlowThirdPartyHyprMXConfig(hyprMXNode);
            }
        }
    }

    public String getVic() {
        // A missing vic yields the literal string "undefined", which AdColonyFlow and HyprMXFlow
        // pass on unchanged.
        return this.node.getString(CONFIG_KEY_VIC, "undefined");
    }

    public FlowThirdPartyAdColonyConfig getAdColonyConfig() {
        return adColonyConfig;
    }

    public FlowThirdPartyHyprMXConfig getHyprMXConfig() {
        return hyprMXConfig;
    }

    public Integer getTtl() {
        // Null rather than zero when no ttl is stored, hence the boxed return type.
        return node.getInteger(CONFIG_KEY_TTL, null);
    }

    public void setTtl(int newTtl) {
        node.setInteger(CONFIG_KEY_TTL, newTtl);
    }

    /**
     * Must run on the Obrorio thread. The node is rewritten only when the timestamp differs from
     * the stored one (-1 if none is stored).
     */
    public void updateSubflows(JSONObject subflows, long lastRequestTimestamp) {
        getObrorioThread().check();

        // Example: a stored 1000 with an argument of 1000 leaves the node as it is, while an
        // argument of 2000 replaces both the timestamp and the subflows JSON.
        long oldLastReqTs = this.node.getLong(CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS, -1L);
        if (oldLastReqTs != lastRequestTimestamp) {
            this.node.setLong(CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS, lastRequestTimestamp);
            this.node.setJson(CONFIG_KEY_SUBFLOWS, subflows);
        }

        // The cache is dropped even when the node was left unchanged.
        cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Also clears the cache and the update timestamp, so earlier lookups do not outlive the
     * removed subflows and the next update writes them again.
     */
    public void eraseSubflows() {
        getObrorioThread().check();

        this.node.removeChild(CONFIG_KEY_SUBFLOWS);
        this.node.removeChild(CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS);

        cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
    }

    public Set<String> getSubflowOids() {
        // A missing subflows node yields a new empty set, not null.
        JsonInterface subflowsNode = this.node.getJson(CONFIG_KEY_SUBFLOWS, null);
        if (subflowsNode == null) {
            return new HashSet<String>();
        } else {
            return subflowsNode.getKeys();
        }
    }

    /**
     * Must run on the Obrorio thread. Walks subflows/oid/offer_rotation/video_trailer_data. If
     * any level is missing, the null placeholder stays cached, and later calls for that oid return
     * null without walking again until the subflows are updated or erased.
     */
    public OfferVideoDataConfig getSubflowOfferVideoDataConfig(String oid) {
        getObrorioThread().check();

        // containsKey, not a null check on get, is what lets a cached null placeholder end the
        // lookup.
        if (cachedOfferVideoData.containsKey(oid)) {
            return cachedOfferVideoData.get(oid);
        }

        // We add the element early to the hash, so that we will get faster access if cached
        cachedOfferVideoData.put(oid, null);

        JsonInterface ptr;
        ptr = this.node.getJson(CONFIG_KEY_SUBFLOWS, null);
        if (ptr == null) {
            return null;
        }

        ptr = ptr.getJson(oid, null);
        if (ptr == null) {
            return null;
        }

        ptr = ptr.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION, null);
        if (ptr == null) {
            return null;
        }

        ptr = ptr.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA, null);
        if (ptr == null) {
            return null;
        }

        // Only a complete path replaces the placeholder with a real config.
        OfferVideoDataConfig ret = new OfferVideoDataConfig(ptr);

        cachedOfferVideoData.put(oid, ret);
        return ret;
    }

    enum ContainerType {
        FULLSCREEN("fullscreen"),
        POPUP("popup"),
        VIDEO("video"),
        ADCOLONY("adcolony"),
        HYPRMX("hyprmx");

        String value;

        ContainerType(String value) {
            this.value = value;
        }

        /**
         * Needs an exact, case-sensitive match; unknown or null strings give null, not a default
         * constant.
         */
        static ContainerType resolve(String value) {
            for (ContainerType t : ContainerType.values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return null;
        }
    }

    public ContainerType getContainerType() {
        // Null when the container key is absent or unrecognized; FlowFactory.createFlowConfig
        // checks for null before its switch.
        return ContainerType.resolve(node.getString(CONFIG_KEY_CONTAINER, null));
    }

    public FlowConfig cloneConfig() {
        // getPaths() returns null here, and the new FlowConfig runs its constructor on the node
        // that cloneFiltered returns, so the URL and SDK configs are rebuilt from it.
        return new FlowConfig(node.cloneFiltered(getPaths()));
    }

    public TouchpointInfo getTouchpointInfo() {
        // Null when the key is absent; the "{}" default is never reached because contains is
        // checked first.
        return node.contains(CONFIG_KEY_TOUCHPOINT_INFO) ?
                new TouchpointInfo(node.getJson(CONFIG_KEY_TOUCHPOINT_INFO, "{}")) : null;
    }

    public UrlConfig getImpressionUrlConfig() {
        return impressionUrlConfig;
    }

    public UrlConfig getAckUrlConfig() {
        return ackUrlConfig;
    }

    public void setIsAvailable(boolean b) {
        node.setBoolean(CONFIG_KEY_IS_AVAILABLE, b);
    }

    public boolean getIsAvailable() {
        // Defaults to false when the flag was never set.
        return node.getBoolean(CONFIG_KEY_IS_AVAILABLE, false);
    }
}
