/*
 * Keeps downloaded assets fresh on the ObrorioThread; most public methods call check() to enforce
 * this, and others post their work to it. setConfig stores clones of the asset configs, deletes
 * stored assets whose keys have disappeared, runs garbage collection and posts scheduleWorker.
 * scheduleWorker starts one Downloader for the most overdue asset, and its result handler saves
 * the data, stamps the asset, notifies subscribers and calls scheduleWorker again. gcBlock reruns
 * every 30 seconds, deleting stored assets whose expiration time has passed.
 */
package com.obrorio.android.assets;

import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Runs on the Obrorio thread and keeps at most one Downloader, used for the asset whose ttl runs
 * out soonest. Results are saved to Storage, the asset is timestamped, listeners are notified, and
 * the next download is scheduled.
 */
public class AssetsManager implements Downloader.OnDownloaderResult {
    /**
     * gcBlock skips its pass while this is null.
     */
    private Storage storage;
    /**
     * Null until the first setConfig; holds clones, so the timestamps written here are not written
     * to the caller's objects.
     */
    private Map<String, AssetConfig> config;
    /**
     * Used in place of an asset's own downloader config when that config reports isDefault().
     */
    private DownloaderConfig alternativeDownloaderConfig;
    private UrlManager urlManager;
    /**
     * At most one active downloader; release shuts it down before a new one is created.
     */
    private Downloader downloader;
    private File tmpdir;
    /**
     * Keyed by asset id; the same listener added twice is notified twice.
     */
    private HashMap<String, LinkedList<OnAssetUpdatedListener>> listeners = new HashMap<String, LinkedList<OnAssetUpdatedListener>>();

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    public AssetsManager(UrlManager urlManager, Storage storage) {
        getObrorioThread().check();
        this.urlManager = urlManager;
        this.storage = storage;

        if (urlManager == null || storage == null) {
            logger.e("no services were provided");
        } else {
            logger.d("created");
        }

        // Runs a gc pass at once, which skips while config is null, and starts the 30-second cycle
        // through rescheduleGc.
        gcBlock.run();
    }

    private void rescheduleGc() {
        // Removing first leaves only one pending gc, since setConfig also calls gcBlock.run
        // directly.
        getObrorioThread().removeCallback(gcBlock);
        getObrorioThread().postDelayed(gcBlock, 30000);
    }

    /**
     * Only stored data is deleted; the asset stays in config, so a later scheduleWorker pass can
     * download it again.
     */
    private Runnable gcBlock = new Runnable() {
        @Override
        public void run() {
            getObrorioThread().check();
            logger.d("gc");
            if (config == null || storage == null) {
                logger.d("skip");
            } else {
                Iterator<Map.Entry<String, AssetConfig>> it = config.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String, AssetConfig> e = it.next();
                    AssetConfig c = e.getValue();
                    String assetId = e.getKey();
                    logger.v("assetId", assetId);
                    if (c.getExpirationTtlSecs() == null || c.getUpdatedOnTimestampSecs() == null){
                        continue;
                    }

                    int exp = c.getExpirationTtlSecs();
                    long upd = c.getUpdatedOnTimestampSecs();
                    logger.v("exp", exp);
                    logger.v("upd", upd);
                    // Example: expiration_ttl 3600 and updated_on 1000000 delete the asset once
                    // the clock reaches 1003600 seconds.
                    if (exp + upd <= Utils.getUnixTimestampSecs()) {
                        storage.deleteAsset(assetId);
                        logger.v("delete1", assetId);
                    }

                }
            }

            rescheduleGc();
        }
    };

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public void setPartialsTmpDir(File tmpdir) {
        logger.d("setPartialsTmpDir");
        logger.v("tmpdir", tmpdir.getAbsolutePath());
        this.tmpdir = tmpdir;
    }

    public void setConfig(Map<String, AssetConfig> config, DownloaderConfig alternativeDownloaderConfig) {
        getObrorioThread().check();

        // Unchanged assets and an equal alternative config leave the running downloader untouched.
        if (    areConfigsEqual(this.config, config)
                && (
                        (alternativeDownloaderConfig == null && this.alternativeDownloaderConfig == null)
                                || (alternativeDownloaderConfig != null && alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig))
                   )
                ) {
            logger.d("nothing to do");
        } else {
            logger.d("init");
            // The old downloader is stopped before the config it was working from is replaced.
            release();
            if (this.config != null) {
                Set<String> old_keys = this.config.keySet();
                Set<String> new_keys = config.keySet();

                // Assets missing from the new map lose their stored data.
                for (String old_key: old_keys) {
                    if (!new_keys.contains(old_key)) {
                        logger.v("delete2", old_key);
                        storage.deleteAsset(old_key);
                    }
                }
            }
            gcBlock.run();

            this.config = cloneConfig(config);

            // A null argument keeps the previous alternative config rather than clearing it.
            if (alternativeDownloaderConfig != null) {
                this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();
            }

            if (config.size() == 0) {
                logger.d("nothing to do (2)");
            } else {
                // Removing before posting means repeated setConfig calls leave a single pending
                // scheduleWorker.
                getObrorioThread().removeCallback(scheduleWorkerCallback);
                getObrorioThread().post(scheduleWorkerCallback);
            }
        }
    }

    private boolean areConfigsEqual(Map<String, AssetConfig> config, Map<String, AssetConfig> config1) {
        boolean ret = false;

        // True when both maps are null and false when exactly one is null; otherwise the maps must
        // have the same size and each key must map to an equal value.
        if ((config != null || config1 == null) && (config1 != null || config == null)) {
            if (config == null && config1 == null) {
                ret = true;
            } else if (config.size() == config1.size()) {
                ret = true;
                for (Map.Entry<String, AssetConfig> item : config.entrySet()) {
                    AssetConfig value1 = config1.get(item.getKey());
                    if (value1 == null || !value1.equals(item.getValue())) {
                        ret = false;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    private Map<String, AssetConfig> cloneConfig(Map<String, AssetConfig> config) {
        HashMap<String, AssetConfig> ret = new HashMap<String, AssetConfig>();
        for (Map.Entry<String, AssetConfig> item : config.entrySet()) {
            String key = item.getKey();
            AssetConfig value = item.getValue().cloneConfig();
            ret.put(key, value);
        }

        return ret;
    }

    /**
     * Chooses the next asset to fetch. The first asset with no updated_on timestamp wins at once
     * with delta 0. Assets without a ttl are skipped. Otherwise the asset with the smallest delta
     * = ttl minus seconds since its last update wins. Example: ttl 600 updated 700 s ago gives
     * -100, which beats ttl 3600 updated 100 s ago giving 3500.
     */
    private void scheduleWorker() {
        getObrorioThread().check();
        release();

        logger.d("schedule worker");

        AssetConfig c;
        AssetConfig bestCandidate = null;
        Set<String> keys = config.keySet();
        Integer bestMinDelta = null;
        String bestKey = null;
        for (String key : keys) {
            logger.v("key", key);

            c = config.get(key);
            if (c.getUpdatedOnTimestampSecs() == null) {
                bestCandidate = c;
                bestMinDelta = 0;
                bestKey = key;
                break;
            }
            if (c.getTtlSecs() == null) {
                logger.v("ttl", null);
                continue;
            }

            // The elapsed time is truncated to int before the subtraction.
            int timeSinceLastUpdateSecs = (int) (Utils.getUnixTimestampSecs() - c.getUpdatedOnTimestampSecs());
            int delta = c.getTtlSecs() - timeSinceLastUpdateSecs;
            if (bestMinDelta == null || delta < bestMinDelta) {
                bestCandidate = c;
                bestMinDelta = delta;
                bestKey = key;
            }
        }

        // If every asset lacks a ttl and all have timestamps, no downloader is created, and the
        // cycle resumes only on the next setConfig or forceDownload.
        if (bestMinDelta != null) {
            DownloaderConfig downloaderConfig =  config.get(bestKey).getDownloaderConfig();
            if (downloaderConfig.isDefault()) {
                downloaderConfig = alternativeDownloaderConfig;
                logger.d("use alternative downloader config");
            }
            downloader = new Downloader(downloaderConfig);
            downloader.setPartialsTmpDir(tmpdir);
            downloader.subscribeOnResultListener(this);
            String url = urlManager.buildUrl(bestCandidate.getUrl());
            logger.v("assetId", bestKey);
            logger.v("url", url);
            logger.v("minDelta", bestMinDelta);
            // The chosen delta, which is negative for an overdue asset, becomes the download's
            // third argument.
            downloader.download(bestKey, url, bestMinDelta);
        }
    }

    /**
     * A single shared instance lets removeCallback cancel a pending post.
     */
    private Runnable scheduleWorkerCallback = new Runnable() {
        @Override
        public void run() {
            scheduleWorker();
        }
    };

    @Override
    public boolean onDownloaderResult(final String assetId, final InputStream stream) {
        // A null stream saves nothing and schedules no next download.
        if (stream == null) {
            logger.v("data", null);
        } else {
            // Saving, timestamping and rescheduling happen on the Obrorio thread. The stream is
            // closed in finally, even if saving throws.
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.d("on worker result");
                        logger.v("assetId", assetId);
                        storage.saveAsset(assetId, stream);
                        // The asset may have left config since the download began; the data is
                        // still saved and listeners are still notified.
                        if (config.get(assetId) != null) {
                            config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                        }
                        notifyListeners(assetId);
                        // With this asset's timestamp refreshed, the next pass usually selects a
                        // different asset.
                        scheduleWorker();
                    } finally {
                        Utils.safeClose(stream);
                    }
                }
            });
        }

        return true;
    }

    public interface OnAssetUpdatedListener {
        void onUpdated(String assetId);
    }

    public interface Storage {
        void saveAsset(String assetId, InputStream stream);
        byte[] getAsset(String assetId);
        File getAssetFile(String assetId);
        boolean hasAsset(String assetId);
        void deleteAsset(String assetId);
        long getAssetLastModifiedTime(String assetId);
    }

    /**
     * The data is written directly, with no download; listeners are notified and the timestamp is
     * refreshed only when the asset is in config.
     */
    public void forceRewrite(final String assetId, final byte[] data) {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                logger.d("force asset rewrite");
                logger.v("assetId", assetId);
                logger.v("data", data);
                storage.saveAsset(assetId, new ByteArrayInputStream(data));
                if (config != null && config.get(assetId) != null) {
                    config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                    notifyListeners(assetId);
                }
            }
        });
    }

    /**
     * Ignored for unknown assets. Otherwise any active downloader is replaced by one built with a
     * null config and zero delay. Its result flows through onDownloaderResult, which then resumes
     * the normal schedule.
     */
    public void forceDownload(final String assetId) {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                logger.d("force download");
                logger.v("assetId", assetId);

                AssetConfig c = config == null ? null : config.get(assetId);
                if (c != null) {
                    release();
                    downloader = new Downloader(null);
                    downloader.setPartialsTmpDir(tmpdir);
                    downloader.subscribeOnResultListener(AssetsManager.this);
                    String url = urlManager.buildUrl(c.getUrl());
                    downloader.download(assetId, url, 0);
                }
            }
        });
    }

    /**
     * Listeners are notified in subscription order.
     */
    protected void notifyListeners(String assetId) {
        getObrorioThread().check();
        logger.d("notifyListeners " + assetId);
        LinkedList<OnAssetUpdatedListener> list = listeners.get(assetId);
        if (list != null) {
            for (OnAssetUpdatedListener l : list) {
                l.onUpdated(assetId);
            }
        }
    }

    public byte[] getDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.getAsset(assetId);
    }

    public File getDownloadedAssetFilePath(String assetId) {
        getObrorioThread().check();
        File f = storage.getAssetFile(assetId);
        // Returns null rather than a path to a file that does not exist.
        if (!f.exists()) {
            f = null;
        }
        return f;
    }

    public boolean hasDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.hasAsset(assetId);
    }

    public void subscribeOnAssetUpdated(String assetId, OnAssetUpdatedListener listener) {
        getObrorioThread().check();
        logger.d("subscribeOnAssetUpdated " + assetId + " " + listener);
        LinkedList<OnAssetUpdatedListener> list = listeners.get(assetId);
        if (list == null) {
            list = new LinkedList<OnAssetUpdatedListener>();
            listeners.put(assetId, list);
        }
        list.add(listener);
    }

    public void release() {
        getObrorioThread().check();
        if (downloader != null) {
            // Unsubscribing after shutdown stops a released downloader from reporting into this
            // manager.
            downloader.shutdown();
            downloader.unsubscribeOnResultListener(this);
            downloader = null;
        }
    }

    /**
     * Has no thread check; returns null for unknown assets, for assets never downloaded, and
     * before any config has been set.
     */
    public Long getAssetUpdatedOnTimestampSecs(String assetId) {
        Long ret = null;
        if (config != null) {
            AssetConfig asset = config.get(assetId);
            if (asset != null) {
                ret = asset.getUpdatedOnTimestampSecs();
            }
        }
        return ret;
    }
}
