/*
 * Immutable holder for the merged configuration JSON text that Brain splices into script input.
 */
package com.obrorio.android.brain;

public class BrainConfig {
    private final String mergedConfig;

    public BrainConfig(String mergedConfig) {
        this.mergedConfig = mergedConfig;
    }

    public String getMergedConfig() {
        return mergedConfig;
    }

    public BrainConfig cloneConfig() {
        return new BrainConfig(mergedConfig);
    }
}
