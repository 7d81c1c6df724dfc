package com.applovin.impl.adview;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Stand-in for the ad SDK's video view (the ad SDK is an ad service and is not rebuilt):
 * a SurfaceView that opens a video file in a MediaPlayer and reports a file it can't open
 * to its error listener.
 */
public class AppLovinVideoView extends SurfaceView {
    private MediaPlayer.OnErrorListener onErrorListener;

    public AppLovinVideoView(Context context) {
        super(context);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**
     * Opens the file in a new player that prepares asynchronously. Player errors go to this
     * view's error listener until the prepared listener sets its own.
     */
    public MediaPlayer open(String path, MediaPlayer.OnPreparedListener onPrepared) {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(onPrepared);
        mp.setOnErrorListener(onErrorListener);
        try {
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (IOException e) {
            onErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        return mp;
    }

    public void setVideoSize(int width, int height) {
        getHolder().setFixedSize(width, height);
    }
}
