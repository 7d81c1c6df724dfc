package net.evlara.android.core.engine.task.runtime.model;

/**
 * Implemented by BaseTask, which parses the parameter text before the task sees it.
 */
public interface TaskInterface {

    /**
     * Runs the task with the JSON parameter text; returns the result as JSON text, or null.
     */
    String execute(TaskEnvironment env, TaskRequest request, String backParameter);
}
