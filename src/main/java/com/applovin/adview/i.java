/*
 * Display listener for the interstitial activity: on display it stores the ad and forwards it to
 * a(...) unless flag i is set; on hide it forwards to c(...).
 */
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

class i implements AppLovinAdDisplayListener {
    final AppLovinInterstitialActivity a;

    i(AppLovinInterstitialActivity activity) {
        this.a = activity;
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        // The cast fails with ClassCastException for any other AppLovinAd implementation.
        this.a.g = (AppLovinAdImpl) appLovinAd;
        if (!this.a.i) {
            this.a.a(appLovinAd);
        }
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        this.a.c(appLovinAd);
    }
}
