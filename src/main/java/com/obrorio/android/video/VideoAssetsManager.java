/*
 * Keeps an AssetsConfig of downloadable assets and a queue of those tagged with the video queue
 * name, and hands that queue to an AssetsManager whenever it changes. Incoming config is merged
 * with the per-asset state already queued. Requested video URLs get their TTL and download
 * timestamp refreshed, and new URLs are added until the queue holds STORAGE_CAPACITY entries,
 * evicting expired unrequested ones to make room. The icon font goes through the same queue, and
 * video paths are handed out only for assets still marked valid.
 */
package com.obrorio.android.video;

import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the assets of the video queue and the icon font, and caps the queue at STORAGE_CAPACITY
 * entries. Every public method checks that it runs on the Obrorio thread.
 */
public class VideoAssetsManager {
    private static String FONT_AWESOME_ASSET_URL = "https://assets.example/static3/css/fonts/font-awesome/fontawesome-webfont.ttf";
    public static final String ASSETS_DOWNLOAD_STRATEGY_VIDEO = "video";
    /**
     * Starts as an empty config; downloadQueue is keyed by the same URLs as this config.
     */
    private AssetsConfig config = new AssetsConfig(null);
    private AssetsManager assetsManager;
    private DownloaderConfig alternativeDownloaderConfig;
    /**
     * The part of config on the video queue, including the font once requested; its size is what
     * STORAGE_CAPACITY limits.
     */
    private Map<String, AssetConfig> downloadQueue = new HashMap<String, AssetConfig>();
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private static final int STORAGE_CAPACITY = 10;

    /**
     * Sets the address of the icon font. Call it before Obrorio.start.
     */
    public static void setFontAwesomeAssetUrl(String url) {
        FONT_AWESOME_ASSET_URL = url;
    }

    public VideoAssetsManager(UrlManager urlManager, AssetsManager.Storage videoStorage, File partialsDir) {
        getObrorioThread().check();
        assetsManager = new AssetsManager(urlManager, videoStorage);
        assetsManager.setPartialsTmpDir(partialsDir);
    }

    public void setConfig(AssetsConfig config, DownloaderConfig alternativeConfig) {
        getObrorioThread().check();
        logger.d("setConfig");
        // A null config is ignored, and an equal one is skipped unless a different, non-null
        // alternative downloader config comes with it.
        if (config == null) {
            logger.v("nothing to do (1)");
        } else if (config.equals(this.config)
                && ((alternativeConfig == null ) || alternativeConfig.equals(this.alternativeDownloaderConfig)) ) {
            logger.v("nothing to do (2)");
        } else {
            Map<String, AssetConfig> oldDownloadQueue = downloadQueue;
            this.config = config == null ? null : config.cloneConfig();
            this.alternativeDownloaderConfig = alternativeConfig == null ? null : alternativeConfig.cloneConfig();
            downloadQueue = filterVideoAssets(this.config);
            // preserve expiration/invalid data from oldDownloadQueue
            for (Map.Entry<String, AssetConfig> e : oldDownloadQueue.entrySet()) {
                String key = e.getKey();
                AssetConfig cfg = e.getValue();
                // Each old entry is written into the new config under its key and re-read into the
                // queue, so entries the new config lacks, such as the font or videos added by
                // requestVideoDownloads, stay queued.
                this.config.updateAsset(key, cfg);
                downloadQueue.put(key, this.config.getAssetConfig(key));
            }
            assetsManager.setConfig(downloadQueue, alternativeConfig);
        }
    }

    private static Map<String, AssetConfig> filterVideoAssets(AssetsConfig config) {
        Map<String, AssetConfig> ret = new HashMap<String, AssetConfig>();
        for (String key : config.getKeys()) {
            AssetConfig cfg = config.getAssetConfig(key);
            if (cfg.getQueueName().equals(ASSETS_DOWNLOAD_STRATEGY_VIDEO)) {
                ret.put(key, cfg);
            }
        }
        return ret;
    }

    public File getVideoFilePath(String videoDownloadUrl) {
        getObrorioThread().check();
        AssetConfig videoConfig = this.config.getAssetConfig(videoDownloadUrl);
        // Returns null for an unknown URL or an asset marked invalid by markVideoAsInvalid;
        // otherwise AssetsManager answers, and requestVideoDownloads treats its null as not yet
        // downloaded.
        return videoConfig == null ? null : (!videoConfig.getIsValid() ? null : assetsManager.getDownloadedAssetFilePath(videoDownloadUrl));
    }

    public void downloadFontAwesome() {
        getObrorioThread().check();
        logger.d("downloadFontAwesome");
        if (getFontAwesomeFile() != null) {
            logger.d("already downloaded");
        } else {
            String url = FONT_AWESOME_ASSET_URL;
            // Queued with a null TTL, so freeRoom never evicts the font, and it counts toward
            // STORAGE_CAPACITY like any video.
            putUrlToDownloadQueue(url, null);
            assetsManager.setConfig(downloadQueue, alternativeDownloaderConfig);
        }
    }

    public File getFontAwesomeFile() {
        getObrorioThread().check();
        return assetsManager.getDownloadedAssetFilePath(FONT_AWESOME_ASSET_URL);
    }

    public void requestVideoDownloads(Map<String, Integer> urls) {
        getObrorioThread().check();
        logger.d("downloadVideo");
        logger.v("videoUrls", urls);
        // first, update values of already queued assets
        int updatedItems = 0;
        // First pass: each requested URL that is already queued gets its TTL refreshed and its
        // timestamp set to now if the file is on disk, or to null if not; updatedItems counts
        // these hits.
        for (Map.Entry<String, Integer> e : urls.entrySet()) {
            String downloadUrl = e.getKey();
            Integer expiration = e.getValue();
            AssetConfig assetConfig = downloadQueue.get(e.getKey());
            if (assetConfig != null) {
                updatedItems++;
                assetConfig.setExpirationTtlSecs(expiration);
                // check if the url was already downloaded
                File downloaded = assetsManager.getDownloadedAssetFilePath(downloadUrl);
                if (downloaded != null) {
                    assetConfig.setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                } else {
                    assetConfig.setUpdatedOnTimestampSecs(null);
                }
            }
        }
        // now add missing videos
        Iterator<Map.Entry<String, Integer>> i = urls.entrySet().iterator();
        // Skipped entirely when every requested URL was already queued. Example: 10 queued, 3 new
        // URLs, one expired unrequested entry: freeRoom evicts it and the first new URL takes its
        // slot, then the second finds the queue full, freeRoom frees nothing and the rest are left
        // out.
        while (updatedItems < urls.size()
               && i.hasNext()) {
            Map.Entry<String, Integer> e = i.next();
            String url = e.getKey();
            if (!downloadQueue.containsKey(url)) {
                Integer exp = e.getValue();
                if (downloadQueue.size() >= STORAGE_CAPACITY) {
                    boolean ok = freeRoom(urls.keySet());
                    if (!ok) {
                        break;
                    }
                }
                putUrlToDownloadQueue(url, exp);
            }
        }
        assetsManager.setConfig(downloadQueue, alternativeDownloaderConfig);
    }

    /**
     * Removes only entries that are not in donotRemove, have both a timestamp and a TTL, and whose
     * timestamp plus TTL is below now, stopping once the queue drops under capacity. Example:
     * updated 1000, TTL 100, now 2000 gives 1100 < 2000, so the entry leaves both config and the
     * queue.
     */
    private boolean freeRoom(Set<String> donotRemove) {
        for (Iterator<Map.Entry<String, AssetConfig>> i = downloadQueue.entrySet().iterator();
            downloadQueue.size() >= STORAGE_CAPACITY
            && i.hasNext();) {
            Map.Entry<String, AssetConfig> e = i.next();
            String url = e.getKey();
            if (donotRemove.contains(url)) {
                continue;
            }
            AssetConfig cfg = e.getValue();
            if (cfg.getUpdatedOnTimestampSecs() == null) {
                continue;
            }
            if (cfg.getExpirationTtlSecs() == null) {
                continue;
            }
            if (cfg.getUpdatedOnTimestampSecs() + cfg.getExpirationTtlSecs() < Utils.getUnixTimestampSecs()) {
                // expired
                config.remove(url);
                // Removing through the iterator keeps the loop over downloadQueue valid, while
                // config.remove keeps both collections keyed alike.
                i.remove();
            }
        }
        return downloadQueue.size() < STORAGE_CAPACITY;
    }

    /**
     * New assets start valid on the video queue with the given TTL; the queue stores what config
     * returns for the URL after the update.
     */
    private void putUrlToDownloadQueue(String url, Integer expiration) {
        UrlConfig urlConfig = new UrlConfig(null);
        urlConfig.setUrl(url);
        AssetConfig cfg = new AssetConfig(null);
        cfg.setIsValid(true);
        cfg.setExpirationTtlSecs(expiration);
        cfg.updateUrl(urlConfig);
        cfg.setQueueName(ASSETS_DOWNLOAD_STRATEGY_VIDEO);
        config.updateAsset(url, cfg);
        downloadQueue.put(url, config.getAssetConfig(url));
    }

    public void markVideoAsInvalid(String videoDownloadUrl) {
        getObrorioThread().check();
        logger.d("set video is valid");
        logger.v("videoDownloadUrl", videoDownloadUrl);
        AssetConfig videoConfig = this.config.getAssetConfig(videoDownloadUrl);
        if (videoConfig != null) {
            // Only config is changed; getVideoFilePath then returns null for this URL.
            videoConfig.setIsValid(false);
        } else {
            logger.e("cannot find asset for the video, should never happen");
        }
    }

    public ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

}
