/*
 * Flow config for video containers that, at construction, builds the offer video data from
 * offer_rotation/video_trailer_data in its own node.
 */
package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.video.OfferVideoDataConfig;

public class VideoFlowConfig extends FlowConfig {
	private static final String CONFIG_KEY_OFFER_ROTATION = "offer_rotation";
    private static final String CONFIG_KEY_VIDEO_TRAILER_DATA = "video_trailer_data";

    private OfferVideoDataConfig videoDataConfig;

	public VideoFlowConfig(JsonInterface node) {
		super(node);
        // Both levels use the "{}" default, so videoDataConfig is created whether or not the keys
        // exist, unlike the lookup in getSubflowOfferVideoDataConfig, which stops at null.
        this.videoDataConfig = new OfferVideoDataConfig(this.node
                .getJson(CONFIG_KEY_OFFER_ROTATION, "{}")
                .getJson(CONFIG_KEY_VIDEO_TRAILER_DATA, "{}"));
	}

    public String getVideoDownloadUrl() {
        return this.videoDataConfig.getVideoUrl();
	}
}
