package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obrorio.android.views.webcontainer.WebContainerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Obrorio.createEvent("level_up", Collections.<String, Object>emptyMap(), f.recorder).fire();
    }

    @Test
    public void withoutAFlowTheListenerHearsUnavailable() throws Exception {
        f.start();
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
        f.onEngine(() -> true);
        assertNull(shadowOf(f.activity.getApplication()).getNextStartedActivity());
        assertEquals(1, f.recorder.calls.size());
    }

    /** Announces a reward, fires level_up and returns the pages shown, closing each, until onClosed. */
    private List<String> pagesShown(String rewardMode) throws Exception {
        f.appConfig.getJSONObject("events").getJSONObject("level_up").put("reward_mode", rewardMode);
        f.start();
        f.backend.queueMessage("{\"header\":{\"type\":\"rewards_available\"},\"body\":{\"completion_ids\":{\"7\":\"e\"}}}", false);
        f.until(() -> {
            try {
                return f.mergedConfig().getJSONObject("events").getJSONObject("rewards").getJSONObject("flows")
                        .getJSONObject("__default_flow__").optBoolean("is_available");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        fireLevelUp();
        List<String> pages = new ArrayList<String>();
        Intent[] next = {f.nextStartedActivity()};
        while (next[0] != null) {
            pages.add(Uri.parse(next[0].getStringExtra("url")).getLastPathSegment());
            Robolectric.buildActivity(WebContainerActivity.class, next[0]).setup().pause().stop().destroy();
            next[0] = null;
            f.until(() -> f.recorder.calls.contains("onClosed:level_up") || next[0] != null
                    || (next[0] = shadowOf(f.activity.getApplication()).getNextStartedActivity()) != null);
        }
        return pages;
    }

    @Test
    public void rewardModeBeforeShowsTheRewardFlowFirst() throws Exception {
        assertEquals(Arrays.asList("rewards.html", "level_up.html"), pagesShown("before"));
    }

    @Test
    public void rewardModeAfterShowsTheRewardFlowLast() throws Exception {
        assertEquals(Arrays.asList("level_up.html", "rewards.html"), pagesShown("after"));
    }

    @Test
    public void rewardModeReplaceShowsOnlyTheRewardFlow() throws Exception {
        assertEquals(Collections.singletonList("rewards.html"), pagesShown("replace"));
    }
}
