package net.evlara.android.core.engine.task.runtime.model;

import android.content.Context;

/**
 * What the host program offers the tasks; handed in by the caller of execute.
 */
public interface TaskEnvironment {

    /**
     * Outcome of scale: Exception is returned as a value, not thrown.
     */
    enum ScaleResult {
        Success, Exception
    }

    Context getContext();

    ScaleResult scale(int id, int type, float count);
}
