/*
 * Keeps downloaded assets in one directory under external storage, and names each file by the MD5
 * of its URL. getCacheFile returns the cached file when it exists and otherwise calls fetchFile.
 * fetchFile runs a FileDownloader, can check an MD5, and reports failure to a Handler as message
 * -1. trimCache deletes the whole directory once its size exceeds TRIM_SPACE megabytes; sizeInMb
 * and fileSize compute that size recursively.
 */
package net.evlara.android.interstitial.assets;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.evlara.android.sdk.core.crypto.Md5Util;
import net.evlara.android.sdk.core.io.FileUtil;
import net.evlara.android.sdk.core.log.Logger;
import net.evlara.android.base.common.util.StringUtil;

public class CacheManager {
    /**
     * Built when the class loads, from Strings. It starts and ends with a separator, so a file
     * name can be appended directly.
     */
    public final static String CACHE_DIR = getDirName();
    /**
     * Threshold in whole megabytes, compared by trimCache.
     */
    private final static int TRIM_SPACE = 50;

    // 清理缓存
    public static boolean trimCache() {
        // Stays true when the directory is absent, when it was deleted, and when an exception is
        // swallowed; only a directory of 50 MB or less gives false. For example, 60 MB deletes
        // everything and returns true, while 30 MB keeps it and returns false.
        boolean result = true;

        try {
            File file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + CACHE_DIR);
            if (file.exists() && file.isDirectory()) {
                // Removes the directory as a whole, not just older entries.
                if (sizeInMb(file) > TRIM_SPACE) {
                    FileUtil.delete(file);
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    // file size in mb
    private static int sizeInMb(File file) throws IOException {
        long size = 0;

        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // A subdirectory's size comes back truncated to whole megabytes before it is
                // added, so a 1.9 MB subfolder counts as 1 MB.
                size = size + sizeInMb(files[i]) * 1024L * 1024;
            } else {// 如果是文件则累加其大小
                size = size + fileSize(files[i]);
            }
        }
        return (int) (size / 1024 / 1024);
    }

    private static long fileSize(File f) throws IOException {
        long size = 0;

        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            // The stream's available() count is taken as the file length.
            size = fis.available();
            fis.close();
        } else {
            // A missing file is created empty and counted as 0 bytes.
            f.createNewFile();
        }

        return size;
    }

    /**
     * Only one call runs at a time, so two callers for the same URL can't download into one file
     * together through this method. Returns null for an empty URL, unmounted storage, a failed
     * download or any throwable.
     */
    public static synchronized File getCacheFile(Context ctx, String url) {
        try {
            if (!StringUtil.isEmpty(url)) {
                if (isSdCardMounted()) {
                    // The MD5 of the URL gives a fixed name per URL, so a repeat request finds the
                    // earlier download.
                    String fileName = Md5Util.md5(url);
                    File dir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + CACHE_DIR);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    File file = new File(Environment.getExternalStorageDirectory()
                            + File.separator + CACHE_DIR + fileName);
                    if (file == null || (!file.exists())) {
                        // Passes no hash and no handler, so this download is not checksummed and
                        // reports no progress.
                        file = fetchFile(ctx, url, file, "", null);
                    }
                    return file;
                }
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
        return null;
    }

    public static File fetchFile(Context context, String url, File file,
                                 String hash, Handler handler) {
        File result = null;

        try {
            FileDownloader downloader = new FileDownloader(context, url, file);

            // The new downloader starts at offset 0, and only return code 0 counts as success.
            if (downloader.download(handler) == 0) {
                // 有校验值时校验文件的md5
                if ((!StringUtil.isEmpty(hash) && hash.length() == 32)
                        && !Md5Util.verify(file, hash)) {
                    // Deleted so a mismatched file is not later returned from the cache as valid.
                    file.delete();
                    if (handler != null) { // 下载失败，文件解析失败
                        // -1 marks failure; the downloader sends 0–100 progress values on the same
                        // handler.
                        handler.sendEmptyMessage(-1);
                    }
                    result = null;
                } else {
                    result = file;
                }
            } else { // 下载失败
                file.delete();
                if (handler != null) {
                    handler.sendEmptyMessage(-1);
                }
                result = null;
            }
        } catch (Throwable e) {
            if (handler != null) {
                handler.sendEmptyMessage(-1);
            }
            result = null;
        }

        return result;
    }

    private static String getDirName() {
        // Called from the static field initializer, so it runs once when the class loads.
        return Strings.getCachePathSuffix();
    }

    private static boolean isSdCardMounted() {
        // 判断sd卡是否存在
        return Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }
}
