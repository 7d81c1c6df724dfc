/*
 * A RewardEvent built by RewardsManager.createSubordinateRewardEvent. It initializes the base
 * event with its own new UrlManager and a private FlowRunner stub, and passes through the caller's
 * name, parameters, brain and config. The stub always reports Available, stores no listeners and
 * runs no flows, so the event takes part in availability syncing while flow requests are only
 * logged as errors.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.events.Event;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.util.Map;

public class SubordinateRewardEvent extends RewardEvent {

    UrlManager urlManager = new UrlManager();

    protected SubordinateRewardEvent(String eventName, Map<String, Object> parameters, Brain brain, EventConfig rewardsEventConfig, Event.EventListener eventListener) {
        super(eventListener);
        // The tag is set before init, so any log lines from init carry this event's name.
        logger.setTag("SREvent[" + eventName + ".reward]");
        super.init(parameters, brain, urlManager, new FakeFlowRunner(), rewardsEventConfig, null);
    }

    /**
     * The stub's state is fixed at Available, and state-change listeners are discarded because
     * nothing would ever change.
     */
    private static class FakeFlowRunner implements FlowRunner {

        Logger logger = Logger.getRootLogger().createChildLogger(this);

        @Override
        public void subscribeOnStateChanged(StateChangedListener stateChangedListener) {
            //do nothing
        }

        @Override
        public State getState() {
            return State.Available;
        }

        @Override
        public String getEventName() {
            return "dummy flow runner";
        }

        @Override
        public void fire(Event event, Flow[] flows, Runnable runnable) {
            logger.e("Should never happen " + event.getFullName());
        }

        @Override
        public void addFlow(Flow flow) {
            logger.e("Should never happen");
        }

        @Override
        public void addSelectorFlow(Flow flow) {
            logger.e("Should never happen");
        }
    }

}
