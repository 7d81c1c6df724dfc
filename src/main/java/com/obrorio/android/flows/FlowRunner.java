/*
 * Contract for running an event's flows in order: fire starts a run with a flow array and a
 * callback run before closing, addFlow and addSelectorFlow append more flows, and listeners hear
 * changes between Available and Unavailable.
 */
package com.obrorio.android.flows;

import com.obrorio.android.events.Event;

public interface FlowRunner {
	public enum State {
		Available,
		Unavailable
	}

	interface StateChangedListener {
		void onFlowRunnerStateChanged(State prevState, State newState);
	}

	public void subscribeOnStateChanged(StateChangedListener stateChangedListener);
	public State getState();
	public String getEventName();

	public void fire(Event event, Flow[] flows, Runnable beforeCloseFlows);

	public void addFlow(Flow flow);
	public void addSelectorFlow(Flow flow);
}
