/*
 * Handles the media player's prepared callback for the interstitial activity by storing the
 * player, setting volume, recording the duration, sizing and attaching the video surface, and
 * installing error listener c, then calling n(), i(), p() and g() in that order.
 */
package com.applovin.adview;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

class b implements MediaPlayer.OnPreparedListener {
    final AppLovinInterstitialActivity a;

    b(AppLovinInterstitialActivity activity) {
        this.a = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.a.E = new WeakReference<>(mp);
        // Volume is 0 when d() returns true, otherwise 1, the top of setVolume's range.
        int volume = this.a.d() ? 0 : 1;
        mp.setVolume(volume, volume);
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        // getDuration is in milliseconds and toSeconds truncates, so 4,900 ms becomes 4.
        this.a.t = (int) TimeUnit.MILLISECONDS.toSeconds(mp.getDuration());
        this.a.w.setVideoSize(videoWidth, videoHeight);
        mp.setDisplay(this.a.w.getHolder());
        mp.setOnErrorListener(new c(this));
        this.a.n();
        this.a.i();
        this.a.p();
        this.a.g();
    }
}
