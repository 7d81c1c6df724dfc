/*
 * Wraps another HttpClient so a download is written to a temporary directory and can be resumed
 * after an interruption. get() first purges stale files, then either starts a fresh ".partial"
 * file or, if one exists for the URL, requests a Range starting 100 bytes before its end and
 * checks the returned bytes against the stored tail before appending the rest. When the stream
 * ends, the partial is renamed to a ".completed" file and returned as a stream that deletes that
 * file on close. Header, timeout, abort and response-code calls pass straight through to the one
 * wrapped client that both paths share.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Implements resumable writes to file storage
 * Partial files are named as escaped urls with the '.partial' suffix, and
 * completed ones with the '.completed' suffix.
 * Stale partial and completed files are removed on each request.
 * <p>
 * For each partial file we download 100bytes tail of the stream and compare
 * it with stored one. If they are equal, then we can continue with the file.
 * If not, we remove the partial file and begin with the beginning.
 * This helps if the stream is variant between the downloads for some reason.
 */
public class HttpClientPartialSupported implements HttpClient {
    /**
     * Hands the finished download to the caller and removes the file once the caller closes the
     * stream.
     */
    public static class FileInputStreamDeleteOnClose extends FileInputStream {
        private File f;
        Logger logger;

        public FileInputStreamDeleteOnClose(File file, Logger logger)
                throws FileNotFoundException {
            super(file);
            f = file;
            this.logger = logger;
        }

        @Override
        public void close() throws IOException {
            // The file is deleted even if closing the underlying stream throws; clearing f makes a
            // second close() skip both the log and the delete.
            try {
                super.close();
            } finally {
                if (f != null) {
                    logger.d("invalidate");
                    f.delete();
                    f = null;
                }
            }
        }
    }

    /**
     * Owns naming, creation, lookup and expiry of the ".partial" and ".completed" files in one
     * directory; clear() deletes every file in that directory, whatever its name.
     */
    static class PartialStorage {
        /**
         * Both limits are compared with the milliseconds elapsed since a file was last modified.
         */
        static final long COMPLETED_INVALIDATE_MSECS = 3600L;
        static final long PARTIAL_INVALIDATE_MSECS = 216000000L;

        Logger logger = Logger.getRootLogger().createChildLogger(this);
        private final File dir;

        // Default is 216000000 ms (60 hours)
        long partialInvalidateMsecs = PARTIAL_INVALIDATE_MSECS;

        // Default is 3600 ms
        long completedInvalidateMsecs = COMPLETED_INVALIDATE_MSECS;

        PartialStorage(File partialsTmpDir) {
            this.dir = partialsTmpDir;
        }

        /**
         * Deletes files by suffix once their age exceeds the matching limit; names ending in
         * neither suffix are left alone. Example: a completed file modified 2 s ago has age 2000,
         * under 3600, and stays; at 4 s it is removed, while a partial survives until its age
         * passes 216,000,000 (60 hours).
         */
        void invalidatePartials() {
            logger.d("invalidatePartials");
            // dir.list() returns null if the directory is missing or unreadable, and then nothing
            // is done.
            String[] files = dir.list();
            final long now = new Date().getTime();
            if (files != null) {
                for (String file : files) {
                    File f = new File(dir, file);
                    long l = f.lastModified();
                    logger.v("f", f.getAbsolutePath());
                    logger.v("delta", (now - l));
                    if (file.endsWith("partial")
                            && (now - l) > partialInvalidateMsecs) {
                        logger.d("invalidated");
                        f.delete();
                    } else if (file.endsWith("completed")
                            && (now - l) > completedInvalidateMsecs) {
                        logger.d("invalidated");
                        f.delete();
                    }
                }
            }
        }

        /**
         * Always yields an empty file, so a new download never appends to leftover bytes.
         */
        File createPartial(String url) throws IOException {
            File f = new File(dir, Utils.escapeFileName(url) + ".partial");
            if (f.exists()) {
                // We need the clean file
                f.delete();
            }
            f.createNewFile();
            return f;
        }

        // Completed file is named as:
        // partialname.completed
        // (we are removing .partial postfix and add completed)
        File createCompleted(File partial) throws IOException {
            // The name is cut at its first dot, so "abc.partial" becomes "abc.completed".
            String[] split = partial.getName().split("\\.");
            File f = new File(dir, split[0] + ".completed");
            if (f.exists()) {
                // We need the clean file
                f.delete();
            }
            f.createNewFile();
            return f;
        }

        /**
         * Returns null rather than a File when nothing is stored for the URL; get() uses this to
         * choose between starting over and resuming.
         */
        File getPartial(String url) {
            File f = new File(dir, Utils.escapeFileName(url) + ".partial");
            if (!f.exists()) {
                f = null;
            }
            return f;
        }

        void clear() {
            logger.d("clear");
            String[] files = dir.list();
            if (files != null) {
                for (String file : files) {
                    new File(dir, file).delete();
                }
            }
        }
    }

    /**
     * Number of trailing bytes downloaded again on resume to check that the remote content still
     * matches the stored prefix; a partial shorter than this is restarted.
     */
    protected static final int TAIL_CHECK_LENGTH = 100;

    private PartialStorage storage;
    private HttpClient http;

    /**
     * Set by abort() and read in appendPartial under the same lock, so a read failure after an
     * abort is reported as DownloadAbortedException.
     */
    private boolean isAborted;

    /**
     * @param http http client doing the actual requests
     * @param tmpdir tmpdir to store downloaded content
     */
    public HttpClientPartialSupported(HttpClient http, File tmpdir) {
        this.http = http;
        this.storage = new PartialStorage(tmpdir);
    }

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    @Override
    public InputStream get(String url)
            throws DownloadAbortedException, IOException {
        logger.d("get");
        logger.v("url", url);
        // Stale files are purged before the lookup, so an expired partial is started over rather
        // than resumed.
        storage.invalidatePartials();
        File f = storage.getPartial(url);
        if (f != null) {
            return resumePartial(f, url);
        } else {
            return initPartial(url);
        }
    }

    @Override
    public synchronized void abort() {
        logger.d("abort");
        isAborted = true;
        http.abort();
    }

    @Override
    public int getResponseCode() {
        return http.getResponseCode();
    }

    private InputStream initPartial(String url) throws IOException,
            DownloadAbortedException {
        logger.d("initPartial");
        logger.v("url", url);
        File f = storage.createPartial(url);
        // A Range header left by an earlier resume would otherwise make the server send only a
        // slice, which the empty file cannot use.
        http.removeRequestHeader("Range");
        return appendPartial(f, http.get(url));
    }

    private InputStream resumePartial(File partial, String url)
            throws IOException, DownloadAbortedException {
        logger.d("resumePartial");
        logger.v("url", url);
        long pl = partial.length();
        logger.v("pl", pl);
        // Too short to hold the tail being compared, so the partial is discarded and the download
        // starts from scratch.
        if (pl < TAIL_CHECK_LENGTH) {
            partial.delete();
            return initPartial(url);
        }
        // Example: with 1000 bytes stored the header is "bytes=900-", so the first 100 bytes of
        // the reply should equal bytes 900–999 of the file, and the rest continues from byte 1000.
        http.addRequestHeader("Range", "bytes=" + (pl - TAIL_CHECK_LENGTH)
                + "-");
        InputStream is = null;
        FileInputStream partialTailIo = null;
        try {
            is = http.get(url);
            // A 200 means the server ignored the Range and sent the whole body; that stream goes
            // to the caller directly and is not written to the partial file. Any other code is
            // treated as a ranged reply.
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Partials are not supported, hand over the whole stream
                logger.d("partials not supported");
                // Nulling the local keeps the finally block from closing a stream that now belongs
                // to the caller.
                InputStream fullis = is;
                is = null;
                return fullis;
            } else {
                // Partials supported, checking if they match
                byte[] tail = new byte[TAIL_CHECK_LENGTH];
                // The tail bytes read here are consumed from the stream, so what remains starts
                // exactly at offset pl and is appended without overlap. A network stream may give
                // them over several reads.
                int read = 0, len;
                while (read < TAIL_CHECK_LENGTH && (len = is.read(tail, read, TAIL_CHECK_LENGTH - read)) != -1) {
                    read += len;
                }
                // The reply ended before 100 bytes; a fresh download is started, which recreates
                // the partial file empty.
                if (read < TAIL_CHECK_LENGTH) {
                    logger.d("cannot read tail");
                    return initPartial(url);
                }
                partialTailIo = new FileInputStream(partial);
                // Moves to the file's last 100 bytes to read the stored copy of the tail.
                partialTailIo.skip(pl - TAIL_CHECK_LENGTH);
                byte[] ptail = new byte[TAIL_CHECK_LENGTH];
                read = partialTailIo.read(ptail);
                // A short read from the file, or a difference at any of the three compared
                // positions (0, 50 and 99), discards the partial and restarts.
                if (read != TAIL_CHECK_LENGTH) {
                    logger.d("cannot read tail from partial");
                    partial.delete();
                    return initPartial(url);
                } else if (tail[0] != ptail[0] || tail[50] != ptail[50]
                        || tail[TAIL_CHECK_LENGTH - 1] != ptail[TAIL_CHECK_LENGTH - 1]) {
                    logger.d("tails doesn't match");
                    partial.delete();
                    return initPartial(url);
                } else {
                    // All is fine, we can continue
                    InputStream tmpis = is;
                    is = null;
                    return appendPartial(partial, tmpis);
                }
            }
        } finally {
            // Closes the local file reader on every exit, and also the network stream unless it
            // was handed on.
            if (partialTailIo != null) {
                Utils.safeClose(partialTailIo);
            }
            if (is != null) {
                Utils.safeClose(is);
            }
        }
    }

    /**
     * Copies the stream onto the end of the given file in chunks of up to 0xFFFF (65535) bytes,
     * then turns the file into the completed file and returns a delete-on-close stream over it.
     * The output and input streams are closed before returning.
     */
    private InputStream appendPartial(File partial, InputStream is)
            throws IOException, DownloadAbortedException {
        logger.d("appendPartial");
        logger.v("partial", partial.getAbsolutePath());
        FileOutputStream out = new FileOutputStream(partial, true);
        boolean keepFiles = false;
        File completed = null;
        try {
            byte[] buffer = new byte[0xFFFF];
            for (int len; true;) {
                // A failure while reading the network stream keeps the partial file so a later
                // get() can resume it; other failures, such as a failed write, leave keepFiles
                // false.
                try {
                    len = is.read(buffer);
                } catch (IOException e) {
                    keepFiles = true;
                    throw new IOException(e);
                }
                if (len != -1) {
                    out.write(buffer, 0, len);
                } else {
                    // createCompleted makes an empty target first; renameTo then moves the
                    // downloaded bytes onto that name.
                    completed = storage.createCompleted(partial);
                    partial.renameTo(completed);
                    logger.v("completed", completed.getAbsolutePath());
                    keepFiles = true;
                    // Clearing partial stops the cleanup from deleting the file under its old name
                    // after the rename.
                    partial = null;
                    break;
                }
            }
            return new FileInputStreamDeleteOnClose(completed, logger);
        } catch (IOException e) {
            // Locked like abort(), so an abort that set the flag before this failure turns the
            // error into DownloadAbortedException.
            synchronized (this) {
                if (isAborted) {
                    logger.d("aborted, stop downloading NOW");
                    throw new DownloadAbortedException(e);
                } else {
                    throw e;
                }
            }
        } finally {
            Utils.safeClose(out);
            Utils.safeClose(is);
            logger.v("thecase", keepFiles);
            // keepFiles stays false only when something other than a network read failed before
            // completion; any file from this attempt is then removed.
            if (!keepFiles) {
                if (partial != null) {
                    partial.delete();
                }
                if (completed != null) {
                    completed.delete();
                }
            }
        }
    }

    @Override
    public void addRequestHeader(String key, String value) {
        http.addRequestHeader(key, value);
    }

    @Override
    public void removeRequestHeader(String key) {
        http.removeRequestHeader(key);
    }

    @Override
    public void setHttpTimeout(long timeoutMsecs) {
        http.setHttpTimeout(timeoutMsecs);
    }

    @Override
    public String getResponseHeader(String key) {
        return http.getResponseHeader(key);
    }
}
