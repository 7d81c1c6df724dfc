/*
 * Runs the HyprMX and AdColony container flows end to end. The event helper writes an event into
 * the fixture's app config whose only flow uses the given container and SDK settings. The HyprMX
 * test scripts the brain to offer the flow only while the config marks it available, adds offers
 * through OfferHolder, drives the wrapper and offer activities through their lifecycle and returns
 * a result. Helpers read the merged config, reach the engine's private HyprMXManager by reflection
 * and advance engine time in 20 ms pumps, while the AdColony test queues a reward in the SDK class
 * before firing.
 */
package com.obrorio.android.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.OfferActivity;
import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.utility.OfferHolder;
import com.jirbo.adcolony.AdColony;
import com.obrorio.android.EngineFixture;
import com.obrorio.android.Obrorio;
import com.obrorio.android.adcolony.FlowThirdPartyAdColonyConfig;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.events.Event;
import com.obrorio.android.hyprmx.FlowThirdPartyHyprMXConfig;
import com.obrorio.android.hyprmx.HyprMXActivityWrapper;
import com.obrorio.android.hyprmx.HyprMXManager;
import com.obrorio.android.hyprmx.HyprMXWrapper;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The HyprMX and AdColony flows through Obrorio, with the ad SDKs' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyFlowsTest {
    private final EngineFixture f;

    public ThirdPartyFlowsTest() throws Exception {
        f = new EngineFixture();
    }

    @After
    public void tearDown() throws Exception {
        // ends the HyprMX availability polling, which outlives the engine
        f.onEngine(() -> {
            // cycleId is a private static field, so reflection reads and writes it with a null
            // target; the increment runs inside onEngine, before the fixture stops.
            Field cycleId = HyprMXManager.class.getDeclaredField("cycleId");
            cycleId.setAccessible(true);
            cycleId.setInt(null, cycleId.getInt(null) + 1);
            return null;
        });
        f.stop();
    }

    /** Adds the event with one flow (its vic other than its name) of this container and these SDK settings. */
    private void event(String name, String container, String sdk, JSONObject settings) throws Exception {
        // For name offer_wall the flow gets vic "vic-offer_wall", a ttl of 60 and the settings
        // under third_party_sdks, keyed by the sdk argument.
        JSONObject flow = new JSONObject().put("container", container).put("ttl", 60).put("vic", "vic-" + name)
                .put("third_party_sdks", new JSONObject().put(sdk, settings));
        // Putting the event replaces any event of the same name already in the config.
        f.appConfig.getJSONObject("events").put(name, new JSONObject().put("flows", new JSONObject().put("__default_flow__", flow)));
    }

    private boolean hyprMXFlowAvailable(boolean expected) {
        try {
            JSONObject flow = f.mergedConfig().getJSONObject("events").getJSONObject("offer_wall")
                    .getJSONObject("flows").getJSONObject("__default_flow__");
            // A flow with no is_available yet matches neither true nor false, so waiting for false
            // ends only after the first availability check has written its result.
            return flow.optJSONObject("third_party_sdks").optJSONObject("hyprmx").has("is_available")
                    && flow.optJSONObject("third_party_sdks").optJSONObject("hyprmx").optBoolean("is_available") == expected;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private HyprMXManager hyprMX() throws Exception {
        // Reads the engine's private hyprMX field through the fixture's reflection helper.
        return (HyprMXManager) EngineFixture.field(EngineFixture.engine(), "hyprMX");
    }

    /** Pumps until the engine's clock has moved this many milliseconds. */
    private void pumpFor(long millis) throws Exception {
        // One pump per 20 ms, so 1500 ms makes 75 pumps; a remainder under 20 ms is dropped.
        for (long i = 0; i < millis / 20; i++) {
            f.pump();
        }
    }

    @Test
    public void aHyprMXOfferIsPolledShownAndRewarded() throws Exception {
        event("offer_wall", "hyprmx", "hyprmx", new JSONObject().put("distributor_id", "d1").put("property_id", "p1")
                .put("currency_title", "coins").put("currency_value", "1").put("availability_check_interval", 1));
        // the script offers the flow while its SDK settings say it is available
        f.script = (function, input) -> {
            JSONObject events = input.optJSONObject("config").optJSONObject("events");
            JSONObject flow = events.optJSONObject("offer_wall").optJSONObject("flows").optJSONObject("__default_flow__");
            // The script reads availability from the config it is given, so whether the flow is
            // offered follows what the engine wrote into the merged config; the output is the flow
            // object itself.
            return function.equals("get_current_flow_android") && flow.optJSONObject("third_party_sdks")
                    .optJSONObject("hyprmx").optBoolean("is_available") ? "{\"output\":" + flow + "}" : "{}";
        };
        f.start();
        Event event = Obrorio.createEvent("offer_wall", null, f.recorder);

        // no offer: the flow stays unavailable
        f.until(() -> hyprMXFlowAvailable(false));
        event.fire();
        // With the flow unavailable the script returns no flow, which reaches the listener as
        // onUnavailable.
        f.until(() -> f.recorder.calls.contains("onUnavailable:offer_wall"));
        // a fire while there is no offer shows nothing and keeps the polling on
        f.onEngine(() -> {
            // fire is called with the flow's vic, as built by event().
            hyprMX().fire("vic-offer_wall");
            return null;
        });

        // Once an offer is in OfferHolder, a polling round must turn is_available true before the
        // event is fired.
        OfferHolder.addOffer(new Offer("gems", 3));
        f.until(() -> hyprMXFlowAvailable(true));
        event.fire();
        Intent intent = f.nextStartedActivity();
        assertEquals(HyprMXActivityWrapper.class.getName(), intent.getComponent().getClassName());
        ActivityController<HyprMXActivityWrapper> wrapper = Robolectric.buildActivity(HyprMXActivityWrapper.class, intent).setup();
        ShadowActivity shadow = shadowOf(wrapper.get());
        // The wrapper starts OfferActivity for a result instead of showing the offer itself.
        ShadowActivity.IntentForResult offerScreen = shadow.getNextStartedActivityForResult();
        assertEquals(OfferActivity.class.getName(), offerScreen.intent.getComponent().getClassName());
        pumpFor(1500); // a polling round comes while the offer is on screen

        // the user completes the offer
        shadow.receiveResult(offerScreen.intent, Activity.RESULT_OK, null);
        // RESULT_OK from the offer screen counts as a completed offer: the Offer's 3 gems reach
        // the listener and the wrapper finishes.
        f.until(() -> f.recorder.calls.contains("onReward:gems:3"));
        assertTrue(wrapper.get().isFinishing());
        wrapper.pause().stop().destroy();
        f.until(() -> f.recorder.calls.contains("onClosed:offer_wall"));

        // the polling goes on after the show (once its single re-init has found no offer) and finds the next one
        f.onEngine(() -> null);
        // A no-op on the engine and one pump let the closing work run before the next offer is
        // added.
        f.pump();
        OfferHolder.addOffer(new Offer("gems", 3));
        f.until(() -> hyprMXFlowAvailable(true));
        // an empty config ends it
        f.onEngine(() -> {
            // The empty config map is set on the engine's thread.
            hyprMX().setConfig(new HashMap<String, FlowThirdPartyHyprMXConfig>());
            return null;
        });
        // 1.5 s lets a round already under way end. The presentation object is then taken and must
        // be the same instance 2.5 s later, so polling made no new one.
        pumpFor(1500);
        Object presentation = HyprMXWrapper.getPresentation();
        pumpFor(2500);
        assertSame(presentation, HyprMXWrapper.getPresentation());
    }

    @Test
    public void anAdColonyAdIsShownItsRewardHandedOnAndTheEventClosedAfterIt() throws Exception {
        event("bonus", "adcolony", "adcolony", new JSONObject().put("app_id", "app1").put("zone_id", "z1"));
        f.start();
        // The reward is queued in AdColony before the event fires, so the shown ad reports gold 7.
        AdColony.rewardNextAd("gold", 7);

        Obrorio.createEvent("bonus", null, f.recorder).fire();
        f.until(() -> f.recorder.calls.contains("onClosed:bonus"));
        f.until(() -> f.recorder.calls.contains("onReward:gold:7"));
        // The close must be reported exactly once, even with a reward in the same show.
        assertEquals(1, f.recorder.calls.stream().filter(c -> c.startsWith("onClosed")).count());

        // rewards notification turned off stays off
        FlowThirdPartyAdColonyConfig config = new FlowThirdPartyAdColonyConfig(new DummyJson());
        config.setIsNotifyRewards(false);
        assertFalse(config.isNotifyRewards());
    }
}
