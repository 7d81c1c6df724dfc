/*
 * Drives the SDK through its public Obrorio calls against an EngineFixture that each test builds
 * fresh and stops afterwards. A test may first edit f.appConfig or set f.script, the function that
 * answers the brain's calls, and then calls f.start. It then checks what the backend received,
 * what the merged config holds, which activity was started and what f.recorder saw from the event
 * listener. f.until waits on a condition while work runs elsewhere, so each check waits for
 * asynchronous results instead of assuming an order.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obrorio.android.events.Event;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.views.webcontainer.WebContainerActivity;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, configs, messages, the brain, an event's web flow and asset URLs, through Obrorio as it joins the parts. */
@RunWith(RobolectricTestRunner.class)
public class ObrorioTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own fixture and
     * starts from the fixture's initial config.
     */
    private final EngineFixture f;

    public ObrorioTest() throws Exception {
        f = new EngineFixture();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed.
        f.stop();
    }

    @Test
    public void startKeepsTheSidAndSendsItWithTheAppKey() throws Exception {
        f.start();
        String sid = Obrorio.getSid();
        assertNotNull(sid);
        String request = f.request("/default.json?");
        // The request text is the assertion message, so a failure shows the full query; sdkver is
        // only checked by name, not by value.
        assertTrue(request, request.contains("app_id=key-1") && request.contains("sid=" + sid)
                && request.contains("os=android") && request.contains("sdkver="));

        // After a full engine stop and a second start the sid must be the same string, so it is
        // kept across starts and not drawn again.
        EngineFixture.stopEngine();
        f.start();
        assertEquals(sid, Obrorio.getSid());
    }

    @Test
    public void defaultAndAppConfigsAreDownloadedMergedAndStored() throws Exception {
        f.start();
        f.request("/app.json");
        // The lambda wraps checked JSON exceptions in RuntimeException because the condition
        // cannot throw them.
        f.until(() -> {
            try {
                JSONObject merged = f.mergedConfig();
                // The merged config counts as ready only once it has both combus_config and an
                // assets.event_handler_js entry.
                return merged.has("combus_config") && merged.getJSONObject("assets").has("event_handler_js");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        File assets = new File(f.activity.getFilesDir(), "assets");
        for (String asset : new String[] {"default_config", "app_config", "event_handler_js"}) {
            // The assets are looked up under their escaped names in the assets folder of the files
            // directory.
            assertTrue(asset, new File(assets, Utils.escapeFileName(asset)).exists());
        }
    }

    @Test
    public void aConfigMessageReachesTheEngineThroughBeaconAndMsgstore() throws Exception {
        f.start();
        // The body is a copy of the fixture's app config, parsed from its text so f.appConfig
        // itself is left unchanged, with custom_params.tier set to gold; the wait below ends once
        // that value shows up in the merged config.
        f.backend.queueMessage("{\"header\":{\"type\":\"app_config\"},\"body\":"
                + new JSONObject(f.appConfig.toString()).put("custom_params", new JSONObject().put("tier", "gold")) + "}", true);
        f.until(() -> {
            try {
                return f.mergedConfig().optJSONObject("custom_params") != null
                        && "gold".equals(f.mergedConfig().getJSONObject("custom_params").optString("tier"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void theBrainsOutputPicksTheFlowAndItsConfigIsMerged() throws Exception {
        f.start();
        // Only get_current_flow_android gets an answer. Its output is the chosen.html web flow,
        // with single quotes turned into double quotes to make valid JSON, plus a config part
        // setting extended_params.level to 7. Every other function gets an empty object.
        f.script = (function, input) -> function.equals("get_current_flow_android")
                ? "{\"output\":" + f.webFlow("chosen.html").replace('\'', '"') + ",\"config\":{\"extended_params\":{\"level\":7}}}"
                : "{}";
        Event event = Obrorio.createEvent("level_up", Collections.<String, Object>emptyMap(), f.recorder);
        event.fire();
        // The started activity must load exactly the chosen page's URL, so the flow came from the
        // script's output.
        assertEquals(f.backend.url("chosen.html"), f.nextStartedActivity().getStringExtra("url"));
        // the merged "extended_params" change makes the brain see its new state
        f.until(() -> f.scriptInputs.stream().anyMatch(in -> in.optString("function").equals("on_state_change_android")
                && in.optJSONObject("config").optJSONObject("extended_params") != null
                && in.optJSONObject("config").optJSONObject("extended_params").optInt("level") == 7));
    }

    @Test
    public void aFiredEventOpensItsWebFlowAndClosesAfterIt() throws Exception {
        f.appConfig.getJSONObject("events").getJSONObject("level_up").getJSONObject("flows")
                .getJSONObject("__default_flow__").remove("ttl");
        f.start();
        Event event = Obrorio.createEvent("level_up", Collections.<String, Object>emptyMap(), f.recorder);
        event.fire();
        Intent intent = f.nextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("url").startsWith(f.backend.url("level_up.html")));
        // Taking the page through setup, pause, stop and destroy plays a user leaving it, which
        // must end in onClosed.
        Robolectric.buildActivity(WebContainerActivity.class, intent).setup().pause().stop().destroy();
        f.until(() -> f.recorder.calls.contains("onClosed:level_up"));
        // shouldOpen is the listener's first call, made before anything else is reported.
        assertEquals("shouldOpen:level_up", f.recorder.calls.get(0));

        // the flow has no ttl: the event keeps it and opens it again once the runner is free
        f.onEngine(() -> true);
        // A no-op round trip through onEngine and one second of main looper time let the closing
        // work finish before the event fires again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        event.fire();
        // nextStartedActivity must yield a second start from the same Event object.
        f.nextStartedActivity();
    }

    @Test
    public void assetUrlsGetPlaceholdersAndQueryGroupsFilled() throws Exception {
        // The URL carries the %sid% placeholder, and url_info asks for the custom_params and
        // display query groups.
        JSONObject url = new JSONObject().put("url", f.backend.url("brain.js") + "?user=%sid%")
                .put("url_info", new JSONArray("[\"custom_params\",\"display\"]"));
        f.appConfig.put("custom_params", new JSONObject().put("tier", "gold"));
        f.appConfig.put("assets", new JSONObject().put("event_handler_js", new JSONObject().put("url", url).put("ttl", 1)));
        f.start();
        // The expected request has the sid put in for %sid%, tier=gold from custom_params and a
        // width from display; the prefix stops at width= because its value depends on the screen.
        String request = f.request("/brain.js?user=" + Obrorio.getSid() + "&tier=gold&width=");
        // No % left anywhere means no placeholder stayed unfilled.
        assertFalse(request, request.contains("%"));
    }
}
