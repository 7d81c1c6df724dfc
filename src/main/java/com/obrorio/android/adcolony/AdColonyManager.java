/*
 * Keeps a per-vic map of cloned flow configs that is built and read on the ObrorioThread.
 * Configuration and ad display are handed to the main thread, where SDK calls run through
 * reflected handles. The config map is touched only on the ObrorioThread, while
 * isRewardListenerAdded and isNotifyRewards are touched only on the main thread. A reward from the
 * SDK reaches rewardListener only when it succeeded and the last fired flow asked for rewards to
 * be notified.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.views.UiControllerBufferedDecorator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Shows the ad SDK's V4VC ads for the adcolony flows and hands their rewards on. Config and fire
 * run on the ObrorioThread, SDK calls on the main thread. The ad plays in the SDK's own activity,
 * so its start and end are told to the UiController as the creation and destruction of the app's
 * activity, and the FlowRunner moves on when the ad ends.
 */
public class AdColonyManager {
    private final Activity activity;
    private final AdColonyStaticWrapper staticWrapper = new AdColonyStaticWrapper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Replaced wholesale by setConfig, so vics missing from a new config are dropped. fire() reads
     * it on the same thread.
     */
    private Map<String, FlowThirdPartyAdColonyConfig> config = new HashMap<String, FlowThirdPartyAdColonyConfig>();
    /**
     * The key the SDK was last configured with, compared against a new key to skip needless
     * reconfiguration.
     */
    private String configuredWith;
    private volatile AdColonyRewardListener rewardListener;
    // Main thread only.
    private boolean isRewardListenerAdded;
    /**
     * Copied from the config of the last fired flow, just before its ad is shown.
     */
    private boolean isNotifyRewards;

    public AdColonyManager(Activity activity) {
        this.activity = activity;
    }

    public interface AdColonyRewardListener {
        void onReward(String currency, int amount);
    }

    public void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    /**
     * Keyed by vic, as fire looks a flow up. Each flow is marked available while the SDK is
     * installed. The SDK is configured again only when the app id, the client options or the set
     * of zones change.
     */
    public void setConfig(Map<String, FlowThirdPartyAdColonyConfig> newConfig) {
        getObrorioThread().check();
        logger.d("setConfig");
        config = new HashMap<String, FlowThirdPartyAdColonyConfig>();
        String appId = null;
        String clientOptions = null;
        TreeSet<String> zoneIds = new TreeSet<String>();
        for (Map.Entry<String, FlowThirdPartyAdColonyConfig> e : newConfig.entrySet()) {
            // Cloned, so setIsAvailable marks only this manager's copy and not the caller's
            // config.
            FlowThirdPartyAdColonyConfig cfg = e.getValue().cloneConfig();
            config.put(e.getKey(), cfg);
            // The app id and client options come from the last entry in the map's iteration order,
            // while zone ids are collected from every entry.
            appId = cfg.getAppId();
            clientOptions = cfg.getClientOptions();
            // The TreeSet sorts and removes duplicates, so the key does not depend on map order.
            // Zones z2, z1, z1 give "[z1, z2]", and the key becomes "app|opts|[z1, z2]".
            zoneIds.add(cfg.getZoneId());
            cfg.setIsAvailable(staticWrapper.isAdColonySdkInstalled());
        }
        String key = appId + "|" + clientOptions + "|" + zoneIds;
        // Returns without configuring when the config is empty (appId stays null), when the SDK is
        // missing, or when the key is unchanged.
        if (appId == null || !staticWrapper.isAdColonySdkInstalled() || key.equals(configuredWith)) {
            return;
        }
        // Recorded before the posted configure runs, so a failed invoke is not retried for the
        // same key.
        configuredWith = key;
        final String finalAppId = appId;
        final String finalClientOptions = clientOptions;
        final String[] finalZoneIds = zoneIds.toArray(new String[0]);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                configure(finalAppId, finalClientOptions, finalZoneIds);
            }
        });
    }

    private void configure(String appId, String clientOptions, String[] zoneIds) {
        logger.v("configure", appId);
        try {
            AdColonyStaticWrapper.configureMethod.invoke(null, activity, clientOptions, appId, zoneIds);
            // The reward listener is added only once, however many times the SDK is reconfigured.
            if (!isRewardListenerAdded) {
                isRewardListenerAdded = true;
                Class<?> listenerClass = AdColonyStaticWrapper.adColonyV4VCListenerClass;
                // A dynamic proxy implements the SDK's listener interface, which is known only at
                // runtime. Only onAdColonyV4VCReward is acted on; every call returns null.
                Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] {listenerClass},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method.getName().equals("onAdColonyV4VCReward")) {
                                    onReward(args[0]);
                                }
                                return null;
                            }
                        });
                AdColonyStaticWrapper.addV4VCListenerMethod.invoke(null, listener);
            }
        } catch (IllegalAccessException e) {
            logger.e(e);
        } catch (InvocationTargetException e) {
            logger.e(e);
        }
    }

    private void onReward(Object reward) throws IllegalAccessException, InvocationTargetException {
        // The success flag, currency name and amount are read through reflected methods and
        // unboxed.
        boolean success = (Boolean) AdColonyStaticWrapper.rewardSuccessMethod.invoke(reward);
        String currency = (String) AdColonyStaticWrapper.rewardNameMethod.invoke(reward);
        int amount = (Integer) AdColonyStaticWrapper.rewardAmountMethod.invoke(reward);
        logger.d("reward " + success + " " + currency + " " + amount);
        AdColonyRewardListener listener = rewardListener;
        if (success && isNotifyRewards && listener != null) {
            listener.onReward(currency, amount);
        }
    }

    public void fire(String vic) {
        getObrorioThread().check();
        logger.d("fire");
        // An unknown vic is logged and shows no ad.
        final FlowThirdPartyAdColonyConfig cfg = config.get(vic);
        if (cfg == null) {
            logger.e("no AdColony configuration for the vic " + vic);
            return;
        }
        // The values are copied into finals here, so the main-thread task never reads the config
        // map.
        final String zoneId = cfg.getZoneId();
        final boolean isShowPrePopup = cfg.isShowPrePopup();
        final boolean isShowPostPopup = cfg.isShowPostPopup();
        final boolean notifyRewards = cfg.isNotifyRewards();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set before show(), so the reward callback for this ad sees this flow's choice.
                isNotifyRewards = notifyRewards;
                new AdColonyV4VAdWrapper(staticWrapper, zoneId, isShowPrePopup, isShowPostPopup)
                        .withListener(adListener).show();
            }
        });
    }

    private final AdColonyAdListenerWrapper adListener = new AdColonyAdListenerWrapper() {
        @Override
        public void onAdColonyAdStarted(AdColonyV4VAdWrapper ad) {
            // The ad's start and end are reported through the same UiController calls the SDK's
            // own activities use.
            UiControllerBufferedDecorator.getInstance().onSdkActivityCreated(activity.getClass());
        }

        @Override
        public void onAdColonyAdAttemptFinished(AdColonyV4VAdWrapper ad) {
            UiControllerBufferedDecorator.getInstance().onSdkActivityDestroyed(activity);
        }
    };

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
}
