package com.obrorio.android.downloader;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * This implementation is using com.obrorio.android.downloader.HttpClient in order to download urls. </br>
 * 
 * <ul>
 * <li>The download process is delayed for requested amount of time.</li>
 * <li>The request is executed on a new thread in order to free the caller immediate subscription
 * thread.</li>
 * <li>Uses retry policy in case of failure.</li>
 * <li>On success invoke the given callback.</li>
 * </ul>
 * 
 */
public class Downloader {
    // region Interfaces

    /**
     * Invoked when the downloading process is finished.
     */
    public interface OnDownloaderResult {
        /**
         * Invoked when the downloading process is finished, or with a null stream once all retries
         * have failed.
         * 
         * @param downloadId The id of the downloaded url.
         * @param inputStream The downloaded stream, or null if the download failed.
         * @return If true than this listener takes responsibility to close the stream, otherwise
         *         the caller will close the stream and retry the download.
         */
        public boolean onDownloaderResult(String downloadId, InputStream inputStream);
    }

    // endregion Interfaces

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    private DownloaderConfig config;
    private File tmpdir;

    // Protected by synchronized !!!
    private final Set<HttpClient> clis = new HashSet<HttpClient>();
    private OnDownloaderResult listener;
    private boolean shutdownFlag;

    // region Public functions

    /**
     * Create new downloader instance, note that the call to the downloader will be taken according
     * to the downloader configuration.
     * 
     * @param config The configuration.
     */
    public Downloader(DownloaderConfig config) {
        // A null config becomes an empty default; a given config is copied, so later changes by
        // the caller do not reach this downloader.
        logger.d("init");
        // Must set non null configuration !!!
        this.config = (config == null ? new DownloaderConfig(null) : config.cloneConfig());
    }

    /**
     * Set a temporary folder used for partial downloads. When it is not set, downloads are done
     * without partials support.
     * 
     * @param partialsStoragePath The path of a temporary folder.
     */
    public void setPartialsTmpDir(File partialsStoragePath) {
        tmpdir = partialsStoragePath;
    }

    /**
     * Download the url on another thread which free the caller.</br>
     * This function returns immediately, once a result is ready it will be available using
     * subscribeOnResultListener.
     * 
     * @param downloadId The identifier of the url.
     * @param url The url to download.
     * @param initialDelaySecs The amount of time to wait (delay).
     * 
     * @see #subscribeOnResultListener(OnDownloaderResult)
     */
    public void download(final String downloadId, final String url, final double initialDelaySecs) {
        config.logDebug(logger);
        doDownloadInNewThread(downloadId, url, initialDelaySecs, 0);
    }

    /**
     * Set the object that will be invoked on downloading result.
     * 
     * @param listener The listener to connect to the downloader, after subscription the listener
     *            can become invoked.
     */
    public synchronized void subscribeOnResultListener(OnDownloaderResult listener) {
        this.listener = listener;
    }

    /**
     * Unsubscribe the current listener, by this function the caller made sure that the listener
     * won't get any result after this function is returned.
     * 
     * @param listener The listener to pull.
     */
    public synchronized void unsubscribeOnResultListener(OnDownloaderResult listener) {
        this.listener = null;
    }

    /**
     * The function shutdowns the downloader, after the call to this function the listener won't get
     * any result.
     */
    public synchronized void shutdown() {
        logger.d("shutdown");
        for (HttpClient cli : clis)
            cli.abort();
        shutdownFlag = true;
        notify();
    }

    // endregion Public function

    // region Protected API and Functions.

    /**
     * Create the client used to download the url.</br> The default http client uses
     * {@link HttpClientBase} as base and supports partial download when a partials folder is set.
     * 
     * @return Return client which makes the http download.
     */
    protected HttpClient getHttpClient() {
        HttpClient client;
        if (tmpdir == null) {
            logger.d("no partials for http transport");
            client = new HttpClientBase();
        } else
            client = new HttpClientPartialSupported(new HttpClientBase(), tmpdir);
        return client;
    }

    // endregion Protected API and Functions.

    // region Private Functions

    private void doDownloadInNewThread(final String downloadId, final String url, final double initialDelaySecs,
            final int retryNo) {
        new SafeThread(new Runnable() {
            @Override
            public void run() {
                logger.d("thread started");
                doDownload(downloadId, url, initialDelaySecs, retryNo);
            }
        }).start();
    }

    @SuppressWarnings("deprecation")
    private void doDownload(String downloadId, String url, double initialDelaySecs, int retryNo) {
        logger.d("doDownload");
        logger.v("downloadId", downloadId);
        logger.v("url", url);
        logger.v("initialDelaySecs", initialDelaySecs);
        logger.v("retryNo", retryNo);
        if (retryNo == 0) {
            logger.v("config", config);
            logger.v("url", url);
        }

        synchronized (this) {
            if (initialDelaySecs > 0) {
                try {
                    logger.d("sleep");
                    // wait() rather than sleep() so shutdown() can cut the delay short through
                    // notify(); the monitor is released while waiting, so listener and shutdown
                    // calls are not blocked during the delay.
                    wait((long) (initialDelaySecs * 1000));
                    logger.d("wakeup");
                } catch (InterruptedException e) {
                    logger.e(e);
                    return;
                }
            }
            // Checked after the wait under the same lock, so a shutdown during the delay stops the
            // attempt before any client is created.
            if (shutdownFlag)
                return;
        }

        logger.d("fire");
        boolean ok = false;
        boolean finally_closeInputStream = true;
        InputStream inputStream = null;
        HttpClient cli = null;
        try {

            // The client is published under the lock so shutdown() sees it and can abort a request
            // in progress; a shutdown that lands before this point is caught only by the flag
            // check further down.
            synchronized (this) {
                cli = getHttpClient();
                clis.add(cli);
                // The config timeout is in seconds; the default of -1 becomes -1000 ms, which
                // HttpClientBase ignores because it only applies positive values.
                cli.setHttpTimeout(config.getTimeout() * 1000);
            }
            inputStream = cli.get(url);
            logger.d("success");
            ok = true;
            synchronized (this) {
                // The stream is closed here on purpose; finally_closeInputStream is still true, so
                // the finally block closes it again and the listener is not called.
                if (listener == null || shutdownFlag) { // Is used by the finally
                    inputStream.close();
                    return;
                }
                // The listener runs while holding the downloader lock, so it cannot race with
                // unsubscribe or shutdown. If it returns false, the stream is closed in finally
                // and ok turns false again, which triggers a retry.
                finally_closeInputStream = !(ok = listener.onDownloaderResult(downloadId, inputStream));
            }
        } catch (ClientProtocolException e) {
            logger.e(e);
        } catch (ConnectTimeoutException e) {
            logger.e(e);
        } catch (IOException e) {
            logger.e(e);
        } catch (HttpClient.DownloadAbortedException e) {
            logger.d("aborted!");
            // nothing to do, simply cleanup
        } finally {
            // Skipped only when the listener accepted the stream and so owns closing it.
            if (finally_closeInputStream)
                Utils.safeClose(inputStream);
            synchronized (this) {
                // Removed so a later shutdown() does not abort a client that has already finished.
                clis.remove(cli);
            }

            // Check if one of the delivery methods succeeded, if not retry.
            if (!ok) {
                int retryMaxCount = config.getRetryMaxCount();
                if (retryNo < retryMaxCount) {
                    // Backoff grows as initial * coef^retryNo, capped at the max delay. For
                    // example, initial 1 s and coef 2 give 1, 2, 4, 8 s; with a max of 5 the
                    // fourth wait becomes 5.
                    double delay = config.getRetryInitialDelaySecs() * Math.pow(config.getRetryCoef(), retryNo);
                    if (delay >= config.getRetryMaxDelaySecs())
                        delay = config.getRetryMaxDelaySecs();
                    // Each retry runs on a fresh thread, so the current thread ends instead of
                    // nesting calls.
                    doDownloadInNewThread(downloadId, url, delay, retryNo + 1);
                } else {
                    // Read under the lock, so a shutdown or unsubscribe that came first is seen.
                    OnDownloaderResult giveUpListener;
                    synchronized (this) {
                        giveUpListener = shutdownFlag ? null : listener;
                    }
                    if (giveUpListener != null)
                        giveUpListener.onDownloaderResult(downloadId, null); // Give up
                }
            }
        }
    }

    // endregion Private Functions
}
