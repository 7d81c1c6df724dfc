/*
 * Wraps an event's JSON node: the constructor builds one FlowConfig for each key under "flows"
 * through the given FlowFactory, and keeps them by name for getFlowNames and getFlowConfig. Reward
 * mode and a fire counter are read and written directly on the same node. Flow configs are built
 * only once, so later edits to the node's flows show up only in a new instance such as the one
 * cloneConfig returns.
 */
package com.obrorio.android.events;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class EventConfig extends ComponentConfig {

    private static final String CONFIG_KEY_FLOWS = "flows";
    private static final String CONFIG_KEY_REWARD_MODE = "reward_mode";

    private FlowFactory factory;

    @Override
    public JSONObject getPaths() {
        return null;
    }

    /**
     * The counter defaults to 0 when absent, so the first call stores 1; the value lives in the
     * node, not in a field.
     */
    public void incrementFireCounter() {
        int val = node.getInteger("fire_counter", 0);
        node.setInteger("fire_counter", val + 1);
    }

    public enum RewardMode {
        Unknown("unknown"),
        Before("before"),
        Replace("replace"),
        NoRewards("no_rewards"),
        After("after");

        private String val;

        private RewardMode(String val) {
            this.val = val;
        }

        /**
         * Needs an exact, case-sensitive match; any other string gives Unknown, and so does null,
         * because equals(null) is false.
         */
        public static RewardMode resolve(String val) {
            for (RewardMode rm : RewardMode.values()) {
                if (rm.val.equals(val)) {
                    return rm;
                }
            }
            return Unknown;
        }
    }

    /**
     * Keyed by the names under "flows" and filled only by init.
     */
    private HashMap<String, FlowConfig> flowConfigs = new HashMap<String, FlowConfig>();

    public EventConfig(JsonInterface node, FlowFactory factory) {
        super(node);
        this.factory = factory;
        // init uses factory, so the assignment above must come first.
        init();
    }

    private void init() {
        JsonInterface nodeFlows = node.getJson(CONFIG_KEY_FLOWS, "{}");
        for (String flowName: nodeFlows.getKeys()) {
            // createFlowConfig returns null for a missing or unknown container type, yet the name
            // is still stored, so getFlowConfig can return null for a name that getFlowNames
            // lists.
            FlowConfig flowConfig = factory.createFlowConfig(nodeFlows.getJson(flowName, "{}"));
            flowConfigs.put(flowName, flowConfig);
        }
    }

    public RewardMode getRewardMode() {
        // A missing key falls back to "unknown", which resolves to Unknown.
        String val = node.getString(CONFIG_KEY_REWARD_MODE, RewardMode.Unknown.val);
        return RewardMode.resolve(val);
    }

    public void setRewardMode(RewardMode mode) {
        node.setString(CONFIG_KEY_REWARD_MODE, mode.val);
    }

    public EventConfig cloneConfig() {
        // The new instance runs init again on the node that cloneFiltered returns, so its flow
        // configs are rebuilt with the same factory.
        return new EventConfig(node.cloneFiltered(getPaths()), this.factory);
    }

    public Set<String> getFlowNames() {
        return flowConfigs.keySet();
    }

    public FlowConfig getFlowConfig(String flowName) {
        return flowConfigs.get(flowName);
    }

	public FlowFactory getFlowFactory() {
		return this.factory;
	}
}
