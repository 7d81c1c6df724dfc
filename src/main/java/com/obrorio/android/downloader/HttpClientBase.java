/*
 * Runs one HTTP GET through Apache's DefaultHttpClient and returns the body as a stream whose
 * close also consumes what is left of the response entity. Callers set headers and the timeout
 * before get, and read the status code and response headers only after get succeeds. abort may
 * come from another thread: it sets a flag and aborts the live request, and get reports an
 * IOException caused by that as DownloadAbortedException.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Basic {@link HttpClient} implementation by using Apache HttpClient.
 * 
 */
public class HttpClientBase implements HttpClient {
    /**
     * Built inside get and read by abort, both under this object's lock, so abort either finds the
     * request to cancel or get finds the flag first.
     */
    private HttpGet request;
    private Map<String, String> headers = new HashMap<String, String>();
    private Header[] responseHeaders;
    /**
     * Stays null until get gets a response; getResponseCode and getResponseHeader test for null to
     * throw IllegalStateException.
     */
    private Integer responseCode;
    /**
     * Null or a value of zero or less leaves the client's default connection timeout; Downloader
     * passes -1000 when no timeout is configured.
     */
    private Long timeoutMsecs;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Never cleared, so after one abort every later get on this instance throws
     * DownloadAbortedException.
     */
    private AtomicBoolean isAborted = new AtomicBoolean(false);

    // region Implementation
    @Override
    public void addRequestHeader(String key, String value) {
        headers.put(key, value);
        logger.d("addRequestHeader");
        logger.v(key, value);
    }

    @Override
    public void removeRequestHeader(String key) {
        headers.remove(key);
        logger.v("delete header", key);
    }

    @Override
    public void setHttpTimeout(long timeoutMsecs) {
        this.timeoutMsecs = timeoutMsecs;
        logger.d("setHttpTimeout");
        logger.v("timeout", timeoutMsecs);
    }

    @Override
    public InputStream get(String url) throws DownloadAbortedException, IOException {
        logger.d("get");
        logger.v("url", url);
        // The flag check and the request setup share one lock with abort, so an abort cannot fall
        // between the check and the request existing.
        synchronized (this) { // Critical lock - prevent from abort (setup)
            if (isAborted.get())
                throw new DownloadAbortedException("aborted");

            request = new HttpGet(url);
            for (Map.Entry<String, String> e : headers.entrySet())
                request.addHeader(e.getKey(), e.getValue());
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (timeoutMsecs != null && timeoutMsecs > 0) {
            HttpParams params = httpClient.getParams();
            // Only the connection timeout is applied; reading the body has no timeout here.
            HttpConnectionParams.setConnectionTimeout(params, timeoutMsecs.intValue());
            // TODO Set more timeouts
        }

        InputStream inputStream = null;
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // The wrapper keeps the response so that close can drain the entity; headers and code
            // are stored only after wrapping succeeds.
            inputStream = new ShutdownOnCloseStream(entity.getContent(), response);
            responseHeaders = response.getAllHeaders();
            responseCode = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            // Non-null only if the failure came after the stream was wrapped; it is closed here so
            // the caller never receives it.
            if (inputStream != null)
                Utils.safeClose(inputStream);
            // An abort makes execute throw an IOException; the flag separates that from a real
            // network failure.
            if (isAborted.get()) {
                logger.d("aborted, close the stream");
                throw new DownloadAbortedException(e);
            }
            throw e;
        }
        return inputStream;
    }

    @Override
    public synchronized void abort() {
        logger.d("abort");
        isAborted.set(true);

        if (request != null) {
            logger.d("abort the request");
            request.abort();
        }
    }

    @Override
    public int getResponseCode() {
        if (responseCode == null)
            throw new IllegalStateException("must be called after get");
        return responseCode;
    }

    @Override
    public String getResponseHeader(String key) {
        if (responseHeaders == null)
            throw new IllegalStateException("must be called after get");
        // Names are compared with case-sensitive equals; the first match wins, and null means no
        // such header.
        for (Header h : responseHeaders) {
            if (h.getName().equals(key))
                return h.getValue();
        }
        return null;
    }

    // endregion Implementation

    private static class ShutdownOnCloseStream extends InputStream {

        private final InputStream stream;
        private final HttpResponse response;

        public ShutdownOnCloseStream(InputStream stream, HttpResponse response) {
            this.stream = stream;
            this.response = response;
        }

        @Override
        public int available() throws IOException {
            return stream.available();
        }

        @Override
        public void mark(int readlimit) {
            stream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return stream.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return stream.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }

        @Override
        public synchronized void reset() throws IOException {
            stream.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return stream.skip(n);
        }

        @Override
        public void close() throws IOException {
            // Consume all remaining data of the response entity after closing the stream
            try {
                // The wrapped stream is closed first; consuming the entity runs in finally, so it
                // happens even if that close throws.
                stream.close();
            } finally {
                try {
                    // An IOException from draining is swallowed, so close reports only the
                    // stream's own error.
                    if (response.getEntity() != null)
                        response.getEntity().consumeContent();
                } catch (IOException e) {
                    // Forget about it
                }
            }
        }

    }

}
