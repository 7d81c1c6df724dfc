/*
 * An event named "rewards" whose flow gets a before-trigger hook that the rewards code can set
 * after the flow is built.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.events.Event;
import com.obrorio.android.flows.Flow;

public class RewardEvent extends Event {

	public final static String EVENT_REWARDS_NAME = "rewards";

	private Runnable beforeTrigger;

	protected RewardEvent(EventListener listener){
		super(EVENT_REWARDS_NAME, listener);
	}

	@Override
	protected Flow createCurrentFlow() {
		Flow f = null;
		// Must run on the Obrorio thread.
		getObrorioThread().check();
		logger.d("createCurrentFlow");
		// Returns null, with only a debug log, when either config or the current flow config is
		// absent.
		if (config == null) {
			logger.d("no config");
		} else if (currentFlowConfig == null){
			logger.d("no current flow");
		} else {
			f = config.getFlowFactory().createFlow(currentFlowConfig, null, this);
			f.setBeforeTriggerRunnable(new Runnable() {
				@Override
				public void run() {
					if (beforeTrigger != null) {
						getObrorioThread().check();
						beforeTrigger.run();
					}
				}
			});
		}
		return f;
	}

	void setFlowBeforeTriggerRunnable(Runnable r) {
		this.beforeTrigger = r;
	}

}
