/*
 * Runs on the main thread, invoked reflectively by HyprMXManager. init reuses or recreates the
 * HyprMXHelper singleton depending on distributor, property and sid. It then builds a new
 * presentation, prepares it with a listener that reports offer availability back to the manager on
 * the ObrorioThread, and sets a single reward taken from the config. show opens
 * HyprMXActivityWrapper only when the latest prepare reported offers, then marks offers as used
 * up.
 */
package com.obrorio.android.hyprmx;

import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.HyprMXReward;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;
import com.obrorio.android.Obrorio;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;

public class HyprMXWrapper {
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Null until the first init, so the first call always builds a new helper.
     */
    private String globalCacheKey;
    FlowThirdPartyHyprMXConfig config = null;

    /**
     * Null before the first prepare result, so the first result always reaches setIsAvailable;
     * after that the manager is told only on a change.
     */
    Boolean offersAvailable;

    /**
     * Static and replaced on every init, so getPresentation returns the one from the latest init,
     * or null before any init.
     */
    private static HyprMXPresentation _presentation = null;

    public void init(Context activity, final HyprMXManager hyprMXManager, FlowThirdPartyHyprMXConfig config) {
        this.config = config;
        HyprMXHelper helper;
        // reuse the helper instance while distributor, property and sid stay the same
        String cacheKey = config.getDistributorId() + config.getPropertyId() + Obrorio.getSid();
        logger.d("hyprmx - cachekey " + cacheKey + " global " + globalCacheKey);
        if (cacheKey.equals(globalCacheKey) && HyprMXHelper.getInstance() != null) {
            helper = HyprMXHelper.getInstance();
        } else {
            if (HyprMXHelper.getInstance() != null) {
                logger.d("hyprmx - resetInstance");
                // An instance built from other values is reset before a new one is requested with
                // the current values.
                HyprMXHelper.resetInstance();
            }
            helper = HyprMXHelper.getInstance(activity, config.getDistributorId(), config.getPropertyId(), Obrorio.getSid());
            globalCacheKey = cacheKey;
        }
        logger.d("hyprmx - getInstance " + helper);

        _presentation = new HyprMXPresentation();
        _presentation.prepare(new OfferHolder.OnOffersAvailableResponseReceivedListener() {
            @Override
            public void onOffersAvailable(final OffersAvailableResponse response) {
                // The hop is needed because setIsAvailable calls check(), which requires the
                // ObrorioThread.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onOffersAvailable");
                        if (offersAvailable == null || !offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - true");
                            hyprMXManager.setIsAvailable(true);
                        }
                        offersAvailable = true;
                    }
                });
            }

            @Override
            public void onNoOffersAvailable(OffersAvailableResponse response) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onNoOffersAvailable");
                        if (offersAvailable == null || offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - false");
                            hyprMXManager.setIsAvailable(false);
                        }
                        offersAvailable = false;
                    }
                });
            }

            @Override
            public void onError(int i) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onError");
                        logger.e("hyprmx - presentation error");
                        if (offersAvailable == null || offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - false");
                            hyprMXManager.setIsAvailable(false);
                        }
                        offersAvailable = false;
                    }
                });
            }
        });

        HyprMXReward reward = new HyprMXReward(0,
                Float.valueOf(config.getCurrencyValue()), config.getCurrencyMax(),
                config.getCurrencyTitle(), -1);
        ArrayList<HyprMXReward> rewards = new ArrayList<HyprMXReward>();
        rewards.add(reward);

        _presentation.setRewards(rewards);
    }

    public static HyprMXPresentation getPresentation() {
        return _presentation;
    }

    public void show(final HyprMXManager hyprMXManager, Context activity) {
        // Boolean.TRUE.equals treats null, meaning no prepare result yet, as not available.
        if (Boolean.TRUE.equals(offersAvailable)) {
            Intent intent = new Intent(activity, HyprMXActivityWrapper.class);
            activity.startActivity(intent);
            // Clears availability right after starting the activity, so a second fire fails until
            // a later prepare reports offers again.
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    logger.d("hyprmx - setIsAvailable - false");
                    offersAvailable = false;
                    hyprMXManager.setIsAvailable(false);
                }
            });
        } else {
            logger.e("hyprmx - no offers to show");
        }
    }

    public ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
}
