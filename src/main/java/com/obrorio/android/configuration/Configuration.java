/*
 * Keeps four JSON scopes (default, app, SDK, user), merges them into one ConfigJson and tells
 * subscribed listeners when it changes. The constructor queues a restore from storage or a
 * built-in default, and listens for asset updates that replace a whole scope. Edits made on the
 * merged ConfigJson, and changes passed to mergePartialChanges, build up in syncPartialChanges and
 * are applied to the SDK scope by one callback at the head of the thread queue. Each scope change
 * marks that scope dirty in StaticConfigSaver, which writes dirty scopes to Storage after a delay.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds four JSON scopes and the config merged from them; everything except mergePartialChanges
 * and forceFlush must run on the ObrorioThread, as the check() calls require.
 */
public class Configuration implements Router.Delegate {

    //region scopes
    public enum Scope {
        /**
         * The second value is the scope's slot in the scopes array and its place in the merge
         * array, so USER_CONFIG is index 0 and DEFAULT_CONFIG is index 3.
         */
        DEFAULT_CONFIG("default_config", 3),
        APP_CONFIG("app_config", 2),
        SDK_CONFIG("sdk_config", 1),
        USER_CONFIG("user_config", 0);

        private String level;
        private int mergeNodeIdx;

        Scope(String level, int mergeNodeIdx) {
            this.level = level;
            this.mergeNodeIdx = mergeNodeIdx;
        }

        /**
         * Compares against the level string that toString returns, not the enum name, so
         * "app_config" gives APP_CONFIG while "APP_CONFIG" gives null; unknown names also give
         * null.
         */
        public static Scope resolveScope(String name) {
            for (Scope scope : Scope.values()) {
                if (scope.toString().equals(name)) {
                    return scope;
                }
            }
            return null;
        }

        public int getMergeNodeIdx() {
            return mergeNodeIdx;
        }

        @Override
        public String toString() {
            return level;
        }

        /**
         * Prefixes the level, so SDK_CONFIG gives "ttl_sdk_config".
         */
        public String getTtlKey() {
            return "ttl_"+this.toString();
        }
    }
    //endregion

    //region configuration
    private final StaticConfigSaver saver;
    /**
     * Four slots, sized from DEFAULT_CONFIG's index 3 plus one, each read and replaced through
     * getMergeNodeIdx.
     */
    private JSONObject[] scopes = new JSONObject[Scope.DEFAULT_CONFIG.getMergeNodeIdx()+1];
    private Logger logger;
    private AssetsManager assetsManager;
    private JSONObject mergedJson;
    private ConfigJson mergedConfig;
    /**
     * Pending edits not yet applied to the SDK scope; null means none. It is read and written only
     * while holding this object's lock.
     */
    private JSONObject syncPartialChanges;
    private static String DEFAULT_CONFIG_URL = "https://s-assets.cdn.example/api/config/default/";
    //endregion

    /**
     * Sets the address of the default config, asked for when no config is stored yet. Call it
     * before Obrorio.start.
     */
    public static void setDefaultConfigUrl(String url) {
        DEFAULT_CONFIG_URL = url;
    }

    //region ctor
    public Configuration(Router router, AssetsManager assetsManager, Storage storage) {
        // Starts every scope as an empty object so the merge below has four non-null inputs before
        // any stored or default data arrives.
        for (int i = 0; i < scopes.length; i++) {
            scopes[i] = new JSONObject();
        }
        logger = Logger.getRootLogger().createChildLogger(this);
        mergedJson = new JSONObject();
        mergedConfig = new ConfigJson();
        syncPartialChanges = null;
        getObrorioThread().check();
        logger.d("new Configuration");
        this.assetsManager = assetsManager;
        // The provider returns whatever the array holds when the flush runs, so a flush writes the
        // latest scope, not the one seen when it was scheduled.
        saver = new StaticConfigSaver(storage, new StaticConfigSaver.ScopeProvider() {
            @Override
            public JSONObject getScope(Scope scope) {
                return scopes[scope.getMergeNodeIdx()];
            }
        });
        // Stored data leads to a restore, and its absence leads to the built-in default. The
        // chosen runnable is kept in initialCallback so partialUpdateCallback can run it early.
        if (storage.hasConfigData()) {
            initialCallback = restoreStateCallback;
        } else {
            initialCallback = initDefaultConfigRunnable;
        }
        getObrorioThread().post(initialCallback);
        // Only the default, app and user scopes follow assets; the SDK scope changes only through
        // partial updates and garbage collection.
        for (final Scope tmpScope : Scope.values()) {
            if (tmpScope != Scope.SDK_CONFIG) {
                assetsManager.subscribeOnAssetUpdated(tmpScope.toString(), new AssetsManager.OnAssetUpdatedListener() {
                    @Override
                    public void onUpdated(final String assetId) {
                        getObrorioThread().post(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data = assetsManager.getDownloadedAsset(tmpScope.toString());
                                String dataStr = data != null ? new String(data) : null;
                                logger.d("asset is updated "+assetId+" "+ String.valueOf(tmpScope) +" "+this);
                                logger.v("data", dataStr);
                                // Null or empty data leaves the scope as it is; unparsable JSON is
                                // logged and also changes nothing.
                                if (data != null && data.length != 0) {
                                    try {
                                        JSONObject newJson = new JSONObject(dataStr);
                                        JSONObject oldJson = scopes[tmpScope.getMergeNodeIdx()];
                                        // Before replacing the scope, nodes this asset dropped are
                                        // also pruned from the SDK scope, so edits on them do not
                                        // outlive the asset.
                                        if (oldJson != null) {
                                            runSdkScopeGc(tmpScope, oldJson, newJson);
                                        }
                                        setScope(tmpScope, newJson);
                                        regenerateMergedConfig();
                                    } catch (JSONException e) {
                                        logger.e(e);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
        ComBusDownloadConfigMsg.subscribe(router, this);
        ComBusUpdateConfigMsg.subscribe(router, this);
        // Builds a merged config from the four empty scopes at once, so getMergedConfig has a
        // value before the posted initial callback runs.
        regenerateMergedConfig();
    }
    //endregion

    //region scopes
    protected void setScope(Scope scope, JSONObject newJson) {
        getObrorioThread().check();
        logger.d("set scope "+scope.toString());
        logger.v("newJson", newJson);
        // Copies "ttl" under a per-scope key, such as "ttl_app_config" for APP_CONFIG, so each
        // scope's ttl stays separate after the merge. The passed object itself is changed.
        if (newJson.has("ttl")) {
            try {
                newJson.put(scope.getTtlKey(), newJson.get("ttl"));
            } catch (JSONException e) {
                logger.e(e);
            }
        }
        // The new object replaces the old one outright, then that scope is marked dirty for the
        // next flush.
        scopes[scope.getMergeNodeIdx()] = newJson;
        saver.scheduleFlush(scope);
    }

    /**
     * Finds paths present in oldJson but gone from newJson. It drops such a path from the SDK
     * scope only when the SDK scope holds an object there and neither of the other two non-SDK
     * scopes does. Example: if the app config loses "ads", the SDK scope holds {"ads":{"x":1}} and
     * neither the default nor the user scope has an "ads" object, then "ads" is removed from the
     * SDK scope.
     */
    protected void runSdkScopeGc(Scope scope, JSONObject oldJson, JSONObject newJson) throws JSONException {
        JSONObject sdkJson = scopes[Scope.SDK_CONFIG.getMergeNodeIdx()];
        if (sdkJson != null) {
            ArrayList<String[]> removedNodes = DummyJson.getRemovedPaths(oldJson, newJson);
            boolean hasRemoved = false;
            if (removedNodes.size() > 0) {
                // Works on a clone so the live SDK scope is untouched unless something is actually
                // removed.
                sdkJson = (JSONObject) DummyJson.cloneJSON(sdkJson);
                for (String[] path : removedNodes) {
                    Object sdkNodeObj = DummyJson.getAtPath(sdkJson, path);
                    if (sdkNodeObj != null && sdkNodeObj instanceof JSONObject) {
                        boolean foundNode = false;
                        for (Scope s : Scope.values()) {
                            if (s != Scope.SDK_CONFIG && s != scope) {
                                JSONObject toCheck = scopes[s.getMergeNodeIdx()];
                                if (toCheck != null) {
                                    Object checkScopeObj = DummyJson.getAtPath(toCheck, path);
                                    if (checkScopeObj != null && checkScopeObj instanceof JSONObject) {
                                        foundNode = true;
                                    }
                                }
                            }
                        }
                        if (!foundNode) {
                            DummyJson.removePathAndEmptyParents(sdkJson, path);
                            // Builds a dotted path only for the log, for example ".ads.x".
                            String v = "";
                            for (String s : path) {
                                v+="."+s;
                            }
                            logger.v("gc",v);
                            hasRemoved = true;
                        }
                    }
                }
            }
            if (hasRemoved) {
                // Going through setScope also schedules a flush of the SDK scope.
                setScope(Scope.SDK_CONFIG, sdkJson);
            }
        }
    }

    protected void regenerateMergedConfig() {
        getObrorioThread().check();
        logger.v("regenerate merged config");
        try {
            // The merge reads scopes in index order, user first and default last.
            mergedJson = (JSONObject) DummyJson.getMergedJSON(scopes);
            mergedJson = (mergedJson == null) ? new JSONObject() : mergedJson;
            // A fresh ConfigJson is made after each full merge, and it gets its own edit listener.
            initMergedConfig();
        } catch (JSONException e) {
            logger.e("Unable to merge scopes");
            logger.e(e);
            return;
        }
        // A full regeneration passes null for both change arguments, so listeners cannot tell what
        // changed and should reread the whole config.
        for (OnConfigChangeListener l : listeners) {
            l.onChange(mergedConfig, null, null);
        }
    }
    //endregion

    //region initial
    private Runnable initialCallback = null;

    private Runnable restoreStateCallback = new Runnable() {
        @Override
        public void run() {
            // Cleared first so partialUpdateCallback no longer sees a pending initial step once
            // this has run.
            initialCallback = null;
            getObrorioThread().check();
            logger.d("restore state");
            boolean hasError = false;
            for (Scope s : Scope.values()) {
                int idx = s.getMergeNodeIdx();
                // Nulled before the read, so a scope that fails to read stays null rather than
                // keeping its earlier value.
                scopes[idx] = null;
                try {
                    scopes[idx] = saver.storage.readConfigScope(s);
                }
                catch (Exception e) {
                    logger.e(e);
                    hasError = true;
                }
                // Scopes after the failing one are not read; the default config is loaded instead.
                if (hasError) break;
                // A scope missing from storage becomes an empty object.
                if (scopes[idx] == null) {
                    scopes[idx] = new JSONObject();
                }
            }
            if (hasError) {
                initDefaultConfigRunnable.run();
            } else {
                regenerateMergedConfig();
            }
        }
    };

    private Runnable initDefaultConfigRunnable = new Runnable() {
        @Override
        public void run() {
            initialCallback = null;
            getObrorioThread().check();
            logger.d("populate default(init) config");
            // Builds the default scope: a ttl of 60 under "ttl_default_config", the download
            // address under urls.default_config with system, device id, user and app info, and
            // retry and timeout settings under "download".
            try {
                UrlConfig url = new UrlConfig(null);
                url.setUrl(DEFAULT_CONFIG_URL);
                url.addUrlInfo(UrlConfig.UrlInfo.System);
                url.addUrlInfo(UrlConfig.UrlInfo.DeviceIds);
                url.addUrlInfo(UrlConfig.UrlInfo.User);
                url.addUrlInfo(UrlConfig.UrlInfo.App);
                DownloaderConfig downloader = new DownloaderConfig(null);
                downloader.setRetryCoef(2.);
                downloader.setRetryInitialDelaySecs(10.);
                downloader.setRetryMaxCount(-1);
                downloader.setRetryMaxDelaySecs(30);
                downloader.setTimeout(10);
                setScope(Scope.DEFAULT_CONFIG, new JSONObject("{\""+Scope.DEFAULT_CONFIG.getTtlKey()+"\" : 60, " +
                        "\"urls\" : { " +
                        "              \"default_config\" : "+url.toJSONString()+"" +
                        "}, " +
                        "\"download\" : "+downloader.toJSONString()+"" +
                        "}"));
                logger.v("initial config", scopes[Scope.DEFAULT_CONFIG.getMergeNodeIdx()]);
                regenerateMergedConfig();
            } catch (JSONException e) {
                logger.e(e);
            }
        }
    };
    //endregion

    //region updates
    private Runnable partialUpdateCallback = new Runnable() {
        @Override
        public void run() {
            getObrorioThread().check();
            // If the initial restore or default has not run yet, it is taken off the queue and run
            // now, so partial changes are applied on top of restored scopes. This callback then
            // re-queues itself at the head and runs again with initialCallback null.
            if (initialCallback != null) {
                getObrorioThread().removeCallback(initialCallback);
                initialCallback.run();
                initialCallback = null;
                getObrorioThread().removeCallback(partialUpdateCallback);
                getObrorioThread().postHead(partialUpdateCallback);
                return;
            }

            logger.v("partial update");
            JSONObject syncPartialChangesDetached;
            // Takes the pending changes under the lock and resets the field, so edits arriving
            // during the update start a new batch.
            synchronized (Configuration.this) {
                syncPartialChangesDetached = syncPartialChanges;
                syncPartialChanges = null;
            }
            JSONObject theChange = null;
             if (syncPartialChangesDetached != null) {
                 logger.v("syncPartialChanges", syncPartialChangesDetached);
                 try {
                     // updateMergedJSON writes into the SDK slot, so that slot must be an object
                     // even if a failed restore left it null.
                     if (scopes[Scope.SDK_CONFIG.getMergeNodeIdx()] == null) {
                         scopes[Scope.SDK_CONFIG.getMergeNodeIdx()] = new JSONObject();
                     }
                     theChange = DummyJson.updateMergedJSON(mergedJson, scopes, Scope.SDK_CONFIG.getMergeNodeIdx(), syncPartialChangesDetached, logger);
                     saver.scheduleFlush(Scope.SDK_CONFIG);
                } catch (JSONException e) {
                     logger.e(e);
                     return;
                }
                logger.v("theChange", theChange);
            } else {
                 logger.v("nothing to do");
            }
            // A null result means nothing changed, and listeners are not called.
            if (theChange != null ) {
                initMergedConfig();
                for (OnConfigChangeListener l : listeners) {
                    // Listeners get the whole config, the change that updateMergedJSON returned
                    // and the raw batch that was applied.
                    l.onChange(mergedConfig, theChange, syncPartialChangesDetached);
                }
            }
        }
    };

    private void initMergedConfig() {
        mergedConfig = new ConfigJson(mergedJson);
        mergedConfig.addOnChangeListener(new ConfigJson.OnChangeListener() {
            @Override
            public void onChanged(String[] path, String key, Object newValue) {
                logger.d("onChanged");
                logger.v("path", Arrays.toString(path) +" key "+key+ " val "+ newValue);
                synchronized (Configuration.this) {
                    if (syncPartialChanges == null) {
                        syncPartialChanges = new JSONObject();
                    }
                    try {
                        JSONObject jsonAtPath = DummyJson.initPath(syncPartialChanges, path);
                        if (newValue == null) {
                            // Uses JSONObject.NULL because org.json's put with a Java null removes
                            // the key, which would lose a deletion.
                            jsonAtPath.put(key, JSONObject.NULL);
                        } else {
                            jsonAtPath.put(key, newValue);
                        }
                    } catch (JSONException e) {
                        logger.e(e);
                    }
                }
                // Removing before re-posting keeps only one queued callback, so a burst of edits
                // is applied in one run at the head of the queue.
                getObrorioThread().removeCallback(partialUpdateCallback);
                getObrorioThread().postHead(partialUpdateCallback);
            }
        });
    }

    //endregion

    //region messaging
    @Override
    public void gotMessage(String messageType, JSONObject messageBody) {
        getObrorioThread().check();
        logger.d("gotMessage(" + messageType + "): updating");
        // Update messages are checked first. The message body is written as the scope's asset
        // rather than applied directly, while download messages only ask the asset manager to
        // fetch the scope again.
        if (ComBusUpdateConfigMsg.isValid(messageType, messageBody)) {
            ComBusUpdateConfigMsg msg = new ComBusUpdateConfigMsg(messageType, messageBody);
            assetsManager.forceRewrite(msg.getScope().toString(), messageBody.toString().getBytes());
        } else if (ComBusDownloadConfigMsg.isValid(messageType, messageBody)) {
            ComBusDownloadConfigMsg msg = new ComBusDownloadConfigMsg(messageType, messageBody);
            assetsManager.forceDownload(msg.getScope().toString());
        }
    }
    //endregion

    //region api
    public boolean hasAppConfig() {
        // False when the app scope is null or an empty object.
        return scopes[Scope.APP_CONFIG.getMergeNodeIdx()] != null &&
                scopes[Scope.APP_CONFIG.getMergeNodeIdx()].length() > 0;
    }
    //endregion

    //region listeners
    public interface OnConfigChangeListener {
        void onChange(ConfigJson config, JSONObject change, JSONObject syncChanges);
    }

    private ArrayList<OnConfigChangeListener> listeners = new ArrayList<>();

    /**
     * Locks the same object as the partial update callback and the ConfigJson edit listener, so
     * batches cannot be lost between threads. The new changes are first in the merge array, the
     * place USER_CONFIG takes in scopes.
     */
    public synchronized void mergePartialChanges(JSONObject newPartialChanges) {
        try {
            syncPartialChanges = (JSONObject) DummyJson.getMergedJSON(new JSONObject[] {
                            newPartialChanges,
                            syncPartialChanges
            });
        } catch (JSONException ex) {
            logger.e(ex);
        }
        // Applied on the ObrorioThread through the same coalesced callback as local edits.
        getObrorioThread().removeCallback(partialUpdateCallback);
        getObrorioThread().postHead(partialUpdateCallback);
    }

    public void subscribeOnChangeListener(OnConfigChangeListener listener) {
        getObrorioThread().check();
        // Listeners are held in a plain list and are not removed by any code in this class.
        listeners.add(listener);
    }
    //endregion

    //region accessors
    public ConfigJson getMergedConfig() {
        getObrorioThread().check();
        return mergedConfig;
    }
    //endregion

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    //region saver
    public void forceFlush() {
        saver.forceFlush();
    }

    /**
     * Batches writes: each scheduleFlush resets one delayed doFlush, so many scope changes within
     * the delay lead to a single write.
     */
    public static class StaticConfigSaver {
        final private Storage storage;
        final private ScopeProvider scopeProvider;
        Logger logger = Logger.getRootLogger().createChildLogger(this);
        private Set<Scope> dirtyStorageScopes = new HashSet<Scope>();
        /**
         * Time of the last flush in milliseconds, or null before the first scheduleFlush.
         */
        private Long lastExecutedTimeStamp = null;
        private Runnable doFlush = new Runnable() {
            @Override
            public void run() {
                getObrorioThread().check();
                logger.d("flush!");
                // Writes every scope in the dirty set. The set is cleared only by forceFlush, so
                // later scheduled flushes write those scopes again.
                for (Scope scope : dirtyStorageScopes) {
                    try {
                        logger.v("scope", scope);
                        storage.saveConfigScope(scope, scopeProvider.getScope(scope));
                    } catch (IOException e) {
                        logger.e(e);
                    }
                }
                lastExecutedTimeStamp = new Date().getTime();
            }
        };

        public StaticConfigSaver(Storage storage, ScopeProvider scopeProvider) {
            getObrorioThread().check();
            logger.d("saver");
            this.storage = storage;
            this.scopeProvider = scopeProvider;
        }

        public Storage getStorage() {
            return storage;
        }

        public void scheduleFlush(Scope scope) {
            getObrorioThread().check();
            logger.v("scheduleFlush", scope);
            dirtyStorageScopes.add(scope);
            // On the first call the timer starts now, so the first flush comes a full 30000 ms
            // later.
            if (lastExecutedTimeStamp == null) {
                lastExecutedTimeStamp = new Date().getTime();
            }
            // flush no sooner than 30 seconds after the last flush
            long delta = lastExecutedTimeStamp+30000L-new Date().getTime();
            logger.v("delta", delta);
            // Re-posting moves the single pending flush to the newly computed time.
            getObrorioThread().removeCallback(doFlush);
            getObrorioThread().postDelayed(doFlush, delta);
        }

        /**
         * Posts to the ObrorioThread, so it can be called from any thread. It writes SDK_CONFIG
         * and every other dirty scope at once, then resets the dirty set.
         */
        public void forceFlush() {
            ObrorioThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    getObrorioThread().check();
                    logger.d("forceFlush");
                    // Adding SDK_CONFIG ensures it is written even if only in-memory partial
                    // updates have touched it.
                    dirtyStorageScopes.add(Scope.SDK_CONFIG);
                    doFlush.run();
                    dirtyStorageScopes.clear();
                }
            });
        }

        protected ObrorioThread getObrorioThread() {
            return ObrorioThread.getInstance();
        }

        interface ScopeProvider {
            JSONObject getScope(Scope scope);
        }
    }
    //endregion

    //region storage
    public interface Storage {
        /**
         * readConfigScope may return null for a scope that was never saved; the restore turns that
         * into an empty object.
         */
        JSONObject readConfigScope(Scope scope) throws IOException, JSONException;
        void saveConfigScope(Scope scope, JSONObject json) throws IOException;
        boolean hasConfigData();
    }
    //endregion
}
