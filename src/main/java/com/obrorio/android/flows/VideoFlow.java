package com.obrorio.android.flows;

import com.obrorio.android.video.VideoManager;

public class VideoFlow extends Flow {
	private final VideoManager videoManager;
	private final VideoFlowConfig config;

	public VideoFlow(VideoManager videoManager, VideoFlowConfig config) {
		this.videoManager = videoManager;
		this.config = config;
	}

	/**
	 * Must run on the Obrorio thread. Opens the configured video URL with this flow's vic.
	 */
	@Override
	protected void doTrigger() {
		getObrorioThread().check();

        videoManager.open(config.getVideoDownloadUrl(), config.getVic(), true);
	}
}
