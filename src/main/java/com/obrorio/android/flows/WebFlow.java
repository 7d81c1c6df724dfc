/*
 * Launches a web container activity for one configured flow and, in selector mode, turns the
 * closing of that container into the next flow. The constructor registers a UI state listener on
 * the runner's controller, and doTrigger marks the flow as triggered and starts the activity with
 * URLs and config as intent extras. After an activity is created post-trigger, the next destroyed
 * container passes its flow id to addSelectedFlow, which builds a subflow through the factory and
 * queues it on the runner. If it has only a customer flow id, that id goes to the caller event
 * instead.
 */
package com.obrorio.android.flows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obrorio.android.events.Event;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

public class WebFlow extends Flow {

    private WebFlowConfig config;
    private UrlManager urlManager;
    private FlowRunner flowRunner;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private FlowFactory flowFactory;
    protected Context ctx;
    private Event callerEvent;
    private boolean triggered;
    /**
     * Copies triggered on every activity creation, so it turns true only for creations after
     * doTrigger; it gates the destroy handling.
     */
    private boolean activityCreated;

    public WebFlow(Context ctx, WebFlowConfig config, UrlManager urlManager, FlowRunner flowRunner, FlowFactory flowFactory, Event callerEvent) {
        this.ctx = ctx;
        this.config = config;
        this.urlManager = urlManager;
        this.flowFactory = flowFactory;
        this.flowRunner = flowRunner;
        this.callerEvent = callerEvent;
        if (flowRunner != null) {
            // The controller is reached only through FlowRunnerImpl, so a non-null flowRunner of
            // any other type throws ClassCastException here.
            FlowRunnerImpl flowRunnerImpl = (FlowRunnerImpl)flowRunner;
            flowRunnerImpl.getController().addStateChangeListener(new UiController.OnActivityStateChangeListener() {
                @Override
                public void onActivityCreated(Class<? extends Activity> activityClass) {
                    // Fires for any activity class, not only this flow's: before doTrigger it
                    // records false, afterwards true.
                    activityCreated = triggered;
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Runs on the Obrorio thread; check() guards that every selector step happens
                    // there.
                    getObrorioThread().check();
                    // Destroys before this flow's own activity was created belong to other flows.
                    if (!activityCreated) {
                        return;
                    }

                    String activityName = activity.getClass().getName();
                    logger.d("selector - onActivityDestroyed: " + activityName);
                    String flowId = null;
                    String customerFlowId = null;
                    // Only the two web container types carry ids; any other destroyed activity
                    // leaves both null, so nothing opens, yet the listener still removes itself.
                    if (activity instanceof WebContainerActivity) {
                        flowId = ((WebContainerActivity) activity).getFlowId();
                        customerFlowId = ((WebContainerActivity) activity).getCustomerFlowId();
                    } else if (activity instanceof WebContainerPopupActivity){
                        flowId = ((WebContainerPopupActivity) activity).getFlowId();
                        customerFlowId = ((WebContainerPopupActivity) activity).getCustomerFlowId();
                    }
                    // A flow id takes precedence over a customer flow id, and it opens a subflow
                    // only when listed under selector_flows; an unlisted id is dropped.
                    if (flowId != null) {
                        if (containsSelectorFlowId(flowId)) {
                            addSelectedFlow(flowId);
                        }
                    } else if (customerFlowId != null){
                        callerEvent.notifyListenerOpenFlow(customerFlowId);
                    }

                    // The listener removes itself after the first destroyed activity of any kind
                    // once its own was created, so each WebFlow reacts to at most one destroy.
                    FlowRunnerImpl flowRunnerImpl = (FlowRunnerImpl)flowRunner;
                    flowRunnerImpl.getController().removeStateChangeListener(this);
                }
            });
        }
    }

    /**
     * Overridden to launch a different activity; doTrigger adds the same extras whatever class
     * this returns.
     */
    protected Intent createIntent() {
        return new Intent(ctx, WebContainerActivity.class);
    }

    private boolean containsSelectorFlowId(String flowId) {
        return config.containsSelectorFlowId(flowId);
    }

    /**
     * Reached from the destroy listener with an id already found in selector_flows.
     */
    public void addSelectedFlow(String flowId) {
        getObrorioThread().check();
        logger.d("selector - addSelectedFlow: " + flowId);
        Flow flow = createSelectedFlow(flowId);
        flowRunner.addSelectorFlow(flow);
    }

    protected Flow createSelectedFlow(String flowId) {
        getObrorioThread().check();
        logger.d("selector - createSelectedFlow: " + flowId);
        if (config == null) {
            logger.d("no config");
            return null;
        }
        // Looks up container_config.selector_flows.<flowId>; an absent id yields a config parsed
        // from an empty object.
        WebFlowConfig config = this.config.getSelectorFlowSubflow(flowId);
        return flowFactory.createFlow(config, flowRunner, callerEvent);
    }

    @Override
    protected void doTrigger() {
        getObrorioThread().check();
        logger.d("trigger");
        // Set before startActivity so that onActivityCreated for the new container sees true and
        // arms destroy handling.
        triggered = true;

        String url = urlManager.buildUrl(config.getContainerFlowUrlConfig());
        String navBarUrl = urlManager.buildUrl(config.getContainerNavbarUrlConfig());
        String vic = config.getVic();

        Intent intent = createIntent();
        intent.putExtra("url", url);
        intent.putExtra("nav_bar_url", navBarUrl);
        intent.putExtra("vic", vic);

        // Only "portrait" or "landscape" resolve; any other or missing value sends no orientation
        // extra.
        WebFlowConfig.AllowedOrientation allowedOrientations = config.getAllowedOrientation();
        if (allowedOrientations != null) {
            intent.putExtra("allowed_orientation", allowedOrientations.getValue());
        }

        // Selector flows also receive the whole container_config as JSON text, selector_flows map
        // included.
        if (config.isSelectorFlow()) {
            logger.d("container_config exists, and we are in selector flow");
            String configStr = config.getContainerConfigStr();
            intent.putExtra("container_config", configStr);
        }

        logger.v("url", url);
        logger.v("nav_bar_url", navBarUrl);
        logger.v("vic", vic);
        ctx.startActivity(intent);
    }
}
