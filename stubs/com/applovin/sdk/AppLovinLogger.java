package com.applovin.sdk;

import android.util.Log;

/**
 * Stand-in for the ad SDK's logger (the ad SDK is an ad service and is not rebuilt):
 * writes to android.util.Log.
 */
public class AppLovinLogger {
    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
