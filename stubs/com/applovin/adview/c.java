package com.applovin.adview;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's media player error listener (the ad SDK is an ad service and is
 * not rebuilt): posts d to the main thread.
 */
class c implements MediaPlayer.OnErrorListener {
    final b a;

    c(b owner) {
        this.a = owner;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        new Handler(Looper.getMainLooper()).post(new d(this, what, extra));
        return true;
    }
}
