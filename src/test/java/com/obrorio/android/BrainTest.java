/*
 * Robolectric tests that run the engine through an EngineFixture, set the brain script's answer
 * through f.script, fire events and wait with f.until for recorder calls or script inputs. They
 * check that a null answer and an error answer each end in onUnavailable, that an error result's
 * config is not merged, and that a flow cached for an event is asked for again once a result lists
 * that event in dirty_events.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obrorio.android.events.Event;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The brain's timeout and error results, and the events its results mark dirty. */
@RunWith(RobolectricTestRunner.class)
public class BrainTest {
    private final EngineFixture f;

    /**
     * JUnit makes one instance per test method, so each test gets a fresh fixture, and tearDown
     * stops its engine.
     */
    public BrainTest() throws Exception {
        f = new EngineFixture();
    }

    @After
    public void tearDown() throws Exception {
        f.stop();
    }

    private Event event(String name) {
        return Obrorio.createEvent(name, Collections.<String, Object>emptyMap(), f.recorder);
    }

    /**
     * Counts the script inputs that called get_current_flow_android for the named event, that is,
     * how often the brain was asked for its flow.
     */
    private long flowCalls(String event) {
        return f.scriptInputs.stream().filter(in -> in.optString("function").equals("get_current_flow_android")
                && in.optJSONObject("event").optString("name").equals(event)).count();
    }

    @Test
    public void anUnansweredCallTimesOutAndTheEventIsUnavailableOnce() throws Exception {
        f.start();
        f.script = (function, input) -> null;
        event("level_up").fire();
        f.until(() -> flowCalls("level_up") == 1 && f.recorder.calls.contains("onUnavailable:level_up"));
        // the engine thread is free again once the 2 s wait is over
        f.onEngine(() -> true);
        assertEquals(Collections.singletonList("onUnavailable:level_up"), f.recorder.calls);
    }

    @Test
    public void anErrorResultIsNoFlowAndItsConfigIsDropped() throws Exception {
        f.start();
        // The output is a usable web flow, so the test shows that the error field alone makes the
        // result count as no flow.
        f.script = (function, input) -> "{\"error\":\"boom\",\"output\":" + f.webFlow("x.html").replace('\'', '"')
                + ",\"config\":{\"custom_params\":{\"from_brain\":\"1\"}}}";
        event("level_up").fire();
        f.until(() -> f.recorder.calls.contains("onUnavailable:level_up"));
        f.onEngine(() -> true);
        assertFalse(f.mergedConfig().optJSONObject("custom_params").has("from_brain"));
        // Exactly one recorder call: the error result does not also show its flow.
        assertEquals(1, f.recorder.calls.size());
    }

    @Test
    public void aCachedFlowIsAskedForAgainOnceAResultMarksItsEventDirty() throws Exception {
        f.recorder.open = false;
        f.start();
        Event levelUp = event("level_up");
        levelUp.fire();
        levelUp.fire();
        f.until(() -> f.recorder.calls.size() == 2);
        // Two fires but one script call: the second fire used the flow cached from the first.
        assertEquals(1, flowCalls("level_up"));

        f.script = (function, input) -> "{\"dirty_events\":[\"level_up\"]}";
        event("bonus").fire();
        f.until(() -> f.recorder.calls.contains("onUnavailable:bonus"));
        levelUp.fire();
        // The bonus result marked level_up dirty, so the next fire asks the script again and the
        // count reaches 2.
        f.until(() -> flowCalls("level_up") == 2);
    }
}
