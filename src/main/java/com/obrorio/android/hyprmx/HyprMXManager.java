/*
 * Keeps the per-vic HyprMX configs and drives the wrapper's init and show calls from them. The
 * constructor checks once, by reflection, that the needed SDK classes and methods exist. A
 * changed, non-empty config from setConfig loads HyprMXWrapper reflectively and starts a repeating
 * init cycle on the ObrorioThread. Each run hands the wrapper the first config as the global node.
 * The wrapper reports availability back through setIsAvailable, which marks every node, and fire
 * shows an offer only for a vic whose node is marked available. setRewardListener builds static
 * listeners, and the offer-finished one clears isShowingOffer and re-inits at once.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Bridges the ObrorioThread and the HyprMX SDK, which is reached only through reflection on
 * HyprMXWrapper, so the code still loads and runs when the SDK classes are absent. Config changes,
 * firing and cycle state are handled on the ObrorioThread; SDK calls go to the main looper.
 */
public class HyprMXManager {
    private Activity activity;

    /**
     * The SDK check runs only here, so isHyprMXInstalled is fixed for the life of the instance.
     */
    public HyprMXManager (Activity activity) {

        this.activity = activity;

        isHyprMXInstalled = validateHyprMXSdkInstalled();
    }
    /**
     * Static, so they are shared by every instance and the latest setRewardListener call wins;
     * both stay null until it runs.
     */
    private static HyprMXRewardListener rewardListener;
    private static HyprMXOfferFinishedListener offerFinishedListener;
    /**
     * Keyed by vic; setConfig replaces it with a map of per-node cloneConfig copies, never with
     * the caller's map.
     */
    private Map<String, FlowThirdPartyHyprMXConfig> config = new HashMap<String, FlowThirdPartyHyprMXConfig>();
    /**
     * Its availability interval sets the re-run delay, and it is the config passed to the
     * wrapper's init.
     */
    private FlowThirdPartyHyprMXConfig globalConfigNode;
    private boolean isHyprMXInstalled;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Volatile because these are written on the ObrorioThread and read from Runnables on the main
     * thread.
     */
    private volatile Object hyprMxWrapperObj;
    private volatile Class hyprMXWrapperClass = null;
    private volatile Method initMethod = null;
    private volatile Method showMethod = null;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the ObrorioThread: set in fire, cleared by the offer-finished
     * listener or by a failed show.
     */
    private boolean isShowingOffer = false;

    /**
     * Must run on the ObrorioThread; check() enforces this. An equal config is ignored, so an
     * unchanged config never restarts the polling cycle.
     */
    public void setConfig(Map<String, FlowThirdPartyHyprMXConfig> config) {
        getObrorioThread().check();
        logger.d("setConfig");
        if (areConfigsEqual(this.config, config)) {
            logger.d("nothing to do");
        }
        else {
            this.config = cloneConfig(config);

            // The wrapper is loaded at most once, on the first non-empty config; later configs
            // reuse the same wrapper object.
            if (hyprMXWrapperClass == null && this.config.size() > 0) {
                initWrapper();
            }

            // Bumping the static cycleId makes any pending re-run from the previous cycle see a
            // mismatch and stop, also when the new config is empty.
            ++cycleId;
            if (this.config.size() > 0) {
                init(cycleId, activity);
            }
        }
    }

    /**
     * Called by the wrapper on the ObrorioThread; the flag lands on every node, so all vics share
     * one availability state, and an empty config makes this a no-op.
     */
    public void setIsAvailable(boolean isAvailable) {
        getObrorioThread().check();
        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> e : config.entrySet()) {
            FlowThirdPartyHyprMXConfig node = e.getValue();
            node.setIsAvailable(isAvailable);
        }
    }

    /**
     * Set on the first init run that reaches the SDK and never cleared; fire refuses to show until
     * then.
     */
    private boolean isInitialized;


    /**
     * Static, so a setConfig on any instance ends the pending cycles of all instances.
     */
    private static int cycleId = 0;
    /**
     * The cycleId parameter shadows the static field; the re-run check compares it against
     * HyprMXManager.cycleId explicitly.
     */
    private void init(final int cycleId, final Activity activity) {
        getObrorioThread().check();
        logger.d("init");
        // While an offer is on screen, re-init is skipped, but the delayed re-run below is still
        // posted so the polling resumes once the offer is finished.
        if (isShowingOffer) {
            logger.d("hyprmx - init - skip while showing offer");
        }
        else if (!isHyprMXInstalled) {
            logger.d("sdk is not found");
            // Returning here also skips posting the re-run, so no cycle continues when the SDK is
            // absent.
            return;
        }
        else {
            isInitialized = true;

            Iterator<FlowThirdPartyHyprMXConfig> iterator = config.values().iterator();

            if (iterator.hasNext()) {
                // HashMap iteration order is unspecified, so with several vics the chosen global
                // node is arbitrary.
                globalConfigNode = iterator.next();
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.d("init " + String.valueOf(initMethod));
                        // The activity is passed where the wrapper expects a Context.
                        initMethod.invoke(hyprMxWrapperObj, activity, HyprMXManager.this, globalConfigNode);
                    } catch (IllegalAccessException e) {
                        logger.e(e);
                    } catch (InvocationTargetException e) {
                        logger.e(e);
                    }
                }
            });
        }

        // re-run periodically until a newer config starts another cycle
        ObrorioThread.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (HyprMXManager.cycleId == cycleId) {
                    init(cycleId, activity);
                }
            }
        }, globalConfigNode.getAvailabilityInterval().intValue() * 1000);
    }

    /**
     * Each lookup returns on failure, leaving the fields after it null; a constructor failure is
     * only printed, leaving hyprMxWrapperObj null.
     */
    private void initWrapper() {
        if (isHyprMXInstalled) {
            try {
                hyprMXWrapperClass = Class.forName("com.obrorio.android.hyprmx.HyprMXWrapper");
            } catch (ClassNotFoundException e) {
                logger.d("HyprMXWrapperClass wrapper class not found");
                return;
            }
            try {
                // The parameter types must match HyprMXWrapper.init(Context, HyprMXManager,
                // FlowThirdPartyHyprMXConfig) exactly, or getMethod throws.
                initMethod = hyprMXWrapperClass.getMethod("init", Context.class, HyprMXManager.class, FlowThirdPartyHyprMXConfig.class );
            } catch (NoSuchMethodException e) {
                logger.d("initMethod method not found");
                return;
            }
            try {
                showMethod = hyprMXWrapperClass.getMethod("show", HyprMXManager.class, Context.class);
            } catch (NoSuchMethodException e) {
                logger.d("showMethod method not found");
                return;
            }

            try {
                hyprMxWrapperObj = hyprMXWrapperClass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        else {
            logger.e("Could not find HyprMXWrapper class");
        }
    }

    public boolean isSdkInstalled() {
        return isHyprMXInstalled;
    }

    /**
     * Both listeners are rebuilt on every call; the reward listener simply forwards to the given
     * listener, captured here.
     */
    public void setRewardListener(final HyprMXRewardListener listener) {

        rewardListener = (new HyprMXRewardListener() {
            public void onReward(String currency, int amount) {
                listener.onReward(currency, amount);
            }
        });

        offerFinishedListener = new HyprMXOfferFinishedListener() {
            @Override
            public void onOfferFinished() {

                // Returns to the ObrorioThread before clearing isShowingOffer, because that flag
                // is read and written only there.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        isShowingOffer = false;

                        // Re-inits straight away so a fresh presentation is prepared after the
                        // offer closes, before the cycleId loop's next re-run.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initMethod.invoke(hyprMxWrapperObj, activity, HyprMXManager.this, globalConfigNode);
                                } catch (IllegalAccessException e) {
                                    logger.e(e);
                                } catch (InvocationTargetException e) {
                                    logger.e(e);
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * Returns null until setRewardListener has run.
     */
    public static HyprMXRewardListener getRewardListener() {
        return rewardListener;
    }

    public static HyprMXOfferFinishedListener getOfferFinishedListener() {
        return offerFinishedListener;
    }

    public interface HyprMXRewardListener {
        void onReward(String currency, int amount);
    }

    public interface HyprMXOfferFinishedListener {
        void onOfferFinished();
    }

    /**
     * vic selects the per-vic config, which must be available; the show call itself uses the
     * shared wrapper state.
     */
    public void fire(String vic) {
        getObrorioThread().check();
        logger.d("HyprMX.fire");
        // Checks run in order: initialization first, then SDK presence, then the vic's own config
        // and availability.
        if (!isInitialized) {
            logger.e("HyprMX hasn't been initialized");
        }
        else if (!isHyprMXInstalled) {
            logger.e("no HyprMX SDK was provided, skip");
        }
        else {
            FlowThirdPartyHyprMXConfig vicConfig = config.get(vic);
            if (vicConfig == null) {
                // A missing config logs both this and the next message before returning.
                logger.e("hyprmx - no HyprMX configuration for the vic " + vic);
            }
            if (vicConfig == null || !vicConfig.isAvailable()) {
                logger.e("hyprmx - not available, something went wrong");
                return;
            }

            // Set before posting, so an init run on the ObrorioThread in the meantime skips
            // re-initializing.
            isShowingOffer = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wrapper checks its own offersAvailable flag, so this can return
                        // without showing anything and without throwing.
                        showMethod.invoke(hyprMxWrapperObj, HyprMXManager.this, activity);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        // Nothing was shown, so no offer-finished call will clear the flag.
                        getObrorioThread().post(new Runnable() {
                            @Override
                            public void run() {
                                isShowingOffer = false;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns true only if every listed class and method signature resolves; the first missing one
     * makes it false.
     */
    private boolean validateHyprMXSdkInstalled() {
        boolean isHyprInstalled = true;
        try {
            Class hyprMXHelperClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper");
            Class hyprMXPresentationClass = Class.forName("com.hyprmx.android.sdk.HyprMXPresentation");
            Class.forName("com.hyprmx.android.sdk.HyprMXReward");
            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder");
            Class hyprMXOfferClass = Class.forName("com.hyprmx.android.sdk.api.data.Offer");
            Class hyprMXOffersAvailableResponseClass = Class.forName("com.hyprmx.android.sdk.api.data.OffersAvailableResponse");

            Class hyprMXListenerClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener");
            Class hyprMXOnOffersAvailableResponseListenerClass = Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener");

            hyprMXHelperClass.getMethod("getInstance", Context.class, String.class, String.class, String.class);
            hyprMXHelperClass.getMethod("getInstance");
            hyprMXHelperClass.getMethod("handleOnCreate", Activity.class, Bundle.class);
            hyprMXHelperClass.getMethod("processActivityResult", Activity.class, int.class, int.class, Intent.class, hyprMXListenerClass);
            hyprMXHelperClass.getMethod("handleOnBackPressed");

            hyprMXPresentationClass.getMethod("prepare", hyprMXOnOffersAvailableResponseListenerClass);
            hyprMXPresentationClass.getMethod("show", Context.class);
            hyprMXPresentationClass.getMethod("setRewards", List.class);

            hyprMXOnOffersAvailableResponseListenerClass.getMethod("onOffersAvailable", hyprMXOffersAvailableResponseClass);
            hyprMXOnOffersAvailableResponseListenerClass.getMethod("onNoOffersAvailable", hyprMXOffersAvailableResponseClass);
            hyprMXOnOffersAvailableResponseListenerClass.getMethod("onError", int.class);


            hyprMXListenerClass.getMethod("onOfferCompleted", hyprMXOfferClass);
            hyprMXListenerClass.getMethod("onOfferCancelled", hyprMXOfferClass);
            hyprMXListenerClass.getMethod("onNoContentAvailable");
            hyprMXListenerClass.getMethod("onUserOptedOut");


        } catch (ClassNotFoundException e) {
            isHyprInstalled = false;
            logger.d("One of the HyprMX Classes not found");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            isHyprInstalled = false;
            logger.d("One of the HyprMX Methods not found");
            e.printStackTrace();
        }

        return isHyprInstalled;
    }

    private static Map<String, FlowThirdPartyHyprMXConfig> cloneConfig(Map<String, FlowThirdPartyHyprMXConfig> config) {
        // Keys are kept as they are; each value is replaced by its own cloneConfig result.
        HashMap<String, FlowThirdPartyHyprMXConfig> ret = new HashMap<String, FlowThirdPartyHyprMXConfig>();
        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> e : config.entrySet()) {
            String vic = e.getKey();
            FlowThirdPartyHyprMXConfig value = e.getValue();
            ret.put(vic, value.cloneConfig());
        }
        return ret;
    }

    /**
     * True only when sizes match and every key of config1 maps in config2 to an equal node. With
     * equal sizes this also means the key sets match. For example, {a:x} and {b:x} both have size
     * 1, but get("a") on the second is null, so the result is false.
     */
    private static boolean areConfigsEqual(Map<String, FlowThirdPartyHyprMXConfig> config1, Map<String, FlowThirdPartyHyprMXConfig> config2) {
        boolean equal = false;
        if (config1.size() == config2.size()) {
            for (Map.Entry<String, FlowThirdPartyHyprMXConfig> e : config1.entrySet()) {
                String vic = e.getKey();
                FlowThirdPartyHyprMXConfig value = e.getValue();
                FlowThirdPartyHyprMXConfig otherValue = config2.get(vic);
                if (otherValue == null || !value.equals(otherValue)) {
                    return equal;
                }
            }
            equal = true;
        }
        return equal;
    }

    /**
     * Static and protected, so subclasses can supply a different thread.
     */
    protected static ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
}
