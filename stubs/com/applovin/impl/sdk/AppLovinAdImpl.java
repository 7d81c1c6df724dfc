package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAd;

/**
 * Stand-in for the ad SDK's ad implementation (the ad SDK is an ad service and is not rebuilt).
 */
public class AppLovinAdImpl implements AppLovinAd {
}
