/*
 * Polls a beacon server over UDP on a background thread until one usable reply arrives, hands it
 * to the listeners and lets the thread end. Each round sends a JSON request carrying the app key,
 * sid and last id, then waits for a reply in one-second slices so that shutdown can break the
 * wait. The object's monitor guards shutdownFlag and the listener list, and doWait sleeps on that
 * monitor so shutdown's notify can wake the loop early. Once shut down, ping throws, so restarting
 * needs a new instance.
 */
package com.obrorio.android.combus;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class BeaconUdpClient implements BeaconClient {
	
	private Logger logger = Logger.getRootLogger().createChildLogger("ComBus" + getClass().getSimpleName());	
	
	private ArrayList<EventListener> listeners = new ArrayList<EventListener>();

	private StateBasicConfig userConfig; 

	protected boolean shutdownFlag;

	private String host;

	private int port;

	public BeaconUdpClient(StateBasicConfig userConfig, String host, int port) {
		this.userConfig = userConfig.cloneConfig();
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Sends one request and blocks until a reply arrives, the timeout passes or shutdown is seen.
	 * It returns the parsed reply, an empty JSONObject if JSON handling fails, or null on timeout,
	 * shutdown or socket error.
	 */
	protected JSONObject doPingAndWaitForReply(final long lastDownloadedMessageId, final double replyTimeoutSecs) {
		DatagramSocket clientSocket = null; 
		try { 
			clientSocket = new DatagramSocket(); 
			clientSocket.setReceiveBufferSize(256);
			clientSocket.setSendBufferSize(1024);
			
			InetAddress IPAddress = InetAddress.getByName(host); 
			JSONObject reqJson = new JSONObject();
			reqJson.put("app_id", userConfig.getAppKey());
			reqJson.put("sid", userConfig.getSid());
			reqJson.put("last_id", lastDownloadedMessageId);
			String req = reqJson.toString();
			DatagramPacket sendPacket = new DatagramPacket(req.getBytes(), req.getBytes().length, IPAddress, port); 
			clientSocket.send(sendPacket);
			logger.d("do ping");
			logger.v("sendPacket", req + " (" + host + ":" + port + ")");
			// prepare rx structures
			byte[] receiveData = new byte[1024];
			// A datagram longer than 1024 bytes is truncated to fit this buffer, so its text will
			// usually fail to parse as JSON.
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length); 	

			// wait for rx
			clientSocket.setSoTimeout(1000);
			String s = null;
			long started = new Date().getTime();
			logger.d("wait");
			logger.v("replyTimeoutSecs", replyTimeoutSecs);
			// Each receive blocks for at most one second because of the socket timeout set above.
			// After each timeout the loop checks the overall deadline and then shutdownFlag, so
			// shutdown is noticed within about a second; for example, replyTimeoutSecs 30 allows
			// about 30 slices.
			while(true) {
				try {
					clientSocket.receive(receivePacket);
					logger.d("data received");
					// Decodes only the bytes actually received, not the whole buffer.
					s = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");
					logger.v("data", s);
					break;
				} catch (SocketTimeoutException e) {
					if (new Date().getTime() - started >= 1000 * replyTimeoutSecs) {
						logger.d("timeout " + e);
						break;
					}
					synchronized (this) {
						if (shutdownFlag) {
							break;
						}
					}
				}
			} 
			// parse result
			if (s != null) {
				// A reply that is not valid JSON throws here and comes back as an empty object,
				// which ping treats as an unknown response.
				return new JSONObject(s); 
			}
		} catch (UnknownHostException e) { 
			 logger.e(e); 
		} catch (SocketException e) { 
			 logger.e(e); 
		} catch (JSONException e) { 
			JSONObject result = new JSONObject();
			logger.e(e); 
			return result;
		} catch (IOException e) { 
			logger.e(e); 
		} finally { 
			// Runs on every exit path, including the returns inside the try, so the socket is
			// never left open.
			if (clientSocket != null) {
				clientSocket.close(); 
			}
		} 
		return null;
	}

	@Override
	synchronized public void ping(final long lastDownloadedMessageId, final double timeoutSecs, final boolean skipFirstPing) {
		if (shutdownFlag) {
			throw new RuntimeException("unable to start, was shutted down, use a new object");
		}
		logger.v("ping lastDownloadedMessageId", lastDownloadedMessageId);
		logger.v("timeoutSecs", timeoutSecs);
		new SafeThread(new Runnable() {
			
			@Override
			public void run() {
				// Waits one full period before the first request; shutdown's notify can cut this
				// wait short.
				if (skipFirstPing) {
					doWait(timeoutSecs);
				}
				while (true) {
					synchronized (BeaconUdpClient.this) {
						if (shutdownFlag) {
							break;
						}
					}
					long started = Utils.getUnixTimestampSecs();
					JSONObject obj = doPingAndWaitForReply(lastDownloadedMessageId, timeoutSecs);
					long finished = Utils.getUnixTimestampSecs();
					if (obj == null) {
						// Time is measured in whole seconds. A round that failed quickly backs off
						// for the rest of the period: with timeoutSecs 30 and a failure after 2s,
						// 2 < 15, so it waits (long)(30-2) = 28s. A round that used up the full
						// timeout retries at once.
						if (finished - started < timeoutSecs / 2) {
							long delta = (long) (timeoutSecs - (finished - started));
							logger.d("error, wait");
							logger.v("delta", delta);
							doWait(delta);
						}
						continue;
					}
					Long lastMessageId = null;
					Long messageId = null;
					String s = null;
					try {
						// A reply with s other than "n" must also carry message_id, and a missing
						// one throws and leads to a wait and a retry. A reply with s equal to "n"
						// leaves messageId null. Without s, last_id is used, and a reply with
						// neither key is retried after a wait.
						if (obj.has("s")) {
							s = obj.getString("s");
							if (!s.equals("n")) {
								messageId = obj.getLong("message_id");
							}
						} else if (obj.has("last_id")) {
							lastMessageId = obj.getLong("last_id");
						} else {
							logger.e("unknown response from server is received");
							doWait(timeoutSecs);
							continue;
						}
						// Checking the flag and delivering under the lock means a concurrent
						// shutdown can never be followed by a delivery. Either way the thread ends
						// after its first recognised response.
						synchronized (BeaconUdpClient.this) {
							if (!shutdownFlag) {
								onResponse(lastMessageId, messageId, s);
							}
							return;
						}
					} catch (JSONException e) {
						logger.e(e);
					}
					doWait(timeoutSecs);
				}
			}
		}).start();
	}

	/**
	 * wait requires holding the monitor and releases it while sleeping, so shutdown can take the
	 * lock and notify. For example, a delta of 28 becomes 28000 ms.
	 */
	synchronized private void doWait(final double timeoutSecs) {
		long waitMsecs = Math.max(0, (long) (1000 * timeoutSecs));
		logger.d("doWait");
		logger.v("waitMsecs", waitMsecs);
		try {
			wait(waitMsecs);
		} catch (InterruptedException e) {
			logger.e(e);
		}
	}

	/**
	 * Runs on the beacon thread with this object's lock held, so listeners must not block for
	 * long.
	 */
	synchronized private void onResponse(Long lastMessageId, Long messageId, String s) {
		for (EventListener l : listeners) {
			l.onBeaconResponse(lastMessageId, messageId, s);
		}
	}

	@Override
	synchronized public BeaconClient addEventListener(EventListener eventListener) {
		listeners.add(eventListener);
		return this;
	}

	@Override
	synchronized public void shutdown() {
		shutdownFlag = true;
		listeners.clear();
		this.notify();
	}

}
