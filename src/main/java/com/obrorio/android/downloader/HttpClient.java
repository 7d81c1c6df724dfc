package com.obrorio.android.downloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for http client, this is a basic interface which supports request and retrieve stream.
 * 
 */
public interface HttpClient {
    /**
     * Exception which notify that the download process has been aborted by {@link #abort()},<br>
     * the exception contains the origin exception if any.
     */
    class DownloadAbortedException extends Exception {
        /**
         * Used when get() is called after abort(), before any request has been built.
         */
        public DownloadAbortedException(String message) {
            super(message);
        }

        /**
         * Wraps the IOException the aborted request raised, so its cause stays available.
         */
        DownloadAbortedException(IOException e) {
            super(e);
        }
    }

    /**
     * Abort the current download request.
     */
    public abstract void abort();

    /**
     * Set request header for the current request (if exists).
     * 
     * @param key The header key.
     * @param value The value of key.
     */
    public abstract void addRequestHeader(String key, String value);

    /**
     * Delete request header by key.
     * 
     * @param key The header key to delete.
     */
    public abstract void removeRequestHeader(String key);

    /**
     * Get the response code of a former request.
     * 
     * @return The response code.
     */
    public abstract int getResponseCode();

    /**
     * Get response header by key from previous response.
     * 
     * @param key The key to get.
     * @return The value corresponding to the key.
     */
    public abstract String getResponseHeader(String key);

    /**
     * Set timeout (in milli secs) for a request.
     * 
     * @param timeoutMsecs The timeout in milliseconds.
     */
    public abstract void setHttpTimeout(long timeoutMsecs);

    /**
     * Get a request stream. The user must close the stream once finished reading it.
     * 
     * @param url URL to get
     * @return Downloaded content
     * @throws DownloadAbortedException Connection was aborted by {@link #abort()}
     * @throws IOException Failure during http request.
     */
    public abstract InputStream get(String url) throws DownloadAbortedException, IOException;

}
