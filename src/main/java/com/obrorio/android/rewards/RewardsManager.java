/*
 * Keeps reward bookkeeping for completion ids. Announcements from the message bus and
 * issued-reward payloads from the UI controller are posted to the ObrorioThread, queued until a
 * reward config is set, and then applied to the config's announced, issued and ignored id sets.
 * After each change syncAvailability recomputes whether the default flow is available and pushes
 * the config to every live RewardEvent. Showing reward UI disables rewards until an
 * acknowledgement request returns "1". A self-rescheduling 5-second poll of the main RewardEvent
 * drives the onRewardAvailable callback.
 */
package com.obrorio.android.rewards;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks which completion ids were announced, issued or ignored, and drives reward availability
 * and listener callbacks. All state changes run on the ObrorioThread; listener calls are posted
 * to the main looper and read the listener under this object's lock.
 */
public class RewardsManager {

    /**
     * Key for the config's default FlowConfig; both the availability flag and the ack URL are
     * taken from it.
     */
    public static final String DEFAULT_FLOW_KEY = "__default_flow__";
    private final UrlManager urlManager;

    /**
     * Both callbacks run on the main looper. onReward fires once per issued reward that passes
     * doIssueReward's checks; onRewardAvailable fires when hasRewards turns from false to true.
     */
    public interface RewardsListener {
        void onReward(String rewardId, int amount);
        void onRewardAvailable();
    }

    private DownloaderConfig downloaderConfig;
    /**
     * Holds a clone of the last accepted config and stays null until setRewardEventConfig runs;
     * while it is null, announcements and issues wait in deferredCommands.
     */
    private RewardEventConfig rewardConfig;
    private RewardEvent rewardEvent;

    private RewardsListener rewardsListener;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Mirrors rewardEvent.isAvailable() as sampled by the syncHasRewards poll; other threads read
     * it through the synchronized hasRewards().
     */
    private boolean hasRewards = false;
    private Handler handler;
    private Configuration configuration;

    /**
     * Must run on the ObrorioThread, because initRewardEvent calls getObrorioThread().check().
     * Both subscriptions only post work to that thread, so their handlers never touch state on the
     * caller's thread.
     */
    public RewardsManager(Router router, UiController uiController, UrlManager um, Brain brain, FlowRunner fr, Event.EventListener eventListener, Configuration configuration) {
        logger.d("init, subscribe");
        handler = new Handler(Looper.getMainLooper());
        urlManager = um;
        this.configuration = configuration;
        ComBusRewardAnnouncementMsg.subscribe(router, new ComBusRewardAnnouncementMsg.Delegate() {
            @Override
            public void gotMessage(final ComBusRewardAnnouncementMsg msg) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        final HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> newCompletionIds = msg.getCompletionIds();
                        logger.d("reward is available");
                        logger.v("msg", msg);
                        // rewardConfig is only read on the ObrorioThread, so this null check and
                        // the later replay of deferredCommands cannot race.
                        if (rewardConfig == null) {
                            logger.v("deferred");
                            deferredCommands.add(new Runnable() {
                                @Override
                                public void run() {
                                    onRewardAnnounced(newCompletionIds);
                                }
                            });
                        }
                        else {
                            onRewardAnnounced(newCompletionIds);
                        }
                    }
                });
            }
        });

        uiController.addRewardIssuedListener(new UiController.OnRewardReceivedListener() {

            @Override
            public void onRewardReceived(final JSONObject data) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("reward is issued");
                        logger.v("data", data);
                        try {
                            // A missing "rewards" array or a malformed entry throws before
                            // anything is queued or issued, so the catch below drops the whole
                            // batch.
                            JSONArray ar = data.getJSONArray("rewards");
                            final IssueRewardCommandData[] issueData = new IssueRewardCommandData[ar.length()];
                            for (int i=0; i<ar.length(); ++i) {
                                JSONObject rewardsData = ar.getJSONObject(i);
                                issueData[i] = new IssueRewardCommandData(new DummyJson(rewardsData));
                            }

                            if (rewardConfig == null) {
                                deferredCommands.add(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRewardsIssued(issueData);
                                    }
                                });
                            }
                            else {
                                onRewardsIssued(issueData);
                            }
                        }
                        catch (JSONException e) {
                            logger.e(e);
                        }
                    }
                });
            }
        });

        initRewardEvent(brain, fr, eventListener);
    }

    private LinkedList<WeakReference<RewardEvent>> rewardEvents = new LinkedList<WeakReference<RewardEvent>>();
    private ArrayList<Runnable> deferredCommands = new ArrayList<Runnable>();

    /**
     * Filters announced ids against the issued and ignored sets, and only ids that pass are added
     * as announced. Example: announced {5: ForceEnqueued, 7: other}, issued {5}, ignored {7}; 5 is
     * removed from issued and kept as new, while 7 is skipped as ignored.
     */
    private void onRewardAnnounced(HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> announcedCompletionIds) {
        getObrorioThread().check();
        logger.d("handling reward announcement");
        Set<Long> oldCompletionIds =  rewardConfig.getIssuedCompletionIds();
        Set<Long> oldIgnoredCompletionIds =  rewardConfig.getIgnoredCompletionIds();
        HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> newCompletionIds = new HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType>();
        for (Long newId : announcedCompletionIds.keySet()) {
            // A ForceEnqueued id is removed from the issued and ignored sets, so the checks below
            // treat it as new. Each set is re-read from the config after a removal so those checks
            // use its current contents.
            if (ComBusRewardAnnouncementMsg.CompletionType.ForceEnqueued.equals(announcedCompletionIds.get(newId))) {
                if (oldCompletionIds.contains(newId)) {
                    logger.d("was issued before");
                    rewardConfig.removeIssuedCompletionId(newId);//force the reward
                    oldCompletionIds = rewardConfig.getIssuedCompletionIds();
                }
                if (oldIgnoredCompletionIds.contains(newId)) {
                    logger.d("was ignored before");
                    rewardConfig.removeIgnoredCompletionId(newId);//force the reward
                    oldIgnoredCompletionIds = rewardConfig.getIgnoredCompletionIds();
                }
                logger.d("forcing reward completion " + newId);
            }


            if (oldCompletionIds.contains(newId)) {
                logger.w("skip " + newId + ", was already issued");
            }
            else if (oldIgnoredCompletionIds.contains(newId)) {
                logger.w("skip " + newId + ", was already ignored");
            }
            else {
                newCompletionIds.put(newId, announcedCompletionIds.get(newId));
            }
        }

        if (newCompletionIds.size() == 0) {
            logger.d("nothing to do");
        }
        else {
            // Resetting hasRewards makes the next poll that sees availability fire
            // onRewardAvailable again, even if the event never became unavailable.
            hasRewards = false;
            for (Long id : newCompletionIds.keySet()) {
                if (id == null) {
                    continue;
                }
                logger.v("completionId", id);
                rewardConfig.addAnnouncedCompletionId(id);
            }

            // false: children are only resynced if the default flow's availability actually flips.
            syncAvailability(false);
        }

        // The configuration is flushed even when nothing new was announced.
        if (configuration != null) {
            configuration.forceFlush();
        }
    }

    /**
     * Issues each reward, then marks every announced id still pending as ignored. As a result,
     * syncAvailability afterwards finds nothing pending unless new ids arrive.
     */
    private void onRewardsIssued(IssueRewardCommandData[] issueRewardData) {
        getObrorioThread().check();
        boolean shouldAck = true;

        // A single entry with id "__NO_REWARDS__" re-enables rewards without issuing anything or
        // sending an ack; the pending announced ids are still marked ignored below.
        if (issueRewardData.length == 1 && "__NO_REWARDS__".equals(issueRewardData[0].getRewardId())) {
            logger.w("no rewards");
            enabled = true;
            shouldAck = false;
        }
        else {
            for (IssueRewardCommandData data : issueRewardData) {
                doIssueReward(data);
            }
        }

        Set<Long> announced = rewardConfig.getAnnouncedCompletionIds();
        Set<Long> issued = rewardConfig.getIssuedCompletionIds();
        Set<Long> ignored = rewardConfig.getIgnoredCompletionIds();

        //mark all announced ids that were not issued as ignored
        for (Long id : announced) {
            // Example: announced {1,2,3}, with 1 issued by doIssueReward above; 2 and 3 become
            // ignored, so the default flow turns unavailable.
            if (!issued.contains(id) && !ignored.contains(id)) {
                rewardConfig.addIgnoredCompletionId(id);
                logger.v("newIgnoredId", id);
            }
        }

        if (configuration != null) {
            configuration.forceFlush();
        }

        // true pushes the config to every child even if availability is unchanged.
        syncAvailability(true);
        // The ack is sent only after real rewards; enabled stays false, as set by
        // onBeforeRewardUiIsShown, until the ack reply is "1".
        if (shouldAck) {
            fireAck();
        }
    }

    /**
     * All or nothing per reward. If any of its completion ids was already issued or ignored, every
     * id of the reward is recorded as both issued and ignored and no onReward is posted. Example:
     * ids [4,5] with 5 previously ignored puts 4 and 5 into both sets.
     */
    private void doIssueReward(final IssueRewardCommandData data) {
        getObrorioThread().check();
        logger.d("doIssueReward");
        logger.v("data", data.toDebugString());

        Set<Long> oldIssued =  rewardConfig.getIssuedCompletionIds();
        Set<Long> oldIgnored =  rewardConfig.getIgnoredCompletionIds();
        boolean doSkip = false;
        long[] newIssued = data.getCompletionIds();
        for (long newId : newIssued) {
            if (oldIssued.contains(newId) || oldIgnored.contains(newId)) {
                logger.e("the reward interferes with earlier ones, skip " + newId);
                doSkip = true;
            }
        }

        for (long newId : newIssued) {
            // Ids are recorded even for a skipped reward, so they never count as pending in
            // syncAvailability.
            rewardConfig.addIssuedCompletionId(newId);
            logger.v("newCompletionId", newId);
            if (doSkip) {
                rewardConfig.addIgnoredCompletionId(newId);
            }
        }

        if (doSkip) {
            return;
        }

        // Delivery is posted to the main looper. If no listener is set by then, the reward is only
        // logged, and its ids already count as issued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(RewardsManager.this) {
                    if (rewardsListener == null) {
                        logger.e("reward is received, but no listener was provided, so it is lost! " + data.getRewardId() + ":" + data.getAmount());
                    }
                    else {
                        logger.d("deliver onReward to " + rewardsListener + " " + data.getRewardId() + ", " + data.getAmount());
                        rewardsListener.onReward(data.getRewardId(), data.getAmount());
                    }
                }
            }
        });

    }
    /**
     * Non-null while an ack request is in flight; fireAck refuses to start another until
     * releaseAckDownloader clears it.
     */
    private Downloader ackDownloader;

    private Downloader.OnDownloaderResult ackDownloaderCallback;
    private void fireAck() {
        getObrorioThread().check();
        logger.d("fire ack");

        if (ackDownloader != null) {
            logger.e("cannot ack, seems that already acking, something is terribly wrong, halt");
            return;
        }

        ackDownloader = new Downloader(downloaderConfig);
        // The URL manager receives the current config before buildUrl below turns the ack
        // UrlConfig into a URL.
        urlManager.setRewardEventConfig(rewardConfig);
        UrlConfig ackUrl = rewardConfig.getFlowConfig(DEFAULT_FLOW_KEY).getAckUrlConfig();

        ackDownloader.subscribeOnResultListener(ackDownloaderCallback = new Downloader.OnDownloaderResult() {
            @Override
            public boolean onDownloaderResult(String downloadId, InputStream in) {
                boolean result = false;
                // A null stream means the download failed; the downloader is released and false is
                // returned.
                if (in == null) {
                    logger.e("unable to ack");
                    releaseAckDownloader();
                    return false;
                }

                StringBuilder respbuf = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String inputLine;
                    // Lines are joined without separators, so a body of "1" followed by a newline
                    // still compares equal to "1".
                    while ((inputLine = reader.readLine()) != null) {
                        respbuf.append(inputLine);
                    }

                    reader.close();
                }
                catch (IOException e) {
                    logger.e(e);
                    // On a read failure false makes the downloader retry; ackDownloader stays set,
                    // and later acks are refused, until a retry is read or the downloader gives up.
                    return result;
                }
                final String response = respbuf.toString();
                result = true;

                // The reply is handled on the ObrorioThread, because enabled and the config are
                // only touched there and this callback may run elsewhere.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("on ack reply");
                        logger.v("response", response);
                        // Only an exact "1" re-enables rewards. Any other body leaves them
                        // disabled until a later successful ack or a "__NO_REWARDS__" issue.
                        if (response.equals("1")) {
                            enabled = true;
                            syncAvailability(false);
                        }
                        else {
                           logger.e("unexpected response from the server, leave rewards disabled: " + response);
                        }
                    }
                });
                releaseAckDownloader();
                return result;
            }
        });

        ackDownloader.download("rewards_ack", urlManager.buildUrl(ackUrl), 0);
    }

    /**
     * Clearing is posted to the ObrorioThread, because the downloader callback may run on another
     * thread.
     */
    private void releaseAckDownloader() {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                if (ackDownloader != null) {
                    if (ackDownloaderCallback != null) {
                        ackDownloader.unsubscribeOnResultListener(ackDownloaderCallback);
                    }
                    ackDownloader = null;
                }
            }
        });
    }

    /**
     * Every thread check and post in this class goes through this method.
     */
    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Read each time fireAck creates a new Downloader.
     */
    public void setDownloaderConfig(DownloaderConfig downloaderConfig) {
        this.downloaderConfig = downloaderConfig;
    }

    /**
     * A null config or one equal to the current config is ignored. Otherwise a clone is stored,
     * while the URL manager receives the caller's instance. Queued commands then run in arrival
     * order, and finally every child is resynced.
     */
    public void setRewardEventConfig(RewardEventConfig rewardConfig) {
        getObrorioThread().check();
        logger.d("update config");
        if (rewardConfig == null) {
            logger.v("nothing to do at 1");
            return;
        }

        if (rewardConfig.equals(this.rewardConfig)) {
            logger.v("nothing to do at 2");
            return;
        }

        this.rewardConfig = rewardConfig.cloneConfig();
        urlManager.setRewardEventConfig(rewardConfig);
        if (deferredCommands.size() > 0) {
            // Announcements and issues replay interleaved exactly as they were received, so an
            // issue queued after an announcement sees that announcement's ids.
            for (Runnable r : deferredCommands) {
                r.run();
            }

            deferredCommands.clear();
        }

        syncAvailability(true);
    }


    /**
     * False from the moment reward UI is about to show until an ack returns "1" or a
     * "__NO_REWARDS__" issue arrives; while false, syncAvailability always computes unavailable.
     */
    private boolean enabled = true;

    /**
     * The default flow is available only if enabled is true and some announced id is neither
     * issued nor ignored. Example: announced {1,2}, issued {1}, ignored {} leaves 2 pending, so
     * the flow is available.
     */
    private void syncAvailability(boolean forceSyncChildren) {
        getObrorioThread().check();
        // Frame [1] of a fresh stack trace is the caller, so the log shows what triggered the
        // sync.
        logger.d("syncAvailability " + enabled + " by " + (new Exception("trace")).getStackTrace()[1]);
        FlowConfig fc = rewardConfig.getFlowConfig(DEFAULT_FLOW_KEY);
        if (fc == null) {
            logger.e("no default flow config was found");
            return;
        }

        boolean oldIsAvail = fc.getIsAvailable();
        boolean newIsAvail = false;
        if (enabled) {
            Set<Long> announced = rewardConfig.getAnnouncedCompletionIds();
            Set<Long> issued = rewardConfig.getIssuedCompletionIds();
            Set<Long> ignored = rewardConfig.getIgnoredCompletionIds();

            for (Long id : announced) {
                if (!issued.contains(id) && !ignored.contains(id)) {
                    newIsAvail = true;
                    break;
                }
            }
        }

        logger.v("newIsAvail", newIsAvail);
        fc.setIsAvailable(newIsAvail);

        // Children get the config when a caller forces it or when availability flips.
        if (forceSyncChildren || (oldIsAvail != newIsAvail)) {
            syncChildren();
        }
    }

    private void syncChildren() {
        // Weak references let discarded events be collected; cleared entries are pruned during
        // this pass.
        for (Iterator<WeakReference<RewardEvent>> i = rewardEvents.iterator(); i.hasNext();) {
            RewardEvent e = i.next().get();
            if (e == null) {
                i.remove();
            }
            else {
                e.setConfig(rewardConfig);
            }
        }
    }

    /**
     * The new event starts with the current rewardConfig, which is null before any config is set.
     * It is bound like the main event, so showing its UI also disables rewards until the next ack.
     */
    public RewardEvent createSubordinateRewardEvent(String eventName, Map<String, Object> parameters, Brain brain, Event.EventListener eventListener) {
        getObrorioThread().check();
        logger.d("create subordinate reward event " + eventName);
        RewardEvent re = new SubordinateRewardEvent(eventName, parameters, brain, rewardConfig, eventListener);
        bindRewardEvent(re);
        rewardEvents.add(new WeakReference<RewardEvent>(re));
        return re;
    }

    private void bindRewardEvent(RewardEvent re) {
        // The hook registered on every tracked event disables rewards and recomputes availability.
        re.setFlowBeforeTriggerRunnable(new Runnable() {
            @Override
            public void run() {
                onBeforeRewardUiIsShown();
            }
        });
    }

    private void onBeforeRewardUiIsShown() {
        //rewards stay disabled until the next ack succeeds
        getObrorioThread().check();
        enabled = false;
        logger.d("disable rewards flow until not acked");
        syncAvailability(false);
    }

    /**
     * Runs from the constructor, before any setRewardEventConfig, so the event is initialized with
     * a null config and gets the real one later through syncChildren.
     */
    private void initRewardEvent(Brain brain, FlowRunner fr, Event.EventListener eventListener) {
        getObrorioThread().check();
        logger.d("init reward event");
        rewardEvent = new RewardEvent(eventListener);
        bindRewardEvent(rewardEvent);
        rewardEvent.init(new HashMap<String, Object>(), brain, urlManager, fr, rewardConfig, null); //notice, no parameters

        rewardEvents.add(new WeakReference<RewardEvent>(rewardEvent));

        // Starts the availability poll that keeps rescheduling itself.
        syncHasRewards();
    }

    public RewardEvent getRewardsEvent() {
        return rewardEvent;
    }

    /**
     * Samples rewardEvent.isAvailable() and posts onRewardAvailable only on a false-to-true
     * transition. It is synchronized because hasRewards() reads the flag from other threads.
     */
    private synchronized void syncHasRewards() {
        getObrorioThread().check();
        boolean oldHasRewards = hasRewards;
        hasRewards = rewardEvent.isAvailable();
        if (hasRewards && !oldHasRewards) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized(RewardsManager.this) {
                        if (rewardsListener != null) {
                            logger.d("deliver onRewardAvailable to " + rewardsListener);
                            rewardsListener.onRewardAvailable();
                        }
                        else {
                            logger.d("rewards are available but no listener is found, skip");
                        }
                    }
                }
            });
        }

        // Each run schedules the next one 5000 ms later, with no stop condition.
        getObrorioThread().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncHasRewards();
            }
        }, 5000);
    }

    /**
     * The value can lag the event's real availability by up to one 5000 ms poll interval.
     */
    public synchronized boolean hasRewards() {
        return hasRewards;
    }

    /**
     * Fires the main event on the calling thread, without posting to the ObrorioThread.
     */
    public void showRewards() {
        rewardEvent.fire();
    }

    /**
     * Synchronized on this object, the same lock the posted callbacks take before reading the
     * listener.
     */
    public synchronized void setRewardsListener(RewardsListener rewardsListener) {
        this.rewardsListener = rewardsListener;
    }

}
