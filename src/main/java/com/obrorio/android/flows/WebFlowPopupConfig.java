/*
 * Parses like WebFlowConfig; cloneConfig is overridden so a cloned config keeps the popup type.
 */
package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;

public class WebFlowPopupConfig extends WebFlowConfig {
    public WebFlowPopupConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public WebFlowPopupConfig cloneConfig() {
        return new WebFlowPopupConfig(node.cloneFiltered(getPaths()));
    }
}
