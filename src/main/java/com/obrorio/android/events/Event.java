/*
 * Models one named trigger that asks a brain whether a flow should be shown and runs it through a
 * FlowRunner. init() builds the event's full name and JSON info and installs a config; each config
 * change clears the cached flow config, which isAvailable() rebuilds on demand and reuses until
 * its TTL in seconds runs out. fire() counts the firing and does its work on the Obrorio thread,
 * while a main-thread timer reports unavailability if no decision comes within 750 ms; a shared
 * state changed under the object's lock lets only one of them decide. Depending on the config's
 * reward mode, a subordinate reward event's flow runs before, after or instead of the regular
 * flow.
 */
package com.obrorio.android.events;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.HttpClient;
import com.obrorio.android.downloader.HttpClientBase;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.UrlManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * Marks that the brain gave no usable result; the static block gives it a TTL of 10, so
     * isAvailable() asks the brain again 10 s later rather than on every call.
     */
    private static final FlowConfig NOT_AVAILABLE = new FlowConfig(null);

    // Firing states used by fire()
    private static final int FIRING_STATE_UNAVAILABLE = 1;
    /**
     * Each fire() starts in FIRING and leaves it once, to UNAVAILABLE (timeout, not available or
     * cancelled) or to YES (flow about to open); a step that finds UNAVAILABLE stops.
     */
    private static final int FIRING_STATE_FIRING = 2;
    private static final int FIRING_STATE_YES = 3;

    static {
        NOT_AVAILABLE.setTtl(10);
    }

    /**
     * onUnavailable and onClosed come from fire(), shouldOpen can cancel a firing, and openFlow is
     * reached through notifyListenerOpenFlow.
     */
    public interface EventListener {
        void onClosed(Event event);

        void onUnavailable(Event event);

        boolean shouldOpen(Event event);

        void openFlow(Event event, String flowId);
    }

    private Brain brain;
    private String eventName;
    private FlowRunner flowRunner;
    protected EventConfig config;

    private TouchpointInfo touchpointInfo;
    protected FlowConfig currentFlowConfig;
    /**
     * Time the flow config was last set; TTL expiry is measured from it.
     */
    private Date currentFlowLastUpdatedTs = new Date();
    /**
     * Event info as JSON, passed to the brain; stays "{}" when init() gets no info.
     */
    private String jsonStringInfo = "{}";

    /**
     * Subordinate event created by the RewardsManager in init(); it stays null when no manager is
     * given.
     */
    private Event rewardEvent;
    /**
     * True once a reward flow is part of the current firing, so the close callback does not add a
     * second one.
     */
    private boolean rewardFlowScheduled = false;

    private EventListener eventListener;

    protected Logger logger;

    private UrlManager urlManager;

    /**
     * Main-looper handler for the 750 ms timeout in fire(), so the timeout does not depend on the
     * Obrorio thread being free.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly, so the event does not keep the parent reachable.
     */
    private WeakReference<Object> parent;

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    };

    private String fullName;

    public Event(String name, EventListener eventListener) {
        this.eventName = name;
        this.fullName = name;
        this.eventListener = eventListener;
        logger = Logger.getRootLogger().createChildLogger(
                "Event[" + this.fullName + ":" + this + "]");
        logger.d("created event " + getFullName());
    }

    public void init(Map<String, Object> info, Brain brain,
            UrlManager urlManager, FlowRunner flowRunner,
            EventConfig eventConfig, RewardsManager rewardsManager) {
        getObrorioThread().check();
        logger.v("init", eventName);
        // Only these three names get a sub-name from info: "button_clicked" with name "ok" becomes
        // "button_clicked_ok", and without a name it becomes "button_clicked_UNDEFINED".
        boolean append = "button_clicked".equals(eventName)
                || "show_ui".equals(eventName) || "hide_ui".equals(eventName);
        if (info != null) {
            JSONObject jsonInfo = new JSONObject();
            for (Map.Entry<String, Object> e : info.entrySet()) {
                // An entry the JSON object rejects is logged and skipped; the other entries are
                // still kept.
                try {
                    logger.v("info[" + e.getKey() + "]", e.getValue());
                    jsonInfo.put(e.getKey(), e.getValue());
                } catch (JSONException e1) {
                    logger.e(e1);
                }
            }
            if (append) {
                Object subname = info.get("name");
                if (subname != null) {
                    fullName += "_" + subname.toString();
                } else {
                    fullName += "_UNDEFINED";
                    logger.w("cannot define subname");
                }
            }
            logger.v("fullName", fullName);
            // Recreated so the log tag shows the extended full name.
            logger = Logger.getRootLogger().createChildLogger(
                    "Event[" + this.fullName + ":" + this + "]");
            this.jsonStringInfo = jsonInfo.toString();
        }
        this.brain = brain;
        this.urlManager = urlManager;
        this.flowRunner = flowRunner;
        if (rewardsManager != null) {
            this.rewardEvent = rewardsManager.createSubordinateRewardEvent(
                    eventName, info, brain, eventListener);
        }
        // Called last so that the invalidation happens after brain, URL manager, runner and reward
        // event are set.
        setConfig(eventConfig);
    }

    /**
     * You could pass here null config, in this case config will not be
     * updated. If you pass the same config, then it also won't be updated.
     * 
     * @param config new config, may be null
     */
    public void setConfig(EventConfig config) {
        getObrorioThread().check();
        logger.d("set config");
        if (config == null) {
            logger.d("nothing to do, keep " + this.config);
        } else if (config.equals(this.config)) {
            logger.d("nothing to do(2), keep " + this.config);
        } else {
            // Storing the cloned config and invalidating makes the next isAvailable() ask the
            // brain again under the new config.
            this.config = config.cloneConfig();
            invalidate("setConfig");
        }
    }

    public void invalidate(String reason) {
        logger.d("invalidate: " + reason);
        setCurrentFlowConfig(null);
    }

    public String getName() {
        return this.eventName;
    }

    /**
     * Each call also resets the timestamp used for TTL expiry, including when the config is set to
     * null.
     */
    protected void setCurrentFlowConfig(FlowConfig flowConfig) {
        getObrorioThread().check();

        currentFlowConfig = flowConfig;
        currentFlowLastUpdatedTs = new Date();

        // touchpointInfo is guarded by the lock because getTouchpointInfo() is synchronized and
        // may be called outside the Obrorio thread.
        synchronized (this) {
            // Both null and the sentinel mean no touchpoint info; otherwise a new TouchpointInfo
            // is built from the flow config's one, if it has one.
            if (flowConfig == null || flowConfig == NOT_AVAILABLE) {
                touchpointInfo = null;
            } else {
                touchpointInfo = flowConfig.getTouchpointInfo() != null ? new TouchpointInfo(
                        flowConfig.getTouchpointInfo()) : null;
            }
            if (touchpointInfo != null) {
                logger.d("updating touchpointInfo " + touchpointInfo.getMap());
            }
        }
    }

    private void updateCurrentFlow() {
        getObrorioThread().check();

        logger.d("updating current flow");
        if (config == null) {
            logger.d("no config provided, no flow factory, skip");
            setCurrentFlowConfig(null);
        } else if (!brain.isReady()) {
            logger.d("brain is not ready yet, calculate later");
            setCurrentFlowConfig(null);
        } else {
            JSONObject o = brain.calculateCurrentFlow(eventName,
                    jsonStringInfo);
            logger.d("the brain returned the result");
            // A reply with an "error" key is treated like no reply and becomes the NOT_AVAILABLE
            // sentinel.
            if (o != null && o.has("error")) {
                logger.d("error: " + o.optString("error"));
                o = null;
            }
            if (o == null) {
                logger.d("some error, no current flow, not available");
                setCurrentFlowConfig(NOT_AVAILABLE);
            } else {
                // The brain's JSON is wrapped and turned into a flow config by the config's flow
                // factory.
                setCurrentFlowConfig(config.getFlowFactory().createFlowConfig(
                        new DummyJson(o)));
                logger.d("current flow is updated");
            }
        }
    }

    public boolean isAvailable() {
        getObrorioThread().check();
        // Recalculate the current flow if it is missing or expired
        if (currentFlowConfig == null) {
            logger.d("isAvailable - recalculate");
            updateCurrentFlow();
        } else {
            // Example: with a TTL of 10 and a last update at time T, calls up to T + 10,000 ms
            // reuse the cached config and later ones recompute it; a null TTL never expires.
            Integer ttlSeconds = currentFlowConfig.getTtl();
            if (ttlSeconds != null && new Date().getTime() > ttlSeconds * 1000
                    + currentFlowLastUpdatedTs.getTime()) {
                logger.d("isAvailable - expired, recalculate");
                updateCurrentFlow();
            }
        }
        // Available only if all three hold: the runner is available, a flow config exists, and it
        // is not the sentinel.
        final boolean flowRunnerCheck = flowRunner.getState() == FlowRunner.State.Available;
        final boolean currentFlowCheck = currentFlowConfig != null;
        final boolean flowAvailableCheck = currentFlowConfig != NOT_AVAILABLE;

        final boolean result = flowRunnerCheck && currentFlowCheck
                && flowAvailableCheck;
        logger.d("isAvailable " + (result ? "YES" : "NO"));
        if (!result) {
            logger.v("flowRunnerCheck", flowRunnerCheck);
            logger.v("currentFlowCheck", currentFlowCheck);
            logger.v("flowAvailableCheck", flowAvailableCheck);
        }
        return result;
    }

    /**
     * Returns at once; the outcome reaches the listener later through onUnavailable or, after the
     * flows finish, onClosed.
     */
    public void fire() {
        logger.d("Event.fire! - "
                + fullName
                + (touchpointInfo != null ? " touchpointInfo "
                        + touchpointInfo.getMap() : "no tpinfo"));
        // Start in the 'firing' state. Once declared unavailable, any later
        // listener activity is prohibited.
        final AtomicInteger firingState = new AtomicInteger(FIRING_STATE_FIRING);
        final Event event = this;

        // Declare the 'unavailable' state after 750 ms if the state is still
        // 'firing', in case the Obrorio thread is busy.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer and the Obrorio-thread task change firingState under the same lock,
                // so only one of them moves it out of FIRING, and onUnavailable is called at most
                // once per fire().
                synchronized (Event.this) {
                    if (firingState.get() == FIRING_STATE_FIRING) {
                        firingState.set(FIRING_STATE_UNAVAILABLE);
                        eventListener.onUnavailable(event);
                    }
                }
            }
        }, 750);

        // Move event processing to Obrorio Thread
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                // Count the firing
                if (config != null) {
                    config.incrementFireCounter();
                }

                // Reports unavailability itself unless the timer already did, so the listener
                // hears it once.
                if (!isAvailable()) {
                    logger.d("not available");
                    synchronized (Event.this) {
                        if (firingState.get() == FIRING_STATE_UNAVAILABLE) {
                            // too late - declared unavailable already
                            return;
                        }
                        firingState.set(FIRING_STATE_UNAVAILABLE);
                    }
                    eventListener.onUnavailable(event);
                    return;
                }

                // Init firing
                synchronized (Event.this) {
                    if (firingState.get() == FIRING_STATE_UNAVAILABLE) {
                        // too late - declared unavailable already
                        return;
                    }
                    firingState.set(FIRING_STATE_YES);
                }
                // If shouldOpen refuses, the state becomes UNAVAILABLE with no listener call, and
                // since it already left FIRING the timer stays silent too.
                if (eventListener.shouldOpen(event)) {
                    rewardFlowScheduled = false;
                    Flow flow = createCurrentFlow();
                    if (flow == null) {
                        logger.d("unable to instantiate the flow");
                        // The state is already YES here, so the timer will not fire and the
                        // listener is told here.
                        firingState.set(FIRING_STATE_UNAVAILABLE);
                        eventListener.onUnavailable(event);
                    } else {
                        // rewardFlowScheduled ends true for two flows (Before or After with an
                        // available reward) or for a single flow that is not the regular one
                        // (Replace).
                        Flow[] flows = generateFlowsSequence(flow);
                        rewardFlowScheduled = flows.length == 2;
                        if (flows.length == 1 && flow != flows[0]) {
                            rewardFlowScheduled = true;
                        }
                        // On completion in After mode, with no reward flow run yet and the reward
                        // event available, the reward flow is appended and the event stays open;
                        // in every other case the listener is told it closed.
                        flowRunner.fire(event, flows, new Runnable() {
                            @Override
                            public void run() {
                                getObrorioThread().check();
                                if (config.getRewardMode() == EventConfig.RewardMode.After
                                        && !rewardFlowScheduled
                                        && rewardEvent.isAvailable()) {
                                    flowRunner.addFlow(rewardEvent
                                            .createCurrentFlow());
                                    rewardFlowScheduled = true;
                                } else {
                                    eventListener.onClosed(event);
                                }
                            }
                        });
                    }
                } else {
                    logger.d("cancelled");
                    firingState.set(FIRING_STATE_UNAVAILABLE);
                } // if shouldOpen
            }
        });
    }

    /**
     * Returns null when there is no config or no cached flow config.
     */
    protected Flow createCurrentFlow() {
        getObrorioThread().check();
        logger.d("createCurrentFlow");
        if (config == null) {
            logger.d("no config");
            return null;
        } else if (currentFlowConfig == null) {
            logger.d("no current flow");
            return null;
        } else {
            return config.getFlowFactory().createFlow(currentFlowConfig, flowRunner, this);
        }
    }

    /**
     * Example: in After mode with an available reward event the result is {regular, reward}, in
     * Before {reward, regular}, in Replace {reward}; if the reward is not available, each mode
     * gives {regular}.
     */
    private Flow[] generateFlowsSequence(Flow regularFlow) {
        getObrorioThread().check();
        Flow[] flows;
        if (rewardEvent != null) {
            logger.v("rewardMode", config.getRewardMode());
            switch (config.getRewardMode()) {
            case Unknown:
            case NoRewards:
                flows = new Flow[] { regularFlow, };
                break;
            case Before:
                if (rewardEvent.isAvailable()) {
                    flows = new Flow[] { rewardEvent.createCurrentFlow(),
                            regularFlow, };
                } else {
                    flows = new Flow[] { regularFlow, };
                }
                break;
            case After:
                if (rewardEvent.isAvailable()) {
                    flows = new Flow[] { regularFlow,
                            rewardEvent.createCurrentFlow(), };
                } else {
                    flows = new Flow[] { regularFlow, };
                }
                break;
            case Replace:
                if (rewardEvent.isAvailable()) {
                    flows = new Flow[] { rewardEvent.createCurrentFlow(), };
                } else {
                    flows = new Flow[] { regularFlow, };
                }
                break;
            default:
                logger.e("unknown reward mode " + config.getRewardMode());
                flows = new Flow[] { regularFlow };
            }
        } else if (this instanceof RewardEvent) {
            // A reward event has no subordinate reward of its own, so it runs just its flow.
            flows = new Flow[] { regularFlow };
        } else {
            logger.e("unexpected behavior: no reward event");
            flows = new Flow[] { regularFlow };
        }
        return flows;
    }

    /**
     * Uses the same lock as setCurrentFlowConfig, so callers on other threads read a value set in
     * full.
     */
    public synchronized TouchpointInfo getTouchpointInfo() {
        logger.d("touchpointInfo "
                + (touchpointInfo != null ? " touchpointInfo "
                        + touchpointInfo.getMap() : "no tpinfo"));
        return touchpointInfo;
    }

    /**
     * The config is read on the Obrorio thread. The HTTP request runs on a separate thread so
     * that thread is not blocked. Any failure is only logged.
     */
    public void fireImpression() {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                // Reads the cached flow config when the task runs; with no flow config or no
                // impression URL config, nothing is sent or logged.
                if (currentFlowConfig != null) {
                    UrlConfig imprConfig = currentFlowConfig
                            .getImpressionUrlConfig();
                    if (imprConfig != null) {
                        final String impressionUrlStr = urlManager
                                .buildUrl(imprConfig);
                        if (!impressionUrlStr.isEmpty()) {
                            Runnable fireImpression = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        HttpClient cli = new HttpClientBase();
                                        cli.get(impressionUrlStr);
                                        int responseCode = cli.getResponseCode();
                                        // Only 2xx and 3xx codes are logged as success; other
                                        // codes produce no log.
                                        if (200 <= responseCode
                                                && responseCode < 400) {
                                            logger.d("Successfully fired impression to "
                                                    + impressionUrlStr);
                                        }
                                    } catch (Exception e) {
                                        logger.d("Impression firing failed (url: "
                                                + impressionUrlStr + ")");
                                        logger.e(e);
                                    }
                                }
                            };
                            new Thread(fireImpression).start();
                        } else {
                            logger.d("Impression firing failed: no impression url found");
                        }
                    }
                } // currentFlowConfig != null
            }
        });
    }

    public void notifyListenerOpenFlow(String flowId) {
        eventListener.openFlow(this, flowId);
    }

    public String getFullName() {
        return this.fullName;
    }

    /**
     * getParent() returns null when no parent was set or after the parent has been
     * garbage-collected.
     */
    public void setParent(Object parent) {
        this.parent = new WeakReference<>(parent);
    }

    public Object getParent() {
        return parent == null ? null : parent.get();
    }

}
