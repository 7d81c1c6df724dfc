package com.applovin.sdk;

/**
 * Stand-in for the ad SDK's ad type (the ad SDK is an ad service and is not rebuilt).
 */
public interface AppLovinAd {
}
