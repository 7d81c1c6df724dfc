package com.obrorio.android.configuration;

import com.obrorio.android.adcolony.FlowThirdPartyAdColonyConfig;
import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.brain.BrainConfig;
import com.obrorio.android.combus.ComBusConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.logger.LoggerConfig;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of the configuration tree. Each sub-config is built lazily from the shared node on first
 * request and then cached, so later changes to the node are not seen by an already built
 * sub-config.
 */
public class RootConfig extends com.obrorio.android.configuration.ComponentConfig {
	private static final JSONObject eventsFilter = new JSONObject();
	private ComBusConfig comBusConfig;
	private LoggerConfig loggerConfig;
	private AssetsConfig assetsConfig;
	private BrainConfig brainConfig;
	private DownloaderConfig rootDownloaderConfig;
	private StateBasicConfig stateBasicConfig;
	private StateCustomParamsConfig stateCustomParamsConfig;
	private StateExtendedParamsConfig stateExtendedParamsConfig;
	private HashMap<String, EventConfig> eventConfigs = new HashMap<String, EventConfig>();

    static {
        try {
            // JSONObject.put only throws for a null key or a non-finite number, neither of which
            // can happen here, so the exception is rethrown unchecked.
            eventsFilter.put("events", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Constructor for RootConfig
	 * 
	 * @param node
	 */
	public RootConfig(JsonInterface node) { super(node); }

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the log config is affected by the change
	 */
	public boolean isLogConfigAffected(JSONObject result, JSONObject files) {
		return LoggerConfig.isAffected(result, files) ;
	}

	/**
	 * Lazy loading getter for LoggerConfig
	 * Creates copy of the LoggerConfig if it not already loaded.
	 * 
	 * @return LoggerConfig
	 */
	public LoggerConfig getLoggerConfig() {
		if(loggerConfig == null) {
			loggerConfig = new LoggerConfig(node);
		}
		return loggerConfig;
	}

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the app basic config for state is affected by the change
	 */
	public boolean isStateBasicConfigAffected(JSONObject result, JSONObject files) {
		return StateBasicConfig.isAffected(result, files) ;
	}

	/**
	 * Lazy loading getter for StateBasicConfig
	 * Creates copy of the StateBasicConfig if it not already loaded.
	 * 
	 * @return StateBasicConfig
	 */
    public StateBasicConfig getStateBasicConfig() {
		 if(stateBasicConfig == null) {
			 stateBasicConfig = new StateBasicConfig(node);
		}
		return stateBasicConfig;
	}

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the app custom params config for state is affected by the change
	 */
	 public boolean isStateCustomParamsConfigAffected(JSONObject result, JSONObject files) {
		// A change under "custom_params" in either the merged result or the files contribution
		// invalidates the custom params config.
		return result.has("custom_params") || files.has("custom_params");
	}

	/**
	 * Lazy loading getter for StateCustomParamsConfig
	 * Creates copy of the StateCustomParamsConfig if it not already loaded.
	 * 
	 * @return StateCustomParamsConfig
	 */
    public StateCustomParamsConfig getStateCustomParamsConfig() {
		 if(stateCustomParamsConfig == null) {
			 // Only the "custom_params" subtree is handed over, with an empty object as the
			 // default when the key is absent.
			 stateCustomParamsConfig = new StateCustomParamsConfig(node.getJson("custom_params", "{}"));
		}
		return stateCustomParamsConfig;
	}

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the app extended params is affected by the change
	 */
	public boolean isStateExtendedApiConfigAffected(JSONObject result, JSONObject files) {
		return StateExtendedParamsConfig.isAffected(result, files);
	}

	/**
	 * Lazy loading getter for StateExtendedParamsConfig
	 * Creates copy of the StateExtendedParamsConfig if it not already loaded.
	 * 
	 * @return StateExtendedParamsConfig @see StateExtendedParamsConfig
	 */
    public StateExtendedParamsConfig getStateExtendedApiConfig() {
        if (stateExtendedParamsConfig == null) {
			stateExtendedParamsConfig = new StateExtendedParamsConfig(node);
		}
		return stateExtendedParamsConfig;
	}

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the combus config is affected by the change
	 */
	public boolean isComBusConfigAffected(JSONObject result, JSONObject files) {
		return result.has("combus_config") || files.has("combus_config");
	}

	/**
	 * Lazy loading getter for ComBusConfig
	 * Creates copy of the ComBusConfig if it not already loaded.
	 * 
	 * @return ComBusConfig
	 * @see ComBusConfig
	 */
	public ComBusConfig getComBusConfig() {
		 if(comBusConfig == null) {
			 // Only the "combus_config" subtree is passed, defaulting to an empty object when
			 // missing.
			 comBusConfig = new ComBusConfig(node.getJson("combus_config", "{}"));
		}
		return comBusConfig;
	}

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the brain config is affected by the change
	 */
	public boolean isBrainConfigAffected(JSONObject result, JSONObject files) {
		// Always reports a change, because the brain config is built from the whole merged json
		// rather than from a single key.
		return true;
	}

	/**
	 * Lazy loading getter for BrainConfig
	 * Creates copy of the BrainConfig if it not already loaded.
	 * 
	 * @return BrainConfig
	 * @see BrainConfig
	 */
	public BrainConfig getBrainConfig(String mergedJson) {
		// The argument is used only on the first call. Later calls return the cached instance and
		// ignore a different mergedJson.
		if(brainConfig == null) {
			brainConfig = new BrainConfig(mergedJson);
		}

		return brainConfig;
	}

	public boolean isAssetsConfigAffected(JSONObject result, JSONObject files) {
		// The assets config also depends on "urls" and "offers_api", because getAssetsConfig(true)
		// builds entries from them.
		return result.has("assets") || result.has("urls") || result.has("offers_api") ||
			files.has("assets") || files.has("urls") || files.has("offers_api");
	}

	/**
	 * Lazy loading getter for AssetsConfig
	 * Creates copy of the AssetsConfig if it not already loaded.
	 *
	 * @return AssetsConfig
	 * @see AssetsConfig
	 */
	public AssetsConfig getAssetsConfig(boolean generate) {
		if(assetsConfig == null) {
			assetsConfig = new AssetsConfig(node.getJson("assets", "{}"));

			// The generate flag only matters on the first call. If the config was first built with
			// generate false, later calls with true will not add the url-derived entries.
			if(generate) {
				// Create asset configs from known urls
				for(Configuration.Scope scope: new Configuration.Scope[]{Configuration.Scope.APP_CONFIG, Configuration.Scope.DEFAULT_CONFIG, Configuration.Scope.USER_CONFIG}) {
					// A scope with no url node is skipped, so no asset entry is created for it.
					JsonInterface urlNode = node.getJson("urls", "{}").getJson(scope.toString(), null);
					if(urlNode != null) {
						UrlConfig urlToCopy = new UrlConfig(urlNode);
						// The TTL comes from the root node under the scope's own TTL key and may
						// be null when absent.
						Integer ttl = node.getInteger(scope.getTtlKey(), null);

						AssetConfig oldConfig = assetsConfig.getAssetConfig(scope.toString());
						if(oldConfig == null) {
							// The asset entry is created empty and then read back, so the updates
							// below act on the instance held by assetsConfig.
							assetsConfig.updateAsset(scope.toString(), new AssetConfig(null));
							oldConfig = assetsConfig.getAssetConfig(scope.toString());
						}

						oldConfig.updateUrl(urlToCopy);
						oldConfig.setTtlSecs(ttl);
					}
				}
				// Offers api is special case
				JsonInterface offersApiUrlNode = node.getJson("urls", "{}").getJson("offers_api", null);
				JsonInterface offersApiNode = node.getJson("offers_api", null);
				// Both the url and the "offers_api" block must be present. If either is missing,
				// no offers_api asset is generated.
				if(offersApiUrlNode != null && offersApiNode != null) {
					UrlConfig urlToCopy = new UrlConfig(offersApiUrlNode);
					// Unlike the scoped assets, the offers_api TTL and downloader settings are
					// read from the "offers_api" block itself.
					Integer ttl = offersApiNode.getInteger("ttl", null);
					DownloaderConfig downloaderConfig = new DownloaderConfig(offersApiNode.getJson("download", "{}"));

					AssetConfig oldConfig = assetsConfig.getAssetConfig("offers_api");
					if(oldConfig == null) {
						assetsConfig.updateAsset("offers_api", new AssetConfig(null));
						oldConfig = assetsConfig.getAssetConfig("offers_api");
					}

					oldConfig.setTtlSecs(ttl);
					oldConfig.updateUrl(urlToCopy);
					oldConfig.updateDownloaderConfig(downloaderConfig);
				}
			}
		}
		return assetsConfig;
	}

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the root downloader config is affected by the change
	 */
	public boolean isRootDownloaderConfigAffected(JSONObject result, JSONObject files) {
		return result.has("download") || files.has("download");
	}

	/**
	 * Lazy loading getter for Root DownloaderConfig
	 * Creates copy of the DownloaderConfig if it not already loaded.
	 * 
	 * @return DownloaderConfig
	 * @see DownloaderConfig
	 */
	public DownloaderConfig getRootDownloaderConfig() {
		if(rootDownloaderConfig == null){
			// Only the top-level "download" subtree is used, defaulting to empty when absent.
			rootDownloaderConfig = new DownloaderConfig(node.getJson("download", "{}"));
		}
		return rootDownloaderConfig;
	}

	/**
	 * Getter for EventConfig of certain event
	 * @param fullName full name of the event you want to get
	 * @param factory reference to parent flow factory
	 * @return EventConfig
	 * @see EventConfig
	 */
	public EventConfig getEventConfig(String fullName, FlowFactory factory) {
		// Results are cached by full name for the life of this object, so the factory passed on
		// later calls for the same name is ignored.
		EventConfig ret = eventConfigs.get(fullName);
		if(ret == null) {
			// "rewards" gets the RewardEventConfig subtype. Every other name uses the plain
			// EventConfig.
			if(fullName.equals("rewards")) {
				// An unknown event name still yields a config built from an empty object, and that
				// config is cached.
				ret = new RewardEventConfig(node.getJson("events", "{}").getJson(fullName, "{}"), factory);
			} else {
				ret = new EventConfig(node.getJson("events", "{}").getJson(fullName, "{}"), factory);
			}
			eventConfigs.put(fullName, ret);
		}
		return ret;
	}

	/**
	 * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the events config is affected by the change
	 */
	public boolean isEventsConfigAffected(JSONObject result, JSONObject files) {
		return result.has("events") || files.has("events");
	}

	/**
	 * Check if the resulting combined json contains files (values) changed since last save of this event config
	 * @param result resulting combined json
	 * @param files files contribution
	 * @return boolean value if event config is affected by the change
	 */
	 public boolean isEventConfigAffected(JSONObject result, JSONObject files, String event) {
        boolean isEventAffected = false;
        if(result != null){
            try {
                // Only the merged result is checked. The files argument is never used, and a
                // result without an "events" object counts as not affected.
                isEventAffected = ((JSONObject)result.get("events")).has(event);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	   return isEventAffected;
	}

	/**
	 * Create hashmap of EventConfigs for each event
	 * @param factory reference to parent flow factory
	 * @return HashMap<String, EventConfig>
	 */
	public HashMap<String, EventConfig> getEventConfigs(FlowFactory factory) {
	    // The returned map is a new map on each call, but its values are the cached per-event
	    // configs.
	    Set<String> eventNames = getEventNames();
		HashMap<String, EventConfig> eventConfigs = new HashMap<String, EventConfig>();

		for(String name:eventNames) {
			eventConfigs.put(name, getEventConfig(name, factory));
		}
		return eventConfigs;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obrorio.android.configuration.ComponentConfig#getPaths()
	 */
	@Override
	public JSONObject getPaths() { return null; }

	/**
     * Explicity check if the resulting combined json or the app contribution, or sdk contribution contains files (values) changed since last save of this config
	 * @return boolean value if the video manager config is affected by the change
     */
    public boolean isVideoManagerConfigAffected(JSONObject result, JSONObject files) { return isEventsConfigAffected(result,files);}

    /**
     * @return set of event names as strings
     */
    public Set<String> getEventNames() {
        // An empty set is returned when there is no "events" key.
        return node.getJson("events", "{}").getKeys();
    }

    /**
     * Create set of OfferVideoDataConfigs for each subflow of each flow of each event
     * @param flowFactory reference to parent flow factory
     * @return Set<OfferVideoDataConfig> return set of OfferVideoDataConfigs
     */
    public Set<OfferVideoDataConfig> getVideoManagerConfig(FlowFactory flowFactory) {
        Set<OfferVideoDataConfig> ret = new HashSet<OfferVideoDataConfig>();
	    HashMap<String, EventConfig> eventConfigs = getEventConfigs(flowFactory);
        for (EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                for (String oid : flowConfig.getSubflowOids()) {
                    // Subflows without offer video data return null and are left out.
                    OfferVideoDataConfig meta = flowConfig.getSubflowOfferVideoDataConfig(oid);
                    if (meta != null) {
                        ret.add(meta);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * AdColony settings live inside event flow configs, so any change to events counts as
     * affecting them.
     */
    public boolean isAdColonyAffected(JSONObject result, JSONObject files) {
        return isEventsConfigAffected(result,files);
    }

    public boolean isHyprMXAffected(JSONObject result, JSONObject files) {
        return isEventsConfigAffected(result,files);
    }

    public Map<String, FlowThirdPartyAdColonyConfig> getAdColonyConfig(FlowFactory flowFactory) {
        Map<String, FlowThirdPartyAdColonyConfig> ret = new HashMap<String, FlowThirdPartyAdColonyConfig>();
        HashMap<String, EventConfig> eventConfigs = getEventConfigs(flowFactory);
        for (EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                FlowThirdPartyAdColonyConfig adColonyConfig = flowConfig.getAdColonyConfig();
                if (adColonyConfig != null) {
                    // The key is the flow's vic alone. Flows with the same vic in different events
                    // overwrite each other, and map iteration order decides which one is kept.
                    ret.put(flowConfig.getVic(), adColonyConfig);
                }
            }
        }
        return ret;
    }

    public Map<String, FlowThirdPartyHyprMXConfig> getHyprMXConfig(FlowFactory flowFactory) {
        Map<String, FlowThirdPartyHyprMXConfig> ret = new HashMap<String, FlowThirdPartyHyprMXConfig>();
        HashMap<String, EventConfig> eventConfigs = getEventConfigs(flowFactory);
        for (EventConfig eventConfig : eventConfigs.values()) {
            for (String flowName : eventConfig.getFlowNames()) {
                FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
                FlowThirdPartyHyprMXConfig config = flowConfig.getHyprMXConfig();
                if (config != null) {
                    // Keyed by vic only, so the same overwrite rule applies as for AdColony.
                    ret.put(flowConfig.getVic(), config);
                }
            }
        }
        return ret;
    }
}
