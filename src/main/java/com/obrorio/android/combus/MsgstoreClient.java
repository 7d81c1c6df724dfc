/*
 * Declares a message-store client that downloads messages after a last id, given ids to
 * acknowledge and a signal id, and reports results or failure to listeners.
 */
package com.obrorio.android.combus;

import java.util.ArrayList;

import org.json.JSONObject;

interface MsgstoreClient {

	public interface EventListener {
		public void onMsgstoreResponse(final JSONObject[] msgs, final long lastId);
		public void onMsgstoreError();
	}

	public void downloadMsgs(final ArrayList<Long> ackIds, final double initialDelaySecs, final long lastId, final Long signalId);

	public void shutdown();

	public MsgstoreClient addEventListener(EventListener l);
	
}
