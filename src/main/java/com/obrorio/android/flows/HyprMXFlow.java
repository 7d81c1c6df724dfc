/*
 * Flow that, when triggered, hands the vic read from its config at construction to the HyprMX
 * manager.
 */
package com.obrorio.android.flows;

import com.obrorio.android.hyprmx.HyprMXManager;

public class HyprMXFlow extends Flow {
    final private String vic;
    final private HyprMXManager hyprMXManager;

    public HyprMXFlow(FlowConfig config, HyprMXManager hyprMXManager) {
        this.vic = config.getVic();
        this.hyprMXManager = hyprMXManager;
    }

    @Override
    protected void doTrigger() {
        hyprMXManager.fire(vic);
    }
}
