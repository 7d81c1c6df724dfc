/*
 * Fans out activity lifecycle and reward reports to registered listeners. Both listener lists and
 * the reward buffer are guarded by this object's monitor. Each report copies the list it needs
 * under the lock and then posts the calls to the ObrorioThread, so no listener runs while the lock
 * is held. Registering a reward listener drains the buffer in the same locked step, so each reward
 * either waits in the buffer or goes to a listener snapshot.
 */
package com.obrorio.android.views;

import android.app.Activity;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The process-wide UiController. The SDK activities report here from the main thread (the web
 * container also reports issued rewards, from any thread); every report is handed to the
 * listeners on the ObrorioThread, over a copy of the list, since a listener may remove itself
 * while called. Rewards issued before any reward listener exists are kept and handed to the
 * first one added.
 */
public class UiControllerBufferedDecorator implements UiController {
    /**
     * Created lazily by getInstance, which is synchronized on the class so concurrent first calls
     * cannot build two instances.
     */
    private static UiControllerBufferedDecorator instance;

    private final Logger logger = Logger.getRootLogger().createChildLogger(this);
    private final List<OnActivityStateChangeListener> stateListeners = new ArrayList<OnActivityStateChangeListener>();
    private final List<OnRewardReceivedListener> rewardListeners = new ArrayList<OnRewardReceivedListener>();
    /**
     * Rewards that arrived while rewardListeners was empty; guarded by this and emptied when a
     * reward listener is added.
     */
    private final List<JSONObject> bufferedRewards = new ArrayList<JSONObject>();

    public static synchronized UiControllerBufferedDecorator getInstance() {
        if (instance == null) {
            instance = new UiControllerBufferedDecorator();
        }
        return instance;
    }

    @Override
    public synchronized void addStateChangeListener(OnActivityStateChangeListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public synchronized void removeStateChangeListener(OnActivityStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void addRewardIssuedListener(final OnRewardReceivedListener listener) {
        final List<JSONObject> pending;
        synchronized (this) {
            rewardListeners.add(listener);
            // Copying and clearing under the same lock as the add means a reward issued
            // concurrently lands either in this copy or in a snapshot that includes the new
            // listener, never in both.
            pending = new ArrayList<JSONObject>(bufferedRewards);
            bufferedRewards.clear();
        }
        // The buffer fills only while no reward listener exists, so only this newly added listener
        // is owed these rewards; each one gets its own post, in arrival order.
        for (final JSONObject data : pending) {
            ObrorioThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardReceived(data);
                }
            });
        }
    }

    public void onSdkActivityCreated(final Class<? extends Activity> cls) {
        logger.d("created " + cls.getName());
        // The listener copy is taken inside the posted runnable, so a listener added after this
        // call but before the runnable runs still gets the event.
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (OnActivityStateChangeListener l : copyStateListeners()) {
                    l.onActivityCreated(cls);
                }
            }
        });
    }

    public void onSdkActivityDestroyed(final Activity activity) {
        logger.d("destroyed " + activity.getClass().getName());
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (OnActivityStateChangeListener l : copyStateListeners()) {
                    l.onActivityDestroyed(activity);
                }
            }
        });
    }

    /**
     * @param data {"rewards":[{"reward_id":..,"amount":..,"completion_ids":"1,2"}]}
     */
    public void onSdkRewardIssued(final JSONObject data) {
        logger.v("rewards issued", data);
        final List<OnRewardReceivedListener> listeners;
        synchronized (this) {
            // With no listener, the report is kept and nothing is posted; the return happens
            // inside the synchronized block.
            if (rewardListeners.isEmpty()) {
                bufferedRewards.add(data);
                return;
            }
            // Unlike the state reports, this snapshot is taken now, on the calling thread, so a
            // reward listener added after this call does not receive this reward.
            listeners = new ArrayList<OnRewardReceivedListener>(rewardListeners);
        }
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (OnRewardReceivedListener l : listeners) {
                    l.onRewardReceived(data);
                }
            }
        });
    }

    /**
     * Synchronized so the copy cannot interleave with a concurrent add or remove.
     */
    private synchronized List<OnActivityStateChangeListener> copyStateListeners() {
        return new ArrayList<OnActivityStateChangeListener>(stateListeners);
    }
}
