/*
 * Drives Event.fire on a started engine and judges the outcome only by the recorder's calls and
 * the activities the application starts. The fixture's script stands in for the brain's answers.
 * pagesShown plays a whole flow chain: it opens each started WebContainerActivity, calls
 * openCustomerFlow, destroys it, and waits for either the next page or onClosed. Two tests instead
 * drive FlowConfig and FlowRunnerImpl directly on the ObrorioThread, the latter with a
 * UiController that only collects the state listeners.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.flows.FlowRunnerImpl;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.views.webcontainer.WebContainerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What fire() runs: nothing without a flow or without shouldOpen, and the reward flow by reward mode. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
    private final EngineFixture f;

    public EventTest() throws Exception {
        f = new EngineFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.stop();
    }

    private void fireLevelUp() {
        // Fires with no parameters and the recorder as the event's listener.
        Obrorio.createEvent("level_up", Collections.<String, Object>emptyMap(), f.recorder).fire();
    }

    @Test
    public void withoutAFlowTheListenerHearsUnavailable() throws Exception {
        f.start();
        // The script now answers {} to every call, so the brain never yields a flow output.
        f.script = (function, input) -> "{}";
        fireLevelUp();
        f.until(() -> f.recorder.calls.contains("onUnavailable:level_up"));
        assertNull(shadowOf(f.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shouldOpenFalseOpensNothing() throws Exception {
        f.recorder.open = false;
        f.start();
        fireLevelUp();
        f.until(() -> f.recorder.calls.contains("shouldOpen:level_up"));
        // A round trip through the engine lets anything queued after shouldOpen run before the
        // checks.
        f.onEngine(() -> true);
        assertNull(shadowOf(f.activity.getApplication()).getNextStartedActivity());
        // Only the shouldOpen call was recorded: there was no openFlow, onUnavailable or onClosed.
        assertEquals(1, f.recorder.calls.size());
    }

    /** Announces a reward, fires level_up and returns the pages shown, closing each, until onClosed. */
    private List<String> pagesShown(String rewardMode) throws Exception {
        // Written into appConfig before start, so the served app.json carries the mode.
        f.appConfig.getJSONObject("events").getJSONObject("level_up").put("reward_mode", rewardMode);
        f.start();
        // A rewards_available message that does not ask for an ack.
        f.backend.queueMessage("{\"header\":{\"type\":\"rewards_available\"},\"body\":{\"completion_ids\":{\"7\":\"e\"}}}", false);
        f.until(() -> {
            try {
                // optBoolean is false until the message marks the rewards flow available. A
                // missing path throws instead, and that is rethrown unchecked because
                // BooleanSupplier cannot throw checked exceptions.
                return f.mergedConfig().getJSONObject("events").getJSONObject("rewards").getJSONObject("flows")
                        .getJSONObject("__default_flow__").optBoolean("is_available");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        fireLevelUp();
        List<String> pages = new ArrayList<String>();
        // Kept in an array so the waiting lambda below can store the next intent into it.
        Intent[] next = {f.nextStartedActivity()};
        while (next[0] != null) {
            pages.add(Uri.parse(next[0].getStringExtra("url")).getLastPathSegment());
            ActivityController<WebContainerActivity> page = Robolectric.buildActivity(WebContainerActivity.class, next[0]).setup();
            // Each page is closed by naming its own page as the customer flow, and then its
            // activity is destroyed.
            page.get().new Bridge().openCustomerFlow(pages.get(pages.size() - 1));
            page.pause().stop().destroy();
            next[0] = null;
            // The loop ends when onClosed arrives with no further activity started.
            f.until(() -> f.recorder.calls.contains("onClosed:level_up") || next[0] != null
                    || (next[0] = shadowOf(f.activity.getApplication()).getNextStartedActivity()) != null);
        }
        return pages;
    }

    @Test
    public void rewardModeBeforeShowsTheRewardFlowFirst() throws Exception {
        assertEquals(Arrays.asList("rewards.html", "level_up.html"), pagesShown("before"));
        // the event's own page, not the reward page before it, names the app's flow
        f.onEngine(() -> true);
        // Joining every openFlow call into one string checks there was exactly one, and that it
        // named level_up.html.
        assertEquals("openFlow:level_up.html", f.recorder.calls.stream().filter(c -> c.startsWith("openFlow:")).reduce("", String::concat));
    }

    @Test
    public void rewardModeAfterShowsTheRewardFlowLast() throws Exception {
        assertEquals(Arrays.asList("level_up.html", "rewards.html"), pagesShown("after"));
    }

    @Test
    public void rewardModeReplaceShowsOnlyTheRewardFlow() throws Exception {
        assertEquals(Collections.singletonList("rewards.html"), pagesShown("replace"));
    }

    @Test
    public void subflowsErasedAreWrittenAgainByTheSameUpdate() throws Exception {
        // Writing the same subflow after erasing it must bring it back: the expected set is
        // exactly {o1}.
        assertEquals(Collections.singleton("o1"), f.onEngine(() -> {
            FlowConfig flow = new FlowConfig(new DummyJson());
            flow.updateSubflows(new JSONObject("{\"o1\":{}}"), 5);
            flow.eraseSubflows();
            flow.updateSubflows(new JSONObject("{\"o1\":{}}"), 5);
            return flow.getSubflowOids();
        }));
    }

    @Test
    public void aNewFireOutlastsTheDelayedPostsOfTheLastOne() throws Exception {
        List<UiController.OnActivityStateChangeListener> ui = new ArrayList<UiController.OnActivityStateChangeListener>();
        // A UiController that only collects state listeners, so the test can play activity
        // creation and destruction by hand.
        FlowRunnerImpl runner = new FlowRunnerImpl(new UiController() {
            @Override public void addStateChangeListener(OnActivityStateChangeListener l) { ui.add(l); }
            @Override public void removeStateChangeListener(OnActivityStateChangeListener l) { ui.remove(l); }
            @Override public void addRewardIssuedListener(OnRewardReceivedListener l) { }
        });
        List<String> triggered = new ArrayList<String>();
        Flow[] flows = new Flow[2];
        for (int i = 0; i < flows.length; i++) {
            String name = "flow" + i;
            flows[i] = new Flow() {
                @Override protected void doTrigger() { triggered.add(name); }
            };
        }
        Event event = new Event("level_up", f.recorder);
        // an empty queue turns the runner Available a second later
        f.onEngine(() -> { runner.fire(event, new Flow[0], null); return true; });
        // 500 ms stays short of the second after which the empty fire would turn the runner
        // Available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        f.onEngine(() -> { runner.fire(event, flows, null); return true; });
        // the first flow's activity is not created yet when the first fire's posts run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The runner must still be Unavailable, because the first fire's delayed posts must not
        // override the new fire.
        assertEquals(FlowRunner.State.Unavailable, f.onEngine(runner::getState));
        f.onEngine(() -> {
            // Plays the first flow's activity being created and destroyed through the first
            // listener registered.
            ui.get(0).onActivityCreated(Activity.class);
            ui.get(0).onActivityDestroyed(f.activity);
            return true;
        });
        // Both flows of the second fire must be triggered, in order.
        assertEquals(Arrays.asList("flow0", "flow1"), triggered);
    }
}
