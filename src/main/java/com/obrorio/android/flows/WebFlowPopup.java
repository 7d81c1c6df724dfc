/*
 * Same web flow as WebFlow but launched in WebContainerPopupActivity; WebFlow's destroy listener
 * already reads ids from that activity type, so selector handling carries over.
 */
package com.obrorio.android.flows;

import android.content.Context;
import android.content.Intent;

import com.obrorio.android.events.Event;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

public class WebFlowPopup extends WebFlow {

    public WebFlowPopup(Context ctx, WebFlowPopupConfig config, UrlManager urlManager, FlowRunner flowRunner, FlowFactory flowFactory, Event callerEvent) {
        super(ctx, config, urlManager, flowRunner, flowFactory, callerEvent);
    }

    @Override
    protected Intent createIntent() {
        return new Intent(ctx, WebContainerPopupActivity.class);
    }
}
