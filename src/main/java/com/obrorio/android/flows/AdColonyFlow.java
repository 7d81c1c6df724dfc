/*
 * Flow that, when triggered, hands the vic read from its config at construction to the AdColony
 * manager.
 */
package com.obrorio.android.flows;

import com.obrorio.android.adcolony.AdColonyManager;

public class AdColonyFlow extends Flow {
    final private String vic;
    final private AdColonyManager adColonyManager;

    public AdColonyFlow(FlowConfig config, AdColonyManager adColonyManager) {
        vic = config.getVic();
        this.adColonyManager = adColonyManager;
    }

    @Override
    protected void doTrigger() {
        adColonyManager.fire(vic);
    }
}
