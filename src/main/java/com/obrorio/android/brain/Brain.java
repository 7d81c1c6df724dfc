/*
 * Drives a JavaScript rules script that arrives as a downloadable asset. Each asset update stores
 * the new bytes and rebuilds the WebView, and the script's onReady callback unlocks calls.
 * setConfig and setSystemInfo supply the JSON that calculateCurrentFlow and onStateChange splice
 * into an input string. The script pulls that string by id through getInputParams and answers
 * through onResult. processResult then forwards any config or dirty-event changes to the
 * registered listener and returns the "output" object. Both calls return null until the script has
 * reported ready and a config with a merged string is set.
 */
package com.obrorio.android.brain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.IndexedJsonString;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a downloaded event-handler script in a hidden WebView and calls it synchronously from the
 * Obrorio thread. Each call puts its input under a random callback id, asks the main thread to
 * invoke the JS function, then blocks until the script reports back through the "Android" bridge
 * or the timeout passes.
 */
public class Brain implements AssetsManager.OnAssetUpdatedListener {
    /**
     * Asset id this class subscribes to and reads the script bytes from.
     */
    private static final String ASSET_ID = "event_handler_js";
    /**
     * Keys read from the script's result object by processResult; "output" becomes the caller's
     * return value.
     */
    private static final String ON_STATE_CHANGE_CONFIG = "config";
    private static final String ON_STATE_CHANGE_DIRTY_EVENTS = "dirty_events";
    private static final String CALCULATE_CURRENT_FLOW_OUTPUT = "output";
    /**
     * Longest a call blocks waiting for the script; stale responses are purged after twice this,
     * 4000 ms.
     */
    private static final int JS_TIMEOUT_MS = 2000;
    /**
     * JS functions invoked through a javascript: URL with the callback id as their only argument.
     */
    private static final String FUNC_GET_CURRENT_FLOW = "get_current_flow_android";
    private static final String FUNC_ON_STATE_CHANGE = "on_state_change_android";
    /**
     * Fragments around the config, event name, event info and system info; see
     * generateCurrentFlowArgs for the assembled shape.
     */
    private static final String[] FUNC_GET_CURRENT_FLOW_ARGS = new String[] {
        "[{\"config\":  ",
        ",\"event\": {       \"name\" : ",
        ",        \"info\" :{               \"info\":  ",
        "           }       }",
        "}]"};

    private static final String[] FUNC_GET_ON_STATE_CHANGE_ARGS = new String[] {
        "[{\"config\":  ",
        "}]"};

    private static String generateCurrentFlowArgs(String jsonStringMergedConfig, String eventName, String jsonStringEventInfo, String jsonStringSystemInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(FUNC_GET_CURRENT_FLOW_ARGS[0]);
        sb.append(jsonStringMergedConfig);
        sb.append(FUNC_GET_CURRENT_FLOW_ARGS[1]);
        sb.append("\"");
        sb.append(IndexedJsonString.escapeString(eventName));
        sb.append("\"");
        sb.append(FUNC_GET_CURRENT_FLOW_ARGS[2]);
        sb.append(jsonStringEventInfo);
        sb.append(FUNC_GET_CURRENT_FLOW_ARGS[3]);

        // Insert systemInfo, that is of format {k1:v1, k2:v2, ...}
        // We need to strip the first and last chars '{' and '}'
        if (jsonStringSystemInfo.length() > 5) {
            sb.append(',');
            sb.append( jsonStringSystemInfo.substring(1, jsonStringSystemInfo.length() - 1) );
        }
        sb.append(FUNC_GET_CURRENT_FLOW_ARGS[4]);
        return sb.toString();
    }

    /**
     * Builds [{"config": C, ...system info keys}], using the same brace-stripping rule as
     * generateCurrentFlowArgs.
     */
    private static String generateOnStateChangeParams(String jsonStringMergedConfig, String jsonStringSystemInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(FUNC_GET_ON_STATE_CHANGE_ARGS[0]);
        sb.append(jsonStringMergedConfig);

        // Insert systemInfo, that is of format {k1:v1, k2:v2, ...}
        // We need to strip the first and last chars '{' and '}'
        if (jsonStringSystemInfo.length() > 5) {
            sb.append(',');
            sb.append( jsonStringSystemInfo.substring(1, jsonStringSystemInfo.length() - 1) );
        }
        sb.append(FUNC_GET_ON_STATE_CHANGE_ARGS[1]);
        return sb.toString();
    }

    /**
     * Serialized form produced by setSystemInfo; empty until that runs, in which case no system
     * keys are added.
     */
    private String jsonStringSystemInfo = "";
    /**
     * Targets the main looper, where the WebView is created and every loadUrl is issued.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private WebView webView;
    /**
     * Last non-null downloaded script; a later update that yields null keeps the previous script.
     */
    private byte[] script;
    private Context ctx;
    private AssetsManager assetsManager;
    private BrainConfig config;
    private StateExtendedParamsConfig stateExtendedParamsConfig;
    /**
     * Set by the script's onReady bridge call and cleared whenever the WebView is rebuilt, so
     * calls return null in between.
     */
    private boolean isReady = false;
    /**
     * Read by the JS bridge on a WebView thread while the Obrorio thread writes to it. Every
     * access to a shared map happens under the Brain monitor.
     */
    private volatile HashMap<String, String> callbackParams = new HashMap<String, String>();
    /**
     * Script answers keyed by callback id, filled by setJSResponse and drained by getJsResponse
     * under the Brain monitor.
     */
    private Map<String, String> response = new HashMap<String, String>();
    private SystemInfo systemInfo;

    /**
     * Must run on the Obrorio thread. If the script asset was already downloaded, the WebView
     * load is queued right away instead of waiting for the next update.
     */
    public Brain(Context ctx, AssetsManager assetsManager) {
        getObrorioThread().check();
        logger.d("create");
        this.ctx = ctx;
        this.assetsManager = assetsManager;
        if (assetsManager == null) {
            logger.e("No assetsManager were provided, should have never happen");
        }
        else {
            assetsManager.subscribeOnAssetUpdated(ASSET_ID, this);
            if (assetsManager.hasDownloadedAsset(ASSET_ID)) {
                onUpdated(ASSET_ID);
            }
        }
    }

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * The brain config is replaced on every call. The script's state-change hook runs only on the
     * first call or when the extended params differ. That run's output is discarded, but any
     * config or dirty events it returns still reach the listener.
     */
    public void setConfig(BrainConfig config, StateExtendedParamsConfig eapiConfig) {
        getObrorioThread().check();
        this.config = config.cloneConfig();
        if (stateExtendedParamsConfig == null || !stateExtendedParamsConfig.equals(eapiConfig)) {
            stateExtendedParamsConfig = eapiConfig.cloneConfig();
            onStateChange();
        }
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        getObrorioThread().check();
        this.systemInfo = systemInfo;

        // A failing put is logged, and the string is still built from whichever keys were added.
        JSONObject obj = new JSONObject();
        try {
            obj.put("osName",     systemInfo.getOsType());
            obj.put("sdkVersion", systemInfo.getSdkVersion());
            obj.put("osVersion",  systemInfo.getOsVersion());
        } catch (JSONException e) {
            logger.e(e);
        }
        jsonStringSystemInfo = obj.toString();
    }

    /**
     * WebView objects must be touched on the main thread, so this either builds the view directly
     * or posts the work there.
     */
    private void initWebView() {
        getObrorioThread().check();
        if (Looper.getMainLooper() == Looper.myLooper()) {
            doInitWebView();
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doInitWebView();
                }});
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    synchronized private void doInitWebView() {
        logger.d("init webview");
        if (null != webView) {
            webView.removeJavascriptInterface("Android");
            webView.destroy();
            webView = null;
            isReady = false;
        }
        webView = new WebView(ctx);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                final String sourceId = msg.sourceId() == null ? "null" : msg.sourceId();
                // Console lines starting with "I " are logged at info level with the prefix
                // removed; all others are logged at debug level.
                if (msg.message().startsWith("I ")) {
                    logger.i("JS: " + msg.message().substring(2) + " at " + msg.lineNumber() + ", " + sourceId);
                } else {
                    logger.d("JS: " + msg.message() + " at " + msg.lineNumber() + ", " + sourceId);
                }
                return true;
            }
        });

        // Methods exposed to the script as window.Android; WebView runs them on a background
        // thread, hence the locking on Brain.this.
        class JSInterface {
            // this function is called when webView is successfully loaded & parsed
            @JavascriptInterface
            public void onReady() {
                synchronized (Brain.this) {
                    logger.d("ready at 1 (of 2)");
                    isReady = true;
                    handler.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            synchronized (Brain.this) {
                                webView.loadUrl("javascript:" + "ready" + "()");
                            }}});
                }}

            @JavascriptInterface
            public String getInputParams(String callbackId) {
                synchronized (Brain.this) {
                    return callbackParams.get(callbackId);
                }
            }

            @JavascriptInterface
            public void onResult(String callbackId, String result) {
                logger.v("onResult callbackId", callbackId);
                logger.v("result", result);
                setJSResponse(callbackId, result);
            }
        };

        webView.addJavascriptInterface(new JSInterface(), "Android");

        // The page defines ready(), inlines the script, then calls Android.onReady() in the same
        // block, all decoded as UTF-8 from the asset bytes.
        String data = "<html><head>" +
                "<script>" +

                "function ready() {" + " " +
                "  console.log(\"ready at 2 (of 2)\");" +
                "};" + "\n" +

                new String(script) +
                "; Android." + "onReady();" +
                "</script>" +
                "</head></html>";

        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    public boolean isReady() {
        getObrorioThread().check();
        return isReady;
    }

    @Override
    public void onUpdated(String assetId) {
// downloaded data is the event handling script
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                byte[] data = assetsManager.getDownloadedAsset(ASSET_ID);
                logger.d("on asset updated");
                if (data != null) {
                    script = data;
                }

                // initWebView runs under the monitor so a concurrent call cannot observe the
                // script and view swap separately.
                synchronized (Brain.this) {
                    if (script != null) {
                        initWebView();
                    }}}});
    }

    /**
     * Blocks the Obrorio thread for up to JS_TIMEOUT_MS. It returns null when the brain is not
     * ready, config is missing, the script times out, or the script reports an error.
     */
    public JSONObject calculateCurrentFlow(String eventName, String jsonStringEventInfo) {
        JSONObject res = null;
        getObrorioThread().check();
        logger.d("calculateCurrentFlow");
        logger.v("eventName", eventName);
        logger.v("eventInfo", jsonStringEventInfo);
        if (!isReady()) {
            logger.d("not ready");
        }
        else if (config == null) {
            logger.d("config not provided");
        }
        else if (config.getMergedConfig() == null) {
            logger.d("merged config not provided");
        }
        else if (config != null && config.getMergedConfig() != null) {
            String inputStr = generateCurrentFlowArgs(config.getMergedConfig(), eventName, jsonStringEventInfo, jsonStringSystemInfo);
            // A fresh UUID per call keeps a late answer from one call from being taken as the
            // result of another.
            final String callbackId = UUID.randomUUID().toString();
            logger.v("callbackId", callbackId);
            logger.v("inputStr", inputStr);
            try {
                synchronized (this) {
                    // Stored before the post so the script can find its input as soon as the JS
                    // function runs.
                    callbackParams.put(callbackId, inputStr);
                }
                handler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        synchronized (Brain.this) {
                            // With no view, a null answer is posted at once so the caller returns
                            // without waiting out the timeout.
                            if (webView != null) {
                                String tocall = String.format("javascript:%s(\"%s\")", FUNC_GET_CURRENT_FLOW, callbackId);
                                logger.v("tocall", tocall);
                                webView.loadUrl(tocall);
                            }
                            else {
                                setJSResponse(callbackId, null);
                            }
                        }}});
                // Blocks this thread, not the main thread, which must stay free to run the posted
                // loadUrl.
                String result = getJsResponse(callbackId, JS_TIMEOUT_MS);
                res = processResult(result);
            }
            finally {
                synchronized (this) {
                    callbackParams.remove(callbackId);
                    response.remove(callbackId);
                }
            }
        }
        return res;
    }

    /**
     * Waits up to the timeout for this id's answer; a notifyAll for a different callback only
     * resumes the wait for the time left.
     */
    synchronized private String getJsResponse(String callbackId, int timeoutMsecs) {
        // The remaining time is recomputed after each wake-up. For example, with a 2000 ms
        // timeout, a notifyAll for another id at 600 ms leads to a further wait of about 1400 ms.
        long deadline = System.currentTimeMillis() + timeoutMsecs;
        long timeout = timeoutMsecs;
        while (!response.containsKey(callbackId) && timeout > 0) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                logger.e(e.toString());
                // Restores the interrupt flag and falls through, returning whatever answer is
                // present, possibly null.
                Thread.currentThread().interrupt();
                break;
            }
            timeout = deadline - System.currentTimeMillis();
        }
        String ret = response.get(callbackId);
        logger.v("response size", "" + (ret != null ? ret.length() : 0) + " for callback " + callbackId);
        response.remove(callbackId);
        return ret;
    }

    /**
     * notifyAll wakes every waiter and each rechecks its own id. The delayed removal on the main
     * thread drops answers whose caller already timed out and cleaned up.
     */
    synchronized private void setJSResponse(final String callbackId, String result) {
        response.put(callbackId, result);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (Brain.this) {
                    response.remove(callbackId);
                }}}, JS_TIMEOUT_MS*2);
        notifyAll();
    }

    /**
     * Same flow as calculateCurrentFlow but calls the state-change JS function with the config and
     * system info only.
     */
    public JSONObject onStateChange() {
        JSONObject res = null;
        getObrorioThread().check();
        logger.d("onStateChange");
        if (!isReady()) {
            logger.d("not ready");
        }
        else if (config == null) {
            logger.d("config not provided");
        }
        else if (config.getMergedConfig() == null) {
            logger.d("merged config not provided");
        }
        else if (config != null && config.getMergedConfig() != null) {
            String inputStr = generateOnStateChangeParams(config.getMergedConfig(), jsonStringSystemInfo);
            final String callbackId = UUID.randomUUID().toString();
            logger.v("callbackId", callbackId);
            logger.v("inputStr", inputStr);
            try {
                synchronized (this) {
                    callbackParams.put(callbackId, inputStr);
                }
                handler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        synchronized (Brain.this) {
                            if (webView != null) {
                                String tocall = String.format("javascript:%s(\"%s\")", FUNC_ON_STATE_CHANGE, callbackId);
                                logger.v("tocall", tocall);
                                webView.loadUrl(tocall);
                            }
                            else {
                                setJSResponse(callbackId, null);
                            }
                        }}});
                String result = getJsResponse(callbackId, JS_TIMEOUT_MS);
                res = processResult(result);
            }
            finally {
                synchronized (this) {
                    callbackParams.remove(callbackId);
                    response.remove(callbackId);
                }
            }
        }
        return res;
    }

    /**
     * Returns null for null, unparsable or error-bearing results, and the listener is not called
     * in those cases. Otherwise it forwards changes and returns the "output" object. For example,
     * {"config":{"a":1},"output":{"x":2}} notifies the listener with {"a":1} and an empty list,
     * then returns {"x":2}.
     */
    private JSONObject processResult(String res) {
        JSONObject ret = null;
        if (res == null) {
            return null;
        }
        try {
            ret = new JSONObject(res);
            if (ret.has("error")) {
                logger.e("error: " + ret.getString("error"));
                ret = null;
            }

            if (ret != null) {
                JSONObject newConfig = ret.optJSONObject(ON_STATE_CHANGE_CONFIG);
                JSONArray eventsToDirty = ret.optJSONArray(ON_STATE_CHANGE_DIRTY_EVENTS);
                List<String> eventsToDirtyList = new ArrayList<String>();
                if (eventsToDirty != null) {
                    for (int i=0; i<eventsToDirty.length(); i++) {
                        // Each array element is stringified, so non-string event entries arrive as
                        // their JSON text.
                        eventsToDirtyList.add(eventsToDirty.get(i).toString());
                    }
                }
                // Notifies when either key is present; a missing config arrives as null and
                // missing dirty events as an empty list.
                if (newConfig != null || eventsToDirty != null) {
                    notifyListener(newConfig, eventsToDirtyList);
                }
            }

            if (ret != null) {
                ret = ret.optJSONObject(CALCULATE_CURRENT_FLOW_OUTPUT);
            }
        } catch (JSONException ex) {
            logger.e(ex);
            ret = null;
        }
        return ret;
    }

    public static interface BrainUpdatedListener {
        void onUpdated(JSONObject newConfig, List<String> eventsToDirty);
    }

    /**
     * Replaced under the monitor and read under it in notifyListener.
     */
    BrainUpdatedListener brainUpdatedListener;
    synchronized public void setBrainUpdatedListener(BrainUpdatedListener brainUpdatedListener) {
        this.brainUpdatedListener = brainUpdatedListener;
    }

    /**
     * Called from processResult on the Obrorio thread while the Brain monitor is held, so the
     * listener must not block on another thread that needs this Brain.
     */
    protected synchronized void notifyListener(JSONObject newConfig, List<String> eventsToDirty) {
        getObrorioThread().check();
        if (brainUpdatedListener!=null) {
            brainUpdatedListener.onUpdated(newConfig, eventsToDirty);
        }
    }
}
