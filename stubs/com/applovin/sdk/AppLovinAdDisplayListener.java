package com.applovin.sdk;

/**
 * Stand-in for the ad SDK's display listener (the ad SDK is an ad service and is not rebuilt).
 */
public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
