package com.obrorio.android.flows;

import android.app.Activity;

import com.obrorio.android.events.Event;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * State is used only on the Obrorio thread. The runner turns Unavailable on fire and returns to
 * Available once the queue and the activity stack are both empty.
 */
public class FlowRunnerImpl implements FlowRunner {
	private State state = State.Available;
	private ArrayList<StateChangedListener> listeners;
    private String eventName;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);

    private LinkedList<Flow> runningFlows;

	private LinkedList<String> runningActivitiesStack;

    private Runnable beforeCloseCallback;
	private UiController controller;
	// Counts fires, so a delayed post left over from an earlier fire does nothing.
	private int fires;

    public FlowRunnerImpl(UiController controller) {
        this.listeners = new ArrayList<StateChangedListener>();
        this.runningFlows = new LinkedList<Flow>();
		this.runningActivitiesStack = new LinkedList<String>();
		this.controller = controller;

		controller.addStateChangeListener(new UiController.OnActivityStateChangeListener() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				getObrorioThread().check();

				String name = activity.getClass().getName();

				logger.d("selector - onActivityDestroyed: " + name);

				// Only the top of the stack is popped. Destroying any other tracked activity
				// leaves the stack unchanged.
				if (runningActivitiesStack.size() > 0 && runningActivitiesStack.peekFirst().equals(name)) {
					runningActivitiesStack.pop();
				}

				// The next flow starts only after every tracked activity is gone.
				if (runningActivitiesStack.size() == 0) {
					runNext();
				}
			}

			@Override
			public void onActivityCreated(Class<? extends Activity> activity) {
				getObrorioThread().check();

				String name = activity.getName();

				// A name that is already tracked is not pushed a second time.
				if (!runningActivitiesStack.contains(name)) {
					runningActivitiesStack.push(name);
				}
			}
		});
    }

    protected void updateState(State newState){
        // Make sure we are on the obrorio thread
		getObrorioThread().check();

        State oldState = state;
        this.state = newState;

        // Listeners are notified only when the state actually changes.
        if (oldState != newState){
            for (StateChangedListener l: listeners){
                l.onFlowRunnerStateChanged(oldState, newState);
            }
        }
    }

	public UiController getController() {
		return this.controller;
	}

	@Override
	public void subscribeOnStateChanged(StateChangedListener stateChangedListener) {
		getObrorioThread().check();
		this.listeners.add(stateChangedListener);
	}

	@Override
	public State getState() {
		getObrorioThread().check();
		return this.state;
	}

	private ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	@Override
	public void fire(Event event, Flow[] flows, Runnable beforeClose) {
		getObrorioThread().check();

		logger.d("fire");
		logger.v("eventName", event.getFullName());
		logger.v("flows.length", flows.length);

        updateState(State.Unavailable);
        final int fire = ++fires;

        this.eventName = event.getFullName();
        this.beforeCloseCallback = beforeClose;
        // Replaces any queue left over from an earlier fire.
        this.runningFlows = new LinkedList<Flow>(Arrays.asList(flows));

        runNext();

		// After one second, if no activity was launched and the runner is still Unavailable, it
		// returns to Available and any queued flows are dropped.
		getObrorioThread().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If we don't have flows to run, and if no activities were launched
				// and the state is still 'Unavailable' - this means that beforeClose
				// seems to have forgotten to run the flows - reset the state
				if (fire == fires && runningActivitiesStack.size() == 0 && state == State.Unavailable) {
					updateState(State.Available);
					runningFlows.clear();
				}
			}
		}, 1000);
	}

	private void runNext() {
		getObrorioThread().check();

		logger.d("runNext");

		logger.v("runningFlows.size()", runningFlows.size());

		// Poll the first flow to run. If null, go to beforeCloseCallback
		Flow f = runningFlows.pollFirst();
		// beforeCloseCallback is not cleared after it runs, so it runs again each time the queue
		// empties.
		if (f == null) {
				if (beforeCloseCallback != null) {
                    beforeCloseCallback.run();
                }
                // Poll again in case the beforeClose has been adding new flow
                f = runningFlows.pollFirst();
				if (f == null) {
					// If the beforeClose didn't add anything - update state
					final int fire = fires;
					getObrorioThread().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (fire == fires) {
								updateState(State.Available);
							}
						}
					}, 1000);
				} else {
					// beforeCloseCallback offered another flow, let's proceed
					logger.d("beforeCloseCallback offered another flow, let's proceed");
				}
		}

		// Trigger the current found flow
		if (f != null){
			f.trigger();
		}
	}

	@Override
	public String getEventName() {
		return this.eventName;
	}

	@Override
	public void addFlow(Flow flow) {
		getObrorioThread().check();
		this.runningFlows.add(flow);
	}

	@Override
	public void addSelectorFlow(Flow flow) {
		getObrorioThread().check();

		logger.d("selector - addSelectorFlow");

		// Unlike addFlow, this starts the queue at once.
		this.runningFlows.add(flow);

		runNext();
	}
}
