package com.obrorio.android.views.webcontainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.obrorio.android.Obrorio;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.video.VideoManager;
import com.obrorio.android.views.UiControllerBufferedDecorator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen web container of a web flow: the page from the "url" extra under a navigation bar
 * page from "nav_bar_url". Both pages reach the activity through the one bridge object registered
 * as "Android". What the page chose is read by WebFlow after the activity is destroyed.
 */
public class WebContainerActivity extends Activity {
    private static final String JS_INTERFACE_NAME = "Android";
    private static final int NAV_BAR_HEIGHT_DP = 48;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private WebView webView;
    private String containerConfig;
    private String vic;
    // Set from the bridge (a WebView thread), read on the ObrorioThread after onDestroy.
    private volatile String flowId;
    private volatile String customerFlowId;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below; asking for a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getClass() is the runtime class, so the popup subclass reports itself here.
        UiControllerBufferedDecorator.getInstance().onSdkActivityCreated(getClass());

        // Any other value, null included, leaves the orientation to the manifest and theme.
        String orientation = getIntent().getStringExtra("allowed_orientation");
        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Missing extras stay null.
        containerConfig = getIntent().getStringExtra("container_config");
        vic = getIntent().getStringExtra("vic");
        String url = getIntent().getStringExtra("url");
        String navBarUrl = getIntent().getStringExtra("nav_bar_url");
        logger.v("url", url);
        logger.v("nav_bar_url", navBarUrl);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);

        // One bridge serves both pages, so a choice made in the nav bar or in the main page lands
        // in the same fields.
        Bridge bridge = new Bridge();
        WebView navBar = createWebView(bridge);
        // Dp to pixels, truncated: 48 × 2.0 = 96 px; 48 × 1.33 = 63.84, so 63 px.
        int navBarHeight = (int) (NAV_BAR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        container.addView(navBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, navBarHeight));
        webView = createWebView(bridge);
        // Height 0 with weight 1: the main page takes all the height the nav bar leaves.
        container.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // GONE frees the nav bar's height, so the main page fills the window.
        if (navBarUrl == null || navBarUrl.isEmpty()) {
            navBar.setVisibility(View.GONE);
        } else {
            navBar.loadUrl(navBarUrl);
        }
        // With no url the main page loads nothing.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView createWebView(Bridge bridge) {
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        // Links open inside the container, not in a browser; a "tpvideo:" link plays the offer
        // video at the rest of its URL.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final String prefix = VideoManager.VIDEO_URL_PREFIX + ":";
                // Returning false lets the WebView load any other URL itself.
                if (!url.startsWith(prefix)) {
                    return false;
                }
                final VideoManager videoManager = Obrorio.getVideoManager();
                // With no engine the link is only logged, yet still consumed below, so the page
                // never navigates to it.
                if (videoManager == null) {
                    logger.e("the engine is not running");
                } else {
                    // Playback starts on the engine thread, not on the WebView's thread; vic is
                    // read when the task runs.
                    ObrorioThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // The page has shown the offer already: no impression on start.
                            videoManager.open(url.substring(prefix.length()), vic, false);
                        }
                    });
                }
                return true;
            }
        });
        view.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
        return view;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the main page's history only; the nav bar's history is never walked.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the decorator is told once the activity is already
        // destroyed.
        UiControllerBufferedDecorator.getInstance().onSdkActivityDestroyed(this);
    }

    /**
     * Key of "selector_flows" the page chose, or null.
     */
    public String getFlowId() {
        // Null until the page calls selectFlow; a later call replaces an earlier choice.
        return flowId;
    }

    /**
     * App-defined flow the page asked for, or null.
     */
    public String getCustomerFlowId() {
        return customerFlowId;
    }

    /**
     * What the pages call. Runs on a WebView thread.
     */
    public class Bridge {
        /**
         * The flow's container_config (with its selector_flows), or null when it has none.
         */
        @JavascriptInterface
        public String getContainerConfig() {
            return containerConfig;
        }

        @JavascriptInterface
        public void selectFlow(String id) {
            logger.v("selectFlow", id);
            flowId = id;
        }

        @JavascriptInterface
        public void openCustomerFlow(String id) {
            logger.v("openCustomerFlow", id);
            customerFlowId = id;
        }

        /**
         * @param rewardsJson {"rewards":[{"reward_id":..,"amount":..,"completion_ids":"1,2"}]}
         */
        @JavascriptInterface
        public void issueRewards(String rewardsJson) {
            try {
                // Only text that parses as a JSON object reaches the decorator; other text is
                // logged and no reward is issued.
                UiControllerBufferedDecorator.getInstance().onSdkRewardIssued(new JSONObject(rewardsJson));
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        @JavascriptInterface
        public void close() {
            // The bridge runs off the UI thread; finish is posted so that it runs on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
