package com.applovin.adview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.impl.adview.AppLovinVideoView;
import com.applovin.impl.adview.u;
import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the ad SDK's full-screen video interstitial activity (the ad SDK is an ad service
 * and is not rebuilt). It builds its views in code, plays the video file named by the intent extra
 * EXTRA_VIDEO, and runs the listener classes b, c, d, g, i, l and m as the ad SDK's activity
 * would. Where the work of a method is the ad SDK's own, the method only notes in calls that it ran.
 */
public class AppLovinInterstitialActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_VIDEO = "video";

    WeakReference<MediaPlayer> E;
    /** Video duration in whole seconds. */
    int t;
    AppLovinVideoView w;
    /** Close button, shown by f(). */
    u x;
    /** Mute button. */
    u z;
    AppLovinAdImpl g;
    /** Set once the display has been reported. */
    boolean i;
    final AppLovinLogger d = new AppLovinLogger();

    /** Names of the methods that ran, in order. */
    public final List<String> calls = new ArrayList<String>();

    private final i displayListener = new i(this);
    private MediaPlayer player;
    private boolean muted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        w = new AppLovinVideoView(this);
        root.addView(w, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        x = new u(this, "Close");
        x.setVisibility(View.GONE);
        x.setOnClickListener(this);
        root.addView(x, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        z = new u(this, "Mute");
        z.setOnClickListener(this);
        root.addView(z, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        setContentView(root);

        w.setOnErrorListener(new l(this));
        player = w.open(getIntent().getStringExtra(EXTRA_VIDEO), new b(this));
        displayListener.adDisplayed(new AppLovinAdImpl());
    }

    @Override
    protected void onDestroy() {
        displayListener.adHidden(g);
        player.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        runOnUiThread(new g(this, (u) v));
    }

    /** Whether the video plays without sound. */
    boolean d() {
        return muted;
    }

    void n() {
        calls.add("n");
    }

    void i() {
        calls.add("i");
    }

    void p() {
        calls.add("p");
    }

    /** Starts the prepared video. */
    void g() {
        calls.add("g");
        E.get().start();
    }

    /** Shows the close button. */
    void f() {
        calls.add("f");
        x.setVisibility(View.VISIBLE);
    }

    /** Close button clicked: ends the activity. */
    void j() {
        calls.add("j");
        finish();
    }

    /** Mute button clicked: turns the sound off or on. */
    void l() {
        calls.add("l");
        muted = !muted;
        z.setText(muted ? "Unmute" : "Mute");
        MediaPlayer mp = E == null ? null : E.get();
        if (mp != null) {
            float volume = muted ? 0 : 1;
            mp.setVolume(volume, volume);
        }
    }

    void a(int requestCode, UUID requestId) {
        calls.add("a(" + requestCode + "," + requestId + ")");
    }

    /** The ad is displayed. */
    void a(AppLovinAd ad) {
        calls.add("a(ad)");
        i = true;
    }

    /** The ad is hidden. */
    void c(AppLovinAd ad) {
        calls.add("c(ad)");
    }
}
