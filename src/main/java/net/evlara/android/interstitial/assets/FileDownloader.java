/*
 * Downloads one URL into a local file over HTTP and can resume from a byte offset by sending a
 * Range header. The constructor fixes the URL, the file and the starting offset. download performs
 * the request, writes the body at that offset through a RandomAccessFile, and posts progress
 * percentages from getPercent to an optional Handler. It returns 0 on success and a negative code
 * otherwise, and releases its stream, file, request and client in a finally block.
 */
package net.evlara.android.interstitial.assets;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import net.evlara.android.sdk.core.network.HttpClientFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 存储文件，具有断点续传功能
 */
public class FileDownloader {
    private Context context;
    private String url;
    private File file;
    /**
     * Starting offset for the next request, advanced as bytes are written.
     */
    private long downloadedBytes = 0; // 已经下载的数据长度
    /**
     * Offset plus the reported content length, or negative when the server gives no length.
     */
    private long totalBytes = 0; // 原始文件长度

    /**
     * The read loop continues only while this is true; download sets it true at the start and
     * false on exit.
     */
    private boolean running = true; // 是否在运行

    public FileDownloader(Context context, String url, File file) {
        this(context, url, file, 0);
    }

    public FileDownloader(Context context, String url, File file, long size) {
        // The application context is kept rather than the caller's.
        this.context = context.getApplicationContext();
        this.url = url;
        // A negative offset is ignored, so the start stays at 0.
        if (size >= 0) {
            downloadedBytes = size;
        }
        this.file = file;
    }

    public int getPercent() {
        if (totalBytes > 0) {
            // For example, 512 of 2048 bytes gives 25. Gives 0 before a length is known or when
            // the length is unknown.
            return (int) (downloadedBytes * 100 / totalBytes);
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 on success, -1 for a non-2xx status, -2 for a null URL or file, -3 when the byte
     * count differs from the expected total, and -4 on any throwable. The finally block runs for
     * every return.
     */
    public int download(Handler handler) {
        DefaultHttpClient client = null;
        HttpGet get = null;
        int result = 0;
        InputStream is = null;
        RandomAccessFile out = null;
        try {
            if (null == url) {
                return -2;
            }
            if (null == file) {
                return -2;
            }

            running = true;

            client = HttpClientFactory.createHttpClient(context);
            get = new HttpGet(url);

            long downloadedAllSize = downloadedBytes;

            if (downloadedAllSize > 0) {
                // Asks for the rest of the file, for example "bytes=1000-" after 1000 bytes.
                get.setHeader("RANGE",
                        String.format("bytes=%d-", downloadedAllSize));
            }

            HttpResponse response = client.execute(get);

            int returnCode = response.getStatusLine().getStatusCode();

            if (returnCode >= 200 && returnCode < 300) {
            } else {
                return -1;
            }
            long contentLength = response.getEntity().getContentLength();
            // A 200 means the server sent the whole body, so a partial file whose length disagrees
            // with the offset is discarded.
            if (returnCode == 200 && downloadedAllSize > 0
                    && file.length() != downloadedAllSize) {
                file.delete();
            }
            if (returnCode == 200) { // 服务器忽略了RANGE，从头写
                downloadedAllSize = 0;
            }
            try {
                // RandomAccessFile does not truncate, so a longer old file written from offset 0
                // would keep stale trailing bytes. With an unknown length of -1, any non-empty
                // file is deleted here.
                if (downloadedAllSize == 0 && file.exists() && file.isFile()
                        && file.length() > contentLength) {
                    file.delete();
                }
            } catch (Throwable e) {
            }

            out = new RandomAccessFile(file, "rw");
            out.seek(downloadedAllSize);

            // For example, offset 1000 plus 3000 reported bytes gives 4000, while -1 stays -1.
            totalBytes = contentLength < 0 ? contentLength : downloadedAllSize + contentLength;
            is = response.getEntity().getContent();
            byte[] buffer = new byte[2048];
            int read;

            // 已下载的百分比处理
            int count = 50;
            int index = 0;

            while (running && (read = is.read(buffer)) > 0) {
                // 下载进度
                if (handler != null) {
                    // A progress message goes out on the 52nd read and then every 50 reads after
                    // that, counted by reads, not by bytes.
                    if (index > count) {
                        index = 0;
                        handler.sendEmptyMessage(getPercent());
                    }
                    index++;
                }

                out.write(buffer, 0, read);
                downloadedAllSize = downloadedAllSize + read;
                // Kept in the field so getPercent sees current progress and a later download call
                // resumes from here.
                downloadedBytes = downloadedAllSize;
            }

            // With no known length, any finished stream counts as success, and the final message
            // is then 0 rather than 100.
            if (contentLength < 0 || totalBytes == downloadedAllSize) {
                // 通知下载成功
                if (handler != null) {
                    handler.sendEmptyMessage(getPercent());
                }
            } else {
                return -3;
            }
        } catch (Throwable ex) {
            result = -4;
        } finally {
            running = false;
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable e) {
                }
            }
            if (get != null) {
                try {
                    // Aborting and shutting down release the connection even when the body was not
                    // fully read.
                    get.abort();
                } catch (Throwable e) {
                }
            }
            if (client != null) {
                try {
                    client.getConnectionManager().shutdown();
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }
}
