/*
 * Builds flow configs and flows from the container type in a flow's JSON node. createFlowConfig
 * reads the type through a throwaway FlowConfig and builds the matching class, or returns null for
 * a missing or unknown type. createFlow then casts that config to the class its type requires and
 * passes in the context, URL, video, AdColony or HyprMX manager. The AdColony and HyprMX managers
 * come only through setters, so they must be set before createFlow for those types to yield a
 * flow.
 */
package com.obrorio.android.flows;

import android.content.Context;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.events.Event;
import com.obrorio.android.hyprmx.HyprMXManager;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.video.VideoManager;

public class FlowFactory {
	private Context ctx;
	private UrlManager urlManager;
	private VideoManager videoManager;
    private AdColonyManager adColonyManager;
    private HyprMXManager hyprMXManager;

	public FlowFactory(Context ctx, UrlManager urlManager, VideoManager videoManager) {
		this.ctx = ctx;
		this.urlManager = urlManager;
		this.videoManager = videoManager;
	}

	public void setAdColonyManager(AdColonyManager adColonyManager) {
        this.adColonyManager = adColonyManager;
    }

    public void setHyprMXManager(HyprMXManager hyprMXManager) {
        this.hyprMXManager = hyprMXManager;
    }

    public Flow createFlow(FlowConfig config, FlowRunner flowRunner, Event event) {
		Flow flow = null;
		// Switching on a null container type throws NullPointerException, so config must carry a
		// recognized type; createFlowConfig returns null instead of a config for such types.
		switch (config.getContainerType()) {
			case FULLSCREEN:
				// The casts hold only for configs built by createFlowConfig, which gives
				// FULLSCREEN a WebFlowConfig, POPUP a WebFlowPopupConfig and VIDEO a
				// VideoFlowConfig; a plain FlowConfig here throws ClassCastException.
				flow = new WebFlow(this.ctx, (WebFlowConfig)config, this.urlManager, flowRunner, this, event);
				break;
			case POPUP:
				flow = new WebFlowPopup(this.ctx, (WebFlowPopupConfig)config, this.urlManager, flowRunner, this, event);
				break;
			case VIDEO:
				flow = new VideoFlow(this.videoManager, (VideoFlowConfig)config);
				break;
			case ADCOLONY:
                // With no manager set, this case returns null, and the HyprMX case below does the
                // same.
                if (adColonyManager != null) {
                    flow = new AdColonyFlow(config, adColonyManager);
                }
				break;
            case HYPRMX:
                if (hyprMXManager != null) {
                    flow = new HyprMXFlow(config, hyprMXManager);
                }
                break;
		}
		return flow;
	}

	public FlowConfig createFlowConfig(JsonInterface currentFlowConfig) {
		FlowConfig config = null;
		// Built only to read the container type; the config returned is a separate object over the
		// same node.
		FlowConfig tmpConfig = new FlowConfig(currentFlowConfig);

        if (tmpConfig.getContainerType() != null) {
			switch (tmpConfig.getContainerType()) {
				case FULLSCREEN:
					config = new WebFlowConfig(currentFlowConfig);
					break;
				case POPUP:
					config = new WebFlowPopupConfig(currentFlowConfig);
					break;
				case VIDEO:
					config = new VideoFlowConfig(currentFlowConfig);
					break;
                case ADCOLONY:
                    // AdColony and HyprMX read only base fields such as vic, so the base class
                    // serves.
                    config = new FlowConfig(currentFlowConfig);
                    break;
                case HYPRMX:
                    config = new FlowConfig(currentFlowConfig);
                    break;
			}
		}
		return config;
	}
}
