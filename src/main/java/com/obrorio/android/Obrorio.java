/*
 * A static facade that builds one Engine on the ObrorioThread and sends app calls to it. start()
 * sets a guarded flag and posts the Engine's construction. createEvent() and setRewardsListener()
 * post tasks that the thread runs in queue order, so a call made after start() sees the built
 * engine. A call that finds the engine still null is skipped and logged. The Engine subscribes to
 * Configuration, and each onChange builds a RootConfig and passes each part its section.
 * Third-party ad rewards go to the main thread and reach the listener held in a static volatile
 * field.
 */
package com.obrorio.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.combus.ComBus;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.RootConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.flows.FlowRunnerImpl;
import com.obrorio.android.hyprmx.HyprMXManager;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.ExternalFileStorage;
import com.obrorio.android.services.InternalFileStorage;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.video.VideoAssetsManager;
import com.obrorio.android.video.VideoManager;
import com.obrorio.android.views.UiControllerBufferedDecorator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The entry class. start() builds the engine on the ObrorioThread and joins its parts; the app
 * then creates events (and calls fire(), fireImpression(), getTouchpointInfo() on them) and
 * reaches its rewards. Every method here may be called from any thread.
 * The default config is fetched from Configuration's default address, see
 * Configuration.setDefaultConfigUrl.
 */
public final class Obrorio {
    private static final Logger logger = Logger.getRootLogger().createChildLogger(Obrorio.class);
    /**
     * Bound to the main looper, so third-party rewards reach the app's listener on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read and written only inside the lock on Obrorio.class, so it need not be volatile. It flips
     * before the engine exists, which means a second start() is ignored even while the first
     * construction is still queued.
     */
    private static boolean started;
    /**
     * Assigned once on the ObrorioThread and read from any thread. Because it is volatile, a
     * reader sees either null or the fully constructed Engine.
     */
    private static volatile Engine engine;
    /**
     * Republished on every config change by Engine.onChange.
     */
    private static volatile String sid;
    /**
     * Kept here as well as in the RewardsManager. A listener set before the engine exists is
     * applied by the Engine constructor, and deliverThirdPartyReward reads it at delivery time.
     */
    private static volatile RewardsManager.RewardsListener rewardsListener;

    private Obrorio() {
    }

    /**
     * Starts the engine once; later calls are ignored.
     *
     * @param rewardsEventListener listener of the "rewards" event (shown by showRewards())
     */
    public static void start(final Activity activity, final String appKey, final Event.EventListener rewardsEventListener) {
        // The lock makes the check and the set one step, so two concurrent start() calls cannot
        // both post a construction.
        synchronized (Obrorio.class) {
            if (started) {
                logger.w("already started");
                return;
            }
            started = true;
        }
        // Construction is posted rather than run here because the Engine constructor calls check()
        // and throws off the ObrorioThread.
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                engine = new Engine(activity, appKey, rewardsEventListener);
            }
        });
    }

    /**
     * The event is joined to the engine on the ObrorioThread; its config is the config's
     * "events" entry of the same (full) name.
     */
    public static Event createEvent(String name, final Map<String, Object> info, Event.EventListener listener) {
        // The event is returned to the caller at once; only its joining to the engine is deferred.
        final Event event = new Event(name, listener);
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Tasks run in order, so this is null only when start() has not yet posted its
                // construction, for example when createEvent() is called before start(); such an
                // event is never joined.
                if (engine == null) {
                    logger.e("not started, the event " + event.getName() + " is not joined");
                } else {
                    engine.attach(event, info);
                }
            }
        });
        return event;
    }

    /**
     * Gets onRewardAvailable() and onReward(), also for the rewards of third-party ads.
     */
    public static void setRewardsListener(RewardsManager.RewardsListener listener) {
        // Stored before posting, so an Engine constructed later picks it up at construction. The
        // posted task reads the field when it runs, so the most recent of several calls wins.
        rewardsListener = listener;
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // While the engine is null, nothing is lost: the Engine constructor applies
                // rewardsListener itself.
                if (engine != null) {
                    engine.rewards.setRewardsListener(rewardsListener);
                }
            }
        });
    }

    public static boolean hasRewards() {
        // A local copy, so the null check and the call use the same Engine even if the field
        // changes in between.
        Engine e = engine;
        return e != null && e.rewards.hasRewards();
    }

    public static void showRewards() {
        Engine e = engine;
        if (e == null) {
            logger.e("not started");
        } else {
            e.rewards.showRewards();
        }
    }

    /**
     * @return the session id kept in the config, null until the config is loaded
     */
    public static String getSid() {
        return sid;
    }

    /**
     * @return the running engine's VideoManager, or null
     */
    public static VideoManager getVideoManager() {
        Engine e = engine;
        return e == null ? null : e.videoManager;
    }

    /**
     * Reads the listener on the main thread when the reward is delivered, not when it was issued.
     * With no listener, the reward is logged and dropped.
     */
    private static void deliverThirdPartyReward(final String currency, final int amount) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RewardsManager.RewardsListener l = rewardsListener;
                if (l == null) {
                    logger.e("reward " + currency + ":" + amount + " is lost, no listener");
                } else {
                    l.onReward(currency, amount);
                }
            }
        });
    }

    /**
     * The engine's parts, built and used on the ObrorioThread. On each config change it builds a
     * new RootConfig and hands each part its config (a null change means everything changed).
     */
    private static final class Engine implements Configuration.OnConfigChangeListener {
        final String appKey;
        final Router router = new Router();
        final UrlManager urlManager = new UrlManager();
        final AssetsManager assets;
        final Configuration configuration;
        final ComBus comBus;
        final Brain brain;
        final FlowRunnerImpl flowRunner;
        final VideoAssetsManager videoAssets;
        final VideoManager videoManager;
        final FlowFactory flowFactory;
        final HyprMXManager hyprMX;
        final AdColonyManager adColony;
        final RewardsManager rewards;
        /**
         * Keyed by full name, so re-attaching an event with the same full name replaces the
         * earlier one. The brain callback and onChange look events up here.
         */
        final Map<String, Event> events = new HashMap<String, Event>();
        /**
         * Stays null until the first onChange. Until then, attach builds a RootConfig from the
         * merged config.
         */
        RootConfig root;

        Engine(Activity activity, String appKey, Event.EventListener rewardsEventListener) {
            ObrorioThread.getInstance().check();
            this.appKey = appKey;
            // Long-lived parts get the application context; only the flows and the two ad managers
            // keep the activity itself.
            Context ctx = activity.getApplicationContext();
            SystemInfo systemInfo = new SystemInfo(ctx);
            InternalFileStorage internalStorage = new InternalFileStorage(ctx);
            ExternalFileStorage externalStorage = new ExternalFileStorage(ctx);
            urlManager.setSystemInfo(systemInfo);
            assets = new AssetsManager(urlManager, internalStorage);
            configuration = new Configuration(router, assets, internalStorage);
            comBus = new ComBus();
            comBus.addMessageListener(router);
            brain = new Brain(ctx, assets);
            brain.setSystemInfo(systemInfo);
            // A partial config from the brain is merged into Configuration first. The events it
            // names are then invalidated with the reason "brain".
            brain.setBrainUpdatedListener(new Brain.BrainUpdatedListener() {
                @Override
                public void onUpdated(JSONObject newConfig, List<String> eventsToDirty) {
                    if (newConfig != null) {
                        configuration.mergePartialChanges(newConfig);
                    }
                    for (String name : eventsToDirty) {
                        // The rewards event is not in the events map, so its name is routed to the
                        // RewardsManager. A name that matches neither gives null and is skipped.
                        Event e = RewardEvent.EVENT_REWARDS_NAME.equals(name) ? rewards.getRewardsEvent() : events.get(name);
                        if (e != null) {
                            e.invalidate("brain");
                        }
                    }
                }
            });
            // The same buffered UiController is shared by the FlowRunner and the RewardsManager.
            UiController ui = UiControllerBufferedDecorator.getInstance();
            flowRunner = new FlowRunnerImpl(ui);
            videoAssets = new VideoAssetsManager(urlManager, externalStorage, externalStorage.getPartialsTmpDir());
            videoManager = new VideoManager(ctx, videoAssets);
            // Set after the VideoManager is built, because the VideoManager itself depends on
            // urlManager through videoAssets.
            urlManager.setVideoDataProvider(videoManager);
            // the flows start their activities from the app's activity
            flowFactory = new FlowFactory(activity, urlManager, videoManager);
            hyprMX = new HyprMXManager(activity);
            // Rewards from both ad managers take the same path through deliverThirdPartyReward to
            // the main thread.
            hyprMX.setRewardListener(new HyprMXManager.HyprMXRewardListener() {
                @Override
                public void onReward(String currency, int amount) {
                    deliverThirdPartyReward(currency, amount);
                }
            });
            adColony = new AdColonyManager(activity);
            adColony.setRewardListener(new AdColonyManager.AdColonyRewardListener() {
                @Override
                public void onReward(String currency, int amount) {
                    deliverThirdPartyReward(currency, amount);
                }
            });
            flowFactory.setHyprMXManager(hyprMX);
            flowFactory.setAdColonyManager(adColony);
            rewards = new RewardsManager(router, ui, urlManager, brain, flowRunner, rewardsEventListener, configuration);
            // Applies a listener that was set before the engine existed.
            rewards.setRewardsListener(rewardsListener);
            // Subscribed last, once every field that onChange touches has been assigned.
            configuration.subscribeOnChangeListener(this);
        }

        /**
         * Gives the event the engine's parts, registers it so later config changes reach it, and
         * then sets its config at once. The config comes from the current root, or from a
         * RootConfig built on the merged config if no change has arrived yet.
         */
        void attach(Event event, Map<String, Object> info) {
            event.init(info, brain, urlManager, flowRunner, null, rewards);
            events.put(event.getFullName(), event);
            RootConfig r = root != null ? root : new RootConfig(configuration.getMergedConfig());
            event.setConfig(r.getEventConfig(event.getFullName(), flowFactory));
        }

        @Override
        public void onChange(ConfigJson config, JSONObject change, JSONObject syncChanges) {
            // A null change stands for a full reload, so every "affected" test below is bypassed.
            boolean all = change == null;
            // Replaced on each change; attach() reads it afterwards.
            root = new RootConfig(config);

            // the app key and a sid go into the SDK scope once; the sid is saved at once
            StateBasicConfig basic = root.getStateBasicConfig();
            basic.setAppKey(appKey);
            // A sid is generated only when the config has none. forceFlush writes it out at once,
            // so the same sid is read back on the next change.
            if (basic.getSid() == null) {
                basic.setSid(UUID.randomUUID().toString());
                configuration.forceFlush();
            }
            // Published for getSid() on any thread.
            sid = basic.getSid();

            // The log level is reapplied only when the log section changed, or on a full reload.
            if (all || root.isLogConfigAffected(change, syncChanges)) {
                Logger.getRootLogger().setLevel(root.getLoggerConfig().getLogLevel());
            }

            // urls first: the assets' urls carry the app key and the sid
            DownloaderConfig downloaderConfig = root.getRootDownloaderConfig();
            urlManager.setConfig(basic, root.getStateCustomParamsConfig(), root.getStateExtendedApiConfig());
            // Assets are reconfigured when either the assets or the downloader section changed.
            // AssetsManager gets only the entries with the default download strategy, while
            // VideoAssetsManager gets the whole AssetsConfig.
            if (all || root.isAssetsConfigAffected(change, syncChanges) || root.isRootDownloaderConfigAffected(change, syncChanges)) {
                AssetsConfig assetsConfig = root.getAssetsConfig(true);
                assets.setConfig(assetsConfig.toFilteredMap(AssetsConfig.ASSETS_DOWNLOAD_STRATEGY_DEFAULT), downloaderConfig);
                videoAssets.setConfig(assetsConfig, downloaderConfig);
            }
            // ComBus, Brain and the rewards downloader config are updated on every change, whether
            // or not their section changed.
            comBus.setConfig(basic, root.getComBusConfig(), downloaderConfig);
            brain.setConfig(root.getBrainConfig(config.toJSONString()), root.getStateExtendedApiConfig());
            rewards.setDownloaderConfig(downloaderConfig);

            // Every events-driven part is refreshed together: the rewards event (cast to
            // RewardEventConfig), each attached event by its full name, video, and both ad
            // managers.
            if (all || root.isEventsConfigAffected(change, syncChanges)) {
                rewards.setRewardEventConfig((RewardEventConfig) root.getEventConfig(RewardEvent.EVENT_REWARDS_NAME, flowFactory));
                for (Event e : events.values()) {
                    e.setConfig(root.getEventConfig(e.getFullName(), flowFactory));
                }
                videoManager.setConfig(root.getVideoManagerConfig(flowFactory));
                hyprMX.setConfig(root.getHyprMXConfig(flowFactory));
                adColony.setConfig(root.getAdColonyConfig(flowFactory));
            }
        }
    }
}
