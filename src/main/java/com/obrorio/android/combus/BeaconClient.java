/*
 * Declares a beacon client that pings with the last downloaded message id and reports each
 * response to registered listeners.
 */
package com.obrorio.android.combus;

interface BeaconClient {

	void ping(final long lastDownloadedMessageId, final double timeoutSecs, final boolean skipFirstPing);
	
	void shutdown();
	
	BeaconClient addEventListener(EventListener eventListener);

	public interface EventListener {

		public void onBeaconResponse(Long lastId, Long messageId, String s);
		
	}

}
