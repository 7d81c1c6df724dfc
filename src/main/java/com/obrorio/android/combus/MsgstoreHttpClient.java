/*
 * Builds a single msgstore poll request and hands it to a Downloader. The JSON array that comes
 * back is split into messages and a last_id marker, and the result is passed to the registered
 * listeners. A client can download only once, because a second downloadMsgs call throws.
 * Registration, dispatch and shutdown all lock the client instance, and so does the result
 * callback while it parses and dispatches. This means shutdown cannot clear the listeners halfway
 * through a dispatch.
 */
package com.obrorio.android.combus;

import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MsgstoreHttpClient implements MsgstoreClient {
    private Logger logger = Logger.getRootLogger().createChildLogger("ComBus" + this.getClass().getSimpleName());
    private ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    private String host;
    private int port;
    private StateBasicConfig basicConfig;
    private DownloaderConfig downloaderConfig;
    private Downloader downloader;

    /**
     * @param host - msgstore API host
     * @param port - msgstore API port
     * @param basicConfig - basic configuration for sign
     * @param downloaderConfig - downloader configuration
     */
    public MsgstoreHttpClient(String host, int port, StateBasicConfig basicConfig, DownloaderConfig downloaderConfig) {
        this.host = host;
        this.port = port;
        this.basicConfig = basicConfig.cloneConfig();
        this.downloaderConfig = downloaderConfig.cloneConfig();
    }

    public synchronized void downloadMsgs(ArrayList<Long> ackIds, double delaySec, long lastMessageId, Long signalMessageId) {
        // A non-null downloader marks this client as used, and shutdown never resets it to null,
        // so each instance serves exactly one request.
        if (downloader != null) {
            throw new RuntimeException("already downloading, please use a new client");
        }
        logger.d("downloadMsgs");
        String ack = "";
        // Ack ids are joined with dashes, so [3, 7, 9] becomes "&ack=3-7-9". A null or empty list
        // leaves the parameter out.
        if (ackIds != null && ackIds.size() > 0) {
            ack = "&ack=";
            boolean first = true;
            for (Long id : ackIds) {
                if (!first) ack += "-";
                ack += id;
                first = false;
            }
        }
        String s = signalMessageId == null ? "" : "&signal_message_id=" + signalMessageId;

        // ts is the current time in epoch milliseconds, so two requests with the same ids made at
        // different moments get different URLs.
        String url = String.format("http://%s:%d/?app_id=%s&sid=%s&last_id=%d&ts=%d%s%s",
                host,
                port,
                basicConfig.getAppKey(),
                basicConfig.getSid(),
                lastMessageId,
                new Date().getTime(),
                s,
                ack);
        logger.v("url", url);
        downloader = createDownloader(downloaderConfig);
        downloader.subscribeOnResultListener(new Downloader.OnDownloaderResult() {
            @Override
            public boolean onDownloaderResult(String downloadId, InputStream inputStream) {
                // A null stream counts as a failed download. Listeners get onMsgstoreError, and
                // the callback still returns true.
                if (inputStream == null) {
                    onError();
                    return true;
                }
                try {
                    // The lock is held for reading, parsing and dispatch, so listeners added or
                    // cleared meanwhile wait until dispatch ends.
                    synchronized (MsgstoreHttpClient.this) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(inputStream));
                        StringBuffer respbuf = new StringBuffer();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null)
                            respbuf.append(inputLine);
                        in.close();
                        String response = respbuf.toString();
                        JSONArray array = new JSONArray(response);
                        ArrayList<JSONObject> msgList = new ArrayList<JSONObject>();
                        Long lastMessageId = null;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // An element that carries last_id is the marker, not a message. If
                            // several elements carry it, the last one read wins.
                            if (obj.has("last_id")) {
                                lastMessageId = obj.getLong("last_id");
                            } else {
                                msgList.add(obj);
                            }
                        }
                        // When the marker is missing, the method returns false and calls no
                        // listener, neither onResult nor onError.
                        if (lastMessageId  == null) {
                            logger.e("last message id is not specified");
                            return false;
                        }
                        JSONObject[] msgs = new JSONObject[msgList.size()];
                        msgList.toArray(msgs);
                        onResult(msgs, lastMessageId);
                        return true;
                    }
                } catch (IOException e) {
                    logger.e(e);
                } catch (JSONException e) {
                    logger.e(e);
                } finally {
                    // This closes the stream even when reading or parsing throws. On success the
                    // reader has already closed it once.
                    Utils.safeClose(inputStream);
                }

                // An IO or JSON failure is only logged. Listeners hear nothing and the callback
                // returns false.
                return false;
            }
        });

        downloader.download("combus", url, delaySec);
    }

    /**
     * A subclass can override this to supply a different Downloader built from the cloned config.
     */
    protected Downloader createDownloader(DownloaderConfig config) {
        return new Downloader(config);
    }

    private synchronized void onResult(JSONObject[] msgs, long lastMessageId) {
        for (EventListener l : listeners) {
            l.onMsgstoreResponse(msgs, lastMessageId);
        }

    }

    private synchronized void onError() {
        for (EventListener l : listeners) {
            l.onMsgstoreError();
        }
    }

    public synchronized MsgstoreHttpClient addEventListener(EventListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Before downloadMsgs is called, shutdown does nothing at all, and registered listeners stay
     * in place.
     */
    public synchronized void shutdown() {
        if (downloader != null) {
            listeners.clear();
            downloader.shutdown();
        }
    }
}
