package com.obrorio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.events.Event;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.video.VideoAssetsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.StandInBackend;

/**
 * Starts the engine through Obrorio.start against the stand-in backend on loopback.
 * The backend serves default.json (asks for app.json and the event_handler_js asset brain.js),
 * app.json ({@link #appConfig}: combus hosts, events level_up and rewards), flow pages, "ack" and
 * the icon font.
 * Change appConfig before {@link #start()}. Robolectric's WebView runs no script, so
 * {@link #pump()} plays the script through the brain's "Android" bridge: onReady() once the page
 * is loaded, then each call (function name, input) is answered by {@link #script}.
 * Use {@link #until} to wait: meanwhile it idles the main looper, whose clock moves 20 ms a pump.
 */
public final class EngineFixture {
    public static final String APP_KEY = "key-1";
    /**
     * Matches a loaded URL like javascript:name("id"). Group 1 is the function, group 2 the call
     * id.
     */
    private static final Pattern JS_CALL = Pattern.compile("javascript:(\\w+)\\(\"([^\"]+)\"\\)");

    public final StandInBackend backend;
    public final File root;
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final JSONObject appConfig;
    /** Records every EventListener and RewardsListener call as text, e.g. "onClosed:level_up". */
    public final Recorder recorder = new Recorder();
    /** The script: (function name, input object) -> result text, or null to give no answer. */
    public volatile BiFunction<String, JSONObject, String> script = EngineFixture::flowsFromConfig;
    /** Inputs the script was called with, in order, each with its function name under "function". */
    public final List<JSONObject> scriptInputs = Collections.synchronizedList(new ArrayList<JSONObject>());
    private WebView readyWebView;
    private final List<String> answered = new ArrayList<String>();

    public EngineFixture() throws Exception {
        root = Files.createTempDirectory("backend").toFile();
        backend = StandInBackend.start(root);
        // Single-quoted; write() and the quote swap in callers turn it into JSON. ping_freq_secs
        // is 1 so beacons come quickly.
        appConfig = new JSONObject("{'ttl':3600,"
                + "'combus_config':{'beacons':{'hosts':['" + backend.beaconHost() + "'],'ping_freq_secs':1},"
                + "'msgstores':{'hosts':['" + backend.msgstoreHost() + "']}},"
                + "'events':{'level_up':{'flows':{'__default_flow__':" + webFlow("level_up.html") + "}},"
                + "'rewards':{'flows':{'__default_flow__':" + webFlow("rewards.html") + "}}}}");
        // The rewards flow's ack URL reports url_info "completions".
        appConfig.getJSONObject("events").getJSONObject("rewards").getJSONObject("flows")
                .getJSONObject("__default_flow__").getJSONObject("container_config").getJSONObject("urls")
                .put("ack", new JSONObject().put("url", backend.url("ack")).put("url_info", new JSONArray("['completions']")));
        // default.json names where app_config comes from and the event_handler_js asset brain.js.
        write("default.json", "{'ttl':3600,'urls':{"
                + "'default_config':{'url':'" + backend.url("default.json") + "','url_info':['app','sid','system']},"
                + "'app_config':{'url':'" + backend.url("app.json") + "','url_info':['app','sid']}},"
                + "'assets':{'event_handler_js':{'url':'" + backend.url("brain.js") + "','ttl':3600}}}");
        write("brain.js", "function get_current_flow_android(id) {}");
        write("ack", "1");
        write("font.ttf", "stand-in font");
    }

    /** A fullscreen web flow showing the backend's page. */
    public String webFlow(String page) {
        return "{'container':'fullscreen','ttl':60,'vic':'" + page + "',"
                + "'container_config':{'urls':{'flow':{'url':'" + backend.url(page) + "'}}}}";
    }

    public void write(String path, String json) throws Exception {
        Files.write(new File(root, path).toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    /** Serves appConfig, starts the engine and waits until it has a sid and the brain is ready. */
    public EngineFixture start() throws Exception {
        // app.json is written only here, so later appConfig changes are not served.
        write("app.json", appConfig.toString());
        Configuration.setDefaultConfigUrl(backend.url("default.json"));
        VideoAssetsManager.setFontAwesomeAssetUrl(backend.url("font.ttf"));
        Obrorio.start(activity, APP_KEY, recorder);
        Obrorio.setRewardsListener(recorder);
        // Cleared so the wait needs a brain page from this start, not from an earlier one.
        readyWebView = null;
        until(() -> readyWebView != null && Obrorio.getSid() != null);
        return this;
    }

    public void stop() throws Exception {
        stopEngine();
        backend.stop();
    }

    /**
     * Ends the running engine (its bus, downloads and activity listeners) so that the next
     * Obrorio.start builds a new one over the same storage: tests start it many times in one process.
     */
    public static void stopEngine() throws Exception {
        // Runs on the ObrorioThread. done.get below has no timeout.
        FutureTask<Void> done = new FutureTask<Void>(() -> {
            Object e = engine();
            if (e != null) {
                ((com.obrorio.android.combus.ComBus) field(e, "comBus")).shutdown();
                ((com.obrorio.android.assets.AssetsManager) field(e, "assets")).release();
            }
            Object ui = com.obrorio.android.views.UiControllerBufferedDecorator.getInstance();
            // These lists live on a singleton and would carry listeners and buffered rewards into
            // the next start.
            for (String list : new String[] {"stateListeners", "rewardListeners", "bufferedRewards"}) {
                ((List<?>) field(ui, list)).clear();
            }
            // Obrorio builds a new engine only after engine, sid and started are reset.
            for (String name : new String[] {"engine", "sid"}) {
                setStatic(name, null);
            }
            setStatic("started", false);
            return null;
        });
        ObrorioThread.getInstance().post(done);
        done.get();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = Obrorio.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Default script: an event's "__default_flow__" from the config, unless marked unavailable. */
    public static String flowsFromConfig(String function, JSONObject input) {
        if (!function.equals("get_current_flow_android")) {
            return "{}";
        }
        // A missing event or a flow with is_available false gives "{}": no flow.
        String name = input.optJSONObject("event").optString("name");
        JSONObject event = input.optJSONObject("config").optJSONObject("events").optJSONObject(name);
        JSONObject flow = event == null ? null : event.optJSONObject("flows").optJSONObject("__default_flow__");
        return flow == null || !flow.optBoolean("is_available", true) ? "{}" : "{\"output\":" + flow + "}";
    }

    /** Idles the main looper for 20 ms and plays the script's side of the brain. */
    public void pump() throws Exception {
        // Moves the looper's fake clock 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // A real pause lets the engine and backend threads make progress between pumps.
        Thread.sleep(10);
        WebView webView = (WebView) field(field(engine(), "brain"), "webView");
        // Nothing to play until the brain has loaded its page.
        if (webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null) {
            return;
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // onReady goes once to each new WebView, so a rebuilt brain is made ready again.
        if (readyWebView != webView) {
            readyWebView = webView;
            call(bridge, "onReady");
        }
        Matcher m = JS_CALL.matcher(String.valueOf(shadowOf(webView).getLastLoadedUrl()));
        // The last loaded URL stays the same across pumps, so each call id is answered only once.
        if (m.matches() && !answered.contains(m.group(2))) {
            answered.add(m.group(2));
            // getInputParams returns an array whose first element is the input.
            JSONObject input = new JSONArray((String) call(bridge, "getInputParams", m.group(2))).getJSONObject(0);
            scriptInputs.add(input.put("function", m.group(1)));
            String result = script.apply(m.group(1), input);
            // A null result leaves the call unanswered.
            if (result != null) {
                call(bridge, "onResult", m.group(2), result);
            }
        }
    }

    /** Pumps until the condition holds, for at most 10 s (real time: Robolectric fakes System's clock). */
    public void until(BooleanSupplier condition) throws Exception {
        // Instant reads the real clock, so the 10 s limit holds however far the looper clock
        // moves.
        Instant end = Instant.now().plusSeconds(10);
        while (!condition.getAsBoolean() && Instant.now().isBefore(end)) {
            pump();
        }
        // Checks again after the loop, so a timeout fails with this message.
        assertTrue("condition not met within 10 s", condition.getAsBoolean());
    }

    /** Pumps until the backend got a request starting with prefix ("/path?query"); returns it. */
    public String request(String prefix) throws Exception {
        until(() -> backend.requests().stream().anyMatch(r -> r.startsWith(prefix)));
        // The earliest request with that prefix.
        return backend.requests().stream().filter(r -> r.startsWith(prefix)).findFirst().get();
    }

    /** Pumps until an activity is started; returns its intent. */
    public Intent nextStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent. The stored value keeps the final check in
        // until from taking a second one.
        until(() -> started[0] != null || (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the task on the ObrorioThread and returns its result, pumping meanwhile. */
    public <T> T onEngine(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        ObrorioThread.getInstance().post(future);
        // Pumps while waiting, since the task may need the main looper.
        until(future::isDone);
        return future.get();
    }

    /** The merged config, read on the ObrorioThread. */
    public JSONObject mergedConfig() throws Exception {
        return onEngine(() -> ((Configuration) field(engine(), "configuration")).getMergedConfig().toJSONObject());
    }

    public static Object engine() throws Exception {
        return field(Obrorio.class, "engine");
    }

    /** Reads a private field; owner is an object, or a class for a static field. */
    public static Object field(Object owner, String name) throws Exception {
        // A null owner gives null, so chained reads through an absent engine return null.
        if (owner == null) {
            return null;
        }
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A static field is read with a null receiver.
        return f.get(owner instanceof Class ? null : owner);
    }

    /**
     * Looks up a bridge method taking as many String parameters as args given.
     */
    private static Object call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    /** An app's listeners; shouldOpen answers {@link #open}. */
    public static final class Recorder implements Event.EventListener, RewardsManager.RewardsListener {
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public volatile boolean open = true;

        @Override public void onClosed(Event event) { calls.add("onClosed:" + event.getFullName()); }
        @Override public void onUnavailable(Event event) { calls.add("onUnavailable:" + event.getFullName()); }
        @Override public boolean shouldOpen(Event event) { calls.add("shouldOpen:" + event.getFullName()); return open; }
        @Override public void openFlow(Event event, String flowId) { calls.add("openFlow:" + flowId); }
        @Override public void onReward(String rewardId, int amount) { calls.add("onReward:" + rewardId + ":" + amount); }
        @Override public void onRewardAvailable() { calls.add("onRewardAvailable"); }
    }
}
