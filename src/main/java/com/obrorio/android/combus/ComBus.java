/*
 * Drives the polling cycle. setConfig starts a beacon ping; a beacon response either re-pings the
 * beacon or schedules a message-store download; a download response forwards each message's data
 * to MessageListeners and then either sends acknowledgements through another download or goes back
 * to the beacon. Every scheduling step first shuts down both current clients before creating a
 * fresh one, so stale clients stop reporting. The last received message id is kept in config and
 * is the resume point passed to both clients. Hosts are picked deterministically from the app key
 * and sid.
 */
package com.obrorio.android.combus;

import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alternates between a beacon that signals new messages and a message store that delivers them.
 * Fields are used on the ObrorioThread, and client callbacks are re-posted there.
 */
public class ComBus implements BeaconClient.EventListener, MsgstoreClient.EventListener {

	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	private StateBasicConfig userConfig;
	private ComBusConfig config;
	private DownloaderConfig alternativeDownloaderConfig;	
	
	private BeaconClient beaconClient;
	private MsgstoreClient msgstoreClient;

	private List<MessageListener> newMessageListeners = new ArrayList<MessageListener>();

	/**
	 * Message id from the most recent beacon signal. It is reused when acknowledgement downloads
	 * are scheduled later.
	 */
	private Long lastSignalMessageId;
	
	public ComBus() {
		getObrorioThread().check();
		logger.d("create");
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Calls shutdown, which runs the ObrorioThread check, here on the finalizer thread.
		shutdown();
		super.finalize();
	}

	private ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	/**
	 * Ignores a null config or an empty host list. Otherwise it stores copies of whichever of the
	 * three configs differ and, only if at least one changed, restarts from a fresh beacon ping.
	 * alternativeDownloaderConfig must be non-null, because its equals is called directly.
	 */
	public void setConfig(StateBasicConfig userBasicConfig, final ComBusConfig comBusConfig,  DownloaderConfig alternativeDownloaderConfig) {
		getObrorioThread().check();
		logger.v("initComBusConfig", comBusConfig == null ? null : comBusConfig.toJSONString());
		if (userBasicConfig == null || comBusConfig == null || comBusConfig.getBeaconsConfig().getHosts().length == 0 || comBusConfig.getMsgStoresConfig().getHosts().length == 0) {
			return;
		}
		
		boolean changed = false;
		if (!userBasicConfig.equals(userConfig)) {
			changed = true;
			userConfig = userBasicConfig.cloneConfig();
		}
		if (!comBusConfig.equals(config)) {
			changed = true;
			config = comBusConfig.cloneConfig();
		}
		if (!alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig)) {
			changed = true;
			this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();
		}
		if (!changed) {
			logger.d("nothing to do");
			return;
		}

		shutdown();
		schedulePingBeacon(false);
	}

	/**
	 * The posted task shuts down both old clients, which clears their listeners, before creating
	 * the new beacon client. The beacon ping frequency is passed as the client's reply timeout and
	 * wait period.
	 */
	private void schedulePingBeacon(final boolean skipFirstPing) {
		logger.d("schedule beacon");
		logger.v("skipFirstPing", skipFirstPing);
		getObrorioThread().post(new Runnable() {
			
			@Override
			public void run() {
				shutdown();
				beaconClient = createBeaconClient();
				beaconClient.addEventListener(ComBus.this);
				beaconClient.ping(config.getCombusLastMsgId(), config.getBeaconsConfig().getBeaconPingFreqSecs(), skipFirstPing);
			}
		});
	}
	
	/**
	 * The signal id is stored now, but the task reads the field only when it runs, so a later call
	 * made before it runs replaces it. ackIds is null when the call comes from a beacon signal.
	 */
	private void schedulePingMsgstore(final ArrayList<Long> ackIds, final double initialDelaySecs, final Long signalMessageId) {
		logger.d("schedule msgstore");
		logger.v("ackIds", ackIds);
		logger.v("initialDelaySecs", initialDelaySecs);
		logger.v("signalMessageId", signalMessageId);
		lastSignalMessageId = signalMessageId;
		getObrorioThread().post(new Runnable() {
			

			@Override
			public void run() {
				shutdown();
				msgstoreClient = createMsgstoreClient();
				msgstoreClient.addEventListener(ComBus.this);
				msgstoreClient.downloadMsgs(ackIds, initialDelaySecs, config.getCombusLastMsgId(), lastSignalMessageId);
			}
		});
	}
	

	@Override
	public void onMsgstoreResponse(final JSONObject[] msgs, final long lastId) {
		getObrorioThread().post(new Runnable() {
			
			@Override
			public void run() {
				logger.d("msgstore response");
				for (JSONObject msg: msgs) {
					logger.v("msg[]", msg);
				}
				logger.v("lastId", lastId);
				config.setCombusLastMsgId(lastId);
				
				// ack
				ArrayList<Long> ackIds = new ArrayList<Long>();
				for (JSONObject msg: msgs) {
					try {
						Long ackId = null;
						// A message is acknowledged only if should_ack is true and it has a data
						// object. A message without data throws, is logged and is neither
						// delivered nor acknowledged.
						if (msg.has("should_ack") && msg.getBoolean("should_ack")) {
							ackId = msg.getLong("id");
						}
						JSONObject data = msg.getJSONObject("data");
						if (data != null) {
							if (ackId != null) {
								ackIds.add(ackId);
								logger.v("to ack: " + ackId);
							}
							onMessage(data);
						}
					} catch (JSONException e) {
						logger.e("unable to parse message");
						logger.e(e);
					}
				}
				
				// For example, 3 messages with one acknowledgeable id lead to another download
				// with delay 0 and the same signal id; with no ids to acknowledge, polling returns
				// to the beacon.
				if (ackIds.size() == 0) {
					schedulePingBeacon(false);
				} else {
					schedulePingMsgstore(ackIds, 0, lastSignalMessageId);
				}
			}
		});
	}

	@Override
	public void onMsgstoreError() {
		schedulePingBeacon(false);
	}

	@Override
	public void onBeaconResponse(final Long lastId, final Long messageId, final String s) {
		getObrorioThread().post(new Runnable() {
			
			@Override
			public void run() {
				logger.v("beacon response lastId", lastId);
				logger.v("messageId", messageId);
				logger.v("s", s);
				if (lastId != null) {
					config.setCombusLastMsgId(lastId);
					schedulePingBeacon(true);
				} else if (s != null) {
					if (messageId != null && messageId <= config.getCombusLastMsgId()) {
						schedulePingBeacon(true);
					} else {
						Integer delayedDownloadSecs = config.getMsgStoresConfig().getDelayedDownloadSecs(s);
						Double delayedDownloadMaxSecs = delayedDownloadSecs != null ? delayedDownloadSecs.doubleValue() : null;
						double delaySecs = 0;
						if (delayedDownloadMaxSecs != null && delayedDownloadMaxSecs > 0) {
							delaySecs = Math.random() * delayedDownloadMaxSecs;
							logger.d("delayed download schedule");
							logger.v("delaySecs=" + delaySecs);
						}
						schedulePingMsgstore(null, delaySecs, messageId);
					}
				} else {
					logger.w("unexpected result is received from beacon, reschedule");
					schedulePingBeacon(true);
				}
			}
		});
	}

	/**
	 * Stops the current clients but keeps the references. A stopped beacon client throws if pinged
	 * again, which is why each schedule step creates a new client.
	 */
	public void shutdown() {
		getObrorioThread().check();
		if (beaconClient != null) {
			beaconClient.shutdown();
		}
		if (msgstoreClient != null) {
			msgstoreClient.shutdown();
		}
	}

	protected BeaconClient createBeaconClient() {
		// Host entries are "host:port" strings. The app key and sid choose one, so the same user
		// always reaches the same beacon.
		ConnectionStringParser parse = new ConnectionStringParser(roundRobin(userConfig.getAppKey() + ":" + userConfig.getSid(), config.getBeaconsConfig().getHosts()));
		return new BeaconUdpClient(userConfig, parse.getHost(), parse.getPort());
	}

	protected MsgstoreClient createMsgstoreClient() {
		ConnectionStringParser parse = new ConnectionStringParser(roundRobin(userConfig.getAppKey() + ":" + userConfig.getSid(), config.getMsgStoresConfig().getHosts()));
		DownloaderConfig downloaderConfig = config.getMsgStoresConfig().getDownloadConfig();
		// A message-store section without its own download settings falls back to the alternative
		// config.
		if (downloaderConfig.isDefault()) {
			downloaderConfig = alternativeDownloaderConfig;
			logger.d("use alternative downloader config");
		}
		return new MsgstoreHttpClient(parse.getHost(), parse.getPort(), userConfig, downloaderConfig);
	}

	/**
	 * Splits at the first colon: "h:8080" gives host "h" and port 8080. A string without a colon
	 * throws.
	 */
	protected static class ConnectionStringParser {

		private String host;
		private int port;
		
		ConnectionStringParser(String connectionString) {
			int idx = connectionString.indexOf(':');
			host = connectionString.substring(0, idx);
			port = Integer.parseInt(connectionString.substring(idx + 1));
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}
		
		
	}
	
	/**
	 * Adler32 returns an unsigned 32-bit value, so the index is never negative; for example, a
	 * checksum of 7 with 3 hosts picks index 1. An empty array would divide by zero, which
	 * setConfig's host checks prevent.
	 */
	protected static <T> T roundRobin(String key, T[] array) {
		Adler32 adl = new Adler32();
		adl.update(key.getBytes());
		int idx = (int) (adl.getValue() % array.length);
		return array[idx];
	}

	public void addMessageListener(MessageListener l) {
		getObrorioThread().check();
		newMessageListeners.add(l);
	}
	
	/**
	 * Each message is delivered in its own later ObrorioThread task, after the caller has already
	 * scheduled the next step.
	 */
	private void onMessage(final JSONObject data) {
		getObrorioThread().post(new Runnable() {
			
			@Override
			public void run() {
				logger.d("new message");
				logger.v("data", data);
				synchronized (ComBus.this) {
					for (MessageListener l : newMessageListeners) {
						l.onMessage(data);
					}
				}
			}
		});
	}
	
	/**
	 * Receives only the message's data object, not the surrounding envelope.
	 */
	public interface MessageListener {
		public void onMessage(JSONObject msg);
	}
	
	
}
