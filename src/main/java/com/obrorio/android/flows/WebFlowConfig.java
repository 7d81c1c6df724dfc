/*
 * Reads a flow's container_config section: flow and navbar URL configs, the selector subflow map,
 * and an optional allowed orientation. Each lookup falls back to an empty JSON object, so a
 * missing section yields empty configs instead of failing.
 */
package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;

public class WebFlowConfig extends FlowConfig {
    private static final String CONFIG_KEY_FLOW = "flow";
    private static final String CONFIG_KEY_NAVBAR = "navbar";
    private static final String CONFIG_KEY_SELECTOR_FLOWS = "selector_flows";
    private static final String CONFIG_KEY_ALLOWED_ORIENTATION = "allowed_orientations";

    private UrlConfig ackUrlConfig;
    private UrlConfig containerUrlConfig;
    private UrlConfig navbarUrlConfig;

    public WebFlowConfig(JsonInterface node) {
        super(node);

        // Defaults at each level mean a node without container_config or urls still builds both
        // UrlConfigs from empty objects.
        JsonInterface container_config = node.getJson("container_config", "{}");

        JsonInterface urls_config = container_config.getJson("urls", "{}");
        JsonInterface url_flow = urls_config.getJson(CONFIG_KEY_FLOW, "{}");
        JsonInterface url_navbar = urls_config.getJson(CONFIG_KEY_NAVBAR, "{}");

        containerUrlConfig = new UrlConfig(url_flow);
        navbarUrlConfig = new UrlConfig(url_navbar);
    }

    public UrlConfig getContainerFlowUrlConfig() {
        return containerUrlConfig;
    }

    public UrlConfig getContainerNavbarUrlConfig() {
        return navbarUrlConfig;
    }

    /**
     * The argument is the selector flow id used as a key under selector_flows; its entry is
     * wrapped as a full WebFlowConfig.
     */
    public WebFlowConfig getSelectorFlowSubflow(String vic) {
        return new WebFlowConfig(node.getJson("container_config", "{}").getJson(CONFIG_KEY_SELECTOR_FLOWS, "{}").getJson(vic, "{}"));
    }

    public boolean isSelectorFlow() {
        JsonInterface container_config = node.getJson("container_config", "{}");
        // True as soon as the key exists, even if its map is empty.
        return container_config.contains(CONFIG_KEY_SELECTOR_FLOWS);
    }

    public boolean containsSelectorFlowId(String vic) {
        JsonInterface container_config = node.getJson("container_config", "{}");
        JsonInterface selector_flows_config = container_config.getJson(CONFIG_KEY_SELECTOR_FLOWS, "{}");
        return selector_flows_config.contains(vic);
    }

    public String getContainerConfigStr() {
        JsonInterface container_config = node.getJson("container_config", "{}");
        return container_config.toJSONString();
    }

    public AllowedOrientation getAllowedOrientation() {
        JsonInterface container_config = node.getJson("container_config", "{}");
        // The key is allowed_orientations, read as a single string with null as the default.
        String orientation = container_config.getString(CONFIG_KEY_ALLOWED_ORIENTATION, null);
        return AllowedOrientation.resolve(orientation);
    }

    @Override
    public WebFlowConfig cloneConfig() {
        // Rebuilds from node.cloneFiltered(getPaths()), so both URL configs are parsed again from
        // that result.
        return new WebFlowConfig(node.cloneFiltered(getPaths()));
    }

    public enum AllowedOrientation {
        PORTRAIT("portrait"), LANDSCAPE("landscape");

        private String value;

        AllowedOrientation(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match on the stored value: "portrait" gives PORTRAIT, while
         * "Portrait" or null gives null.
         */
        static public AllowedOrientation resolve(String value) {
            for (AllowedOrientation orientation : AllowedOrientation.values()) {
                if (orientation.value.equals(value)) {
                    return orientation;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    };
}
