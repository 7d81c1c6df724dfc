/*
 * Gives typed access to the message bus's JSON config node. It holds the last delivered message id
 * at the top level, a beacons section with hosts and ping frequency, and a msgstores section with
 * hosts, per-signal delayed-download seconds and downloader settings. Section views are built on
 * first request and then reused. cloneConfig builds a new object from a filtered copy of the node,
 * so cached section views are not carried over and are rebuilt on demand.
 */
package com.obrorio.android.combus;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONObject;

public class ComBusConfig extends ComponentConfig {
	
	private static final String CONFIG_KEY_LAST_ID = "last_id";

	private static final String CONFIG_KEY_MSGSTORES = "msgstores";

	private static final String CONFIG_KEY_BEACONS = "beacons";

	private static final String CONFIG_KEY_HOSTS = "hosts";
	
	static class BeaconsConfig extends ComponentConfig {

		private static final String CONFIG_KEY_PING_FREQ_SECS = "ping_freq_secs";

		public BeaconsConfig(JsonInterface node) {
			super(node);
		}

		public int getBeaconPingFreqSecs() {
			// Defaults to 30 seconds. ComBus uses this value as the beacon reply timeout and retry
			// wait.
			return node.getInteger(CONFIG_KEY_PING_FREQ_SECS, 30);
		}
		
		public String[] getHosts() {
			// Defaults to an empty array, which ComBus.setConfig treats as unusable.
			return node.getArray(CONFIG_KEY_HOSTS, new String[]{}, String.class);
		}

		@Override
		public JSONObject getPaths() {
			return null;
		}

		public BeaconsConfig cloneConfig() {
			return new BeaconsConfig(node.cloneFiltered(getPaths()));
		}
		
	}
	
	static class MsgStoresConfig extends ComponentConfig {

		private static final String CONFIG_KEY_DELAYED_DOWNLOAD_SECS = "delayed_download_secs";
		private static final String CONFIG_KEY_DOWNLOAD = "download";
		
		private DownloaderConfig downloadConfig;

		public MsgStoresConfig(JsonInterface node) {
			super(node);
		}
		
		public String[] getHosts() {
			return node.getArray(CONFIG_KEY_HOSTS, new String[]{}, String.class);
		}
		
		/**
		 * Keyed by the beacon's s value. Returns null when there is no entry, which means no
		 * delay.
		 */
		public Integer getDelayedDownloadSecs(String key) {
			return node.getJson(CONFIG_KEY_DELAYED_DOWNLOAD_SECS, "{}").getInteger(key, null);
		}
		
		public DownloaderConfig getDownloadConfig() {
			if (downloadConfig == null) {
				// Created once from the download section and reused on later calls.
				downloadConfig = new DownloaderConfig(node.getJson(CONFIG_KEY_DOWNLOAD, "{}"));
			}
			return downloadConfig;
		}

		@Override
		public JSONObject getPaths() {
			return null;
		}

		public MsgStoresConfig cloneConfig() {
			return new MsgStoresConfig(node.cloneFiltered(getPaths()));
		}
		
	}

	
	private BeaconsConfig beaconsConfig;
	private MsgStoresConfig msgStoresConfig;

	public Long getCombusLastMsgId() {
		// Returns -1 when no id is stored, so any non-negative message id counts as new.
		return node.getLong(CONFIG_KEY_LAST_ID, -1L);
	}

	/**
	 * ComBus calls this with ids from beacon and store responses, so the next client resumes after
	 * them.
	 */
	public void setCombusLastMsgId(Long lastId) {
		node.setLong(CONFIG_KEY_LAST_ID, lastId);
	}
	
	public ComBusConfig(JsonInterface node) {
		super(node);
	}

	public BeaconsConfig getBeaconsConfig() {
		if (this.beaconsConfig == null) {
			this.beaconsConfig = new BeaconsConfig(node.getJson(CONFIG_KEY_BEACONS, "{}"));
		}
		return this.beaconsConfig;
	}

	public MsgStoresConfig getMsgStoresConfig() {
		if (this.msgStoresConfig == null) {
			this.msgStoresConfig = new MsgStoresConfig(node.getJson(CONFIG_KEY_MSGSTORES, "{}"));
		}
		return this.msgStoresConfig;
	}

	@Override
	public JSONObject getPaths() {
		return null;
	}

	public ComBusConfig cloneConfig() {
		return new ComBusConfig(node.cloneFiltered(getPaths()));
	}

}
