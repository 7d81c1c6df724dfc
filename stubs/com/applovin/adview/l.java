package com.applovin.adview;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's video view error listener (the ad SDK is an ad service and is not
 * rebuilt): posts m to the main thread.
 */
class l implements MediaPlayer.OnErrorListener {
    final AppLovinInterstitialActivity a;

    l(AppLovinInterstitialActivity activity) {
        this.a = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        new Handler(Looper.getMainLooper()).post(new m(this, what, extra));
        return true;
    }
}
