package net.evlara.android.core.engine.task.runtime.model;

/**
 * The host program's request that a task runs for; handed in by the caller of execute and only
 * passed on to the task.
 */
public interface TaskRequest {
}
