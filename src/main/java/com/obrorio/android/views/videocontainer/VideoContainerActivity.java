/*
 * Builds a full-screen player from a Config read out of the intent extras, then drives it from a
 * main-thread ticker that polls the playback position every quarter second. The ticker and the
 * player callbacks decide when the completion pixel fires, when the close button appears and when
 * the endcap web page covers the video. Each pixel or invalid-file report goes through
 * callVideoManager, which posts it to the ObrorioThread. Creation and destruction are reported to
 * UiControllerBufferedDecorator, and onDestroy removes the ticker.
 */
package com.obrorio.android.views.videocontainer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obrorio.android.Obrorio;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.video.OfferVideoDataConfig;
import com.obrorio.android.video.VideoManager;
import com.obrorio.android.views.UiControllerBufferedDecorator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a downloaded offer video (started by VideoManager.open). The close control shows once
 * the playback passes exit_delay; after the video ends the endcap page (ec_url) covers it. Pixels
 * and invalid files are reported to the running engine's VideoManager on the ObrorioThread.
 */
public class VideoContainerActivity extends Activity {
    /**
     * Polling period of the ticker, so a position threshold is noticed up to about 250 ms after it
     * is crossed; a 5 s exit delay shows the close button between 5000 and roughly 5250 ms.
     */
    private static final int TICK_MS = 250;
    private static final String FONT_AWESOME_CLOSE_GLYPH = "\uf00d";

    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private Handler handler = new Handler(Looper.getMainLooper());
    private Config config;
    private OfferVideoDataConfig meta;
    private VideoView videoView;
    private TextView countdownView;
    private Button closeButton;
    /**
     * Set on the first tick past completion_time so the completion pixel fires only once per
     * activity.
     */
    private boolean isCompletionReported;
    /**
     * Limits the endcap click pixel to the first finger lift on the endcap page.
     */
    private boolean isEndcapClicked;

    /**
     * Runs on the main looper and reposts itself after each tick, so it keeps running until
     * onDestroy removes it; nothing in onTick stops it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            onTick();
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reported before the config is read, so listeners see the creation even when loading
        // fails and the activity finishes at once; onDestroy then reports the matching
        // destruction.
        UiControllerBufferedDecorator.getInstance().onSdkActivityCreated(getClass());
        // A malformed config finishes the activity before any view exists, and the return means
        // the ticker is never posted.
        try {
            config = Config.loadFromBundle(getIntent().getExtras());
        } catch (JSONException e) {
            logger.e(e);
            finish();
            return;
        }
        meta = config.videoMetaInfo;

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);

        videoView = new VideoView(this);
        container.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click pixel url is built for each tap from vic, and every tap fires it;
                // unlike the completion and endcap pixels, there is no once-only flag.
                final String url = meta.getCkUrl(config.vic);
                callVideoManager(new VideoManagerCall() {
                    @Override
                    public void run(VideoManager videoManager) {
                        videoManager.fireVideoPixel(url);
                    }
                });
            }
        });

        countdownView = new TextView(this);
        countdownView.setTextColor(Color.WHITE);
        countdownView.setBackgroundColor(0x99000000);
        countdownView.setPadding(16, 8, 16, 8);
        // Hidden entirely when the meta disables the countdown; onTick then leaves its text
        // untouched as well.
        countdownView.setVisibility(meta.getUseCountdownFlag() ? View.VISIBLE : View.GONE);
        container.addView(countdownView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        closeButton = new Button(this);
        File font = new File(config.fontAwesomeFilePath);
        // The icon font is used only when a path was given and the file exists; otherwise the
        // button falls back to the word Close.
        if (!config.fontAwesomeFilePath.isEmpty() && font.exists()) {
            closeButton.setTypeface(Typeface.createFromFile(font));
            closeButton.setText(FONT_AWESOME_CLOSE_GLYPH);
        } else {
            closeButton.setText("Close");
        }
        // Starts hidden; onTick or the end of playback reveals it, and onBackPressed ignores
        // presses until then.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        container.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener; the video url is reported invalid and the activity
                // closes.
                logger.e("cannot play " + config.videoFilePath + " (" + what + ", " + extra + ")");
                final String videoUrl = meta.getVideoUrl();
                callVideoManager(new VideoManagerCall() {
                    @Override
                    public void run(VideoManager videoManager) {
                        videoManager.markVideoAsInvalid(videoUrl);
                    }
                });
                finish();
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The container is reached through the close button's parent, which is the
                // FrameLayout set as the content view.
                showEndcap((FrameLayout) closeButton.getParent());
            }
        });
        videoView.setVideoPath(config.videoFilePath);
        videoView.start();

        // The impression pixel fires once at start, and only when the config asks for it and the
        // url is not empty.
        final String impressionUrl = meta.getToiUrl(config.vic);
        if (config.shouldFireImpressionOnStart && !impressionUrl.isEmpty()) {
            callVideoManager(new VideoManagerCall() {
                @Override
                public void run(VideoManager videoManager) {
                    videoManager.fireVideoPixel(impressionUrl);
                }
            });
        }
        // The first tick runs on a later pass of the main loop, after onCreate has returned.
        handler.post(ticker);
    }

    /**
     * Fires the completion pixel once the playback reaches completion_time, shows the close control
     * past exit_delay and updates the countdown.
     */
    private void onTick() {
        int positionMs = videoView.getCurrentPosition();
        // completion_time is in seconds and the position in ms, so a value of 15 fires at 15000 ms
        // or later. Every later tick also passes the threshold, and the flag keeps the pixel to
        // one call.
        if (!isCompletionReported && positionMs >= meta.getCompletionTimeSecs() * 1000) {
            isCompletionReported = true;
            final String url = meta.getCnUrl(config.vic);
            callVideoManager(new VideoManagerCall() {
                @Override
                public void run(VideoManager videoManager) {
                    videoManager.fireCompletionPixel(url);
                }
            });
        }
        // Repeated on every tick without a flag; a zero exit_delay shows the button on the first
        // tick.
        if (positionMs >= meta.getExitDelaySecs() * 1000) {
            closeButton.setVisibility(View.VISIBLE);
        }
        if (meta.getUseCountdownFlag()) {
            // A positive duration from the meta wins; otherwise the player's duration, cut to
            // whole seconds, is used. Example: duration 30 at position 12400 ms shows the text
            // followed by 18, and Math.max keeps it at 0 past the end.
            int durationSecs = meta.getDurationSecs() > 0 ? meta.getDurationSecs() : videoView.getDuration() / 1000;
            countdownView.setText(meta.getCdText() + " " + Math.max(0, durationSecs - positionMs / 1000));
        }
    }

    private void showEndcap(FrameLayout container) {
        // Once the video ends, the close button shows and the countdown goes away, even when there
        // is no endcap url.
        closeButton.setVisibility(View.VISIBLE);
        countdownView.setVisibility(View.GONE);
        String endcapUrl = meta.getEcUrl(config.vic);
        if (endcapUrl.isEmpty()) {
            return;
        }
        WebView endcap = new WebView(this);
        endcap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP counts, and only the first one; returning false leaves the touch
                // to the WebView, so the page still receives it.
                if (event.getAction() == MotionEvent.ACTION_UP && !isEndcapClicked) {
                    isEndcapClicked = true;
                    final String url = meta.getEcCkUrl(config.vic);
                    callVideoManager(new VideoManagerCall() {
                        @Override
                        public void run(VideoManager videoManager) {
                            videoManager.fireEndcapPixel(url, new VideoManager.FirePixelCallback() {
                                @Override
                                public void onPixelFired(JSONObject data) {
                                    // The endcap pixel's answer is only logged at verbose level;
                                    // nothing else depends on it.
                                    logger.v("endcap pixel answer", data);
                                }
                            });
                        }
                    });
                }
                return false;
            }
        });
        endcap.loadUrl(endcapUrl);
        // Below the close control, which stays on top.
        container.addView(endcap, container.indexOfChild(closeButton));
    }

    @Override
    public void onBackPressed() {
        // Leaving is allowed only once the close control shows.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            // The null check covers onCreate returning early on a bad config, before the button
            // exists.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the self-reposting ticker before the activity is torn down, so no further tick
        // is queued after destruction.
        handler.removeCallbacks(ticker);
        super.onDestroy();
        // Listeners receive this activity instance itself, on the ObrorioThread, after
        // super.onDestroy has run.
        UiControllerBufferedDecorator.getInstance().onSdkActivityDestroyed(this);
    }

    private interface VideoManagerCall {
        void run(VideoManager videoManager);
    }

    /**
     * VideoManager runs only on the ObrorioThread.
     */
    private void callVideoManager(final VideoManagerCall call) {
        // The engine's VideoManager is looked up at call time; when it is null, the report is
        // dropped with an error log, not queued.
        final VideoManager videoManager = Obrorio.getVideoManager();
        if (videoManager == null) {
            logger.e("the engine is not running");
            return;
        }
        // The lookup happens on the calling main thread, but the call itself runs later on the
        // ObrorioThread, in posting order.
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                call.run(videoManager);
            }
        });
    }

    /**
     * What VideoManager hands to the activity, carried in the intent's extras as one JSON text.
     */
    public static class Config {
        /**
         * All fields travel as one JSON string under this single extras key; saveToBundle and
         * loadFromBundle must use the same key names.
         */
        private static final String BUNDLE_KEY = "video_container_config";
        private static final String KEY_VIC = "vic";
        private static final String KEY_FIRE_IMPRESSION_ON_START = "fire_impression_on_start";
        private static final String KEY_FONT_AWESOME_FILE_PATH = "font_awesome_file_path";
        private static final String KEY_VIDEO_FILE_PATH = "video_file_path";
        private static final String KEY_VIDEO_META_INFO = "video_meta_info";

        private String vic;
        private boolean shouldFireImpressionOnStart;
        /**
         * Defaults to "" so that a Config without a font still saves a string here; onCreate
         * treats "" as no font.
         */
        private String fontAwesomeFilePath = "";
        private String videoFilePath;
        private OfferVideoDataConfig videoMetaInfo;

        public void setVic(String vic) {
            this.vic = vic;
        }

        public void setShouldFireImpressionOnStart(boolean shouldFireImpressionOnStart) {
            this.shouldFireImpressionOnStart = shouldFireImpressionOnStart;
        }

        /**
         * @param fontAwesomeFilePath absolute path of the icon font, "" when there is none
         */
        public void setFontAwesomeFilePath(String fontAwesomeFilePath) {
            this.fontAwesomeFilePath = fontAwesomeFilePath;
        }

        public void setVideoFilePath(String videoFilePath) {
            this.videoFilePath = videoFilePath;
        }

        public void setVideoMetaInfo(OfferVideoDataConfig videoMetaInfo) {
            this.videoMetaInfo = videoMetaInfo;
        }

        public void saveToBundle(Bundle bundle) throws JSONException {
            JSONObject json = new JSONObject();
            json.put(KEY_VIC, vic);
            json.put(KEY_FIRE_IMPRESSION_ON_START, shouldFireImpressionOnStart);
            json.put(KEY_FONT_AWESOME_FILE_PATH, fontAwesomeFilePath);
            json.put(KEY_VIDEO_FILE_PATH, videoFilePath);
            // The meta is carried as its JSON text, and loadFromBundle wraps it in a DummyJson to
            // build a new OfferVideoDataConfig.
            json.put(KEY_VIDEO_META_INFO, new JSONObject(videoMetaInfo.toJSONString()));
            bundle.putString(BUNDLE_KEY, json.toString());
        }

        static Config loadFromBundle(Bundle bundle) throws JSONException {
            // The org.json getters throw JSONException on a missing or mistyped key, which
            // onCreate turns into finish().
            JSONObject json = new JSONObject(bundle.getString(BUNDLE_KEY));
            Config config = new Config();
            config.vic = json.getString(KEY_VIC);
            config.shouldFireImpressionOnStart = json.getBoolean(KEY_FIRE_IMPRESSION_ON_START);
            config.fontAwesomeFilePath = json.getString(KEY_FONT_AWESOME_FILE_PATH);
            config.videoFilePath = json.getString(KEY_VIDEO_FILE_PATH);
            config.videoMetaInfo = new OfferVideoDataConfig(new DummyJson(json.getJSONObject(KEY_VIDEO_META_INFO)));
            return config;
        }
    }
}
