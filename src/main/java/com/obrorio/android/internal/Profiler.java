/*
 * Logs the wall time of a named section in milliseconds, at verbose level, using System.nanoTime.
 * start() sets the reference point that end() measures from, so start() must come first.
 */
package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

/**
 * Logs how long a named section took, from start() to end().
 */
public class Profiler {
    private final Logger logger;
    private final String section;
    private long startedAt;

    public Profiler(Class<?> owner, String section) {
        this.logger = Logger.getRootLogger().createChildLogger(owner);
        this.section = section;
    }

    public void start() {
        startedAt = System.nanoTime();
    }

    public void end() {
        // Integer division truncates, so 1,999,999 ns is logged as 1 ms.
        logger.v(section + " took " + (System.nanoTime() - startedAt) / 1000000 + " ms");
    }
}
