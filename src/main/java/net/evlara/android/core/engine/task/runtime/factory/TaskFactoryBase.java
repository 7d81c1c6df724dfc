package net.evlara.android.core.engine.task.runtime.factory;

import net.evlara.android.core.engine.task.runtime.model.TaskInterface;

/**
 * Creates the tasks of a plug-in; the host program asks isSupported, then createTask.
 */
public abstract class TaskFactoryBase {

    /**
     * Decides on the task code alone; codeWithinTask is seen only by createTask.
     */
    public abstract boolean isSupported(int taskCode);

    /**
     * @return the task, or null when the codes are not handled
     */
    public abstract TaskInterface createTask(int taskCode, int codeWithinTask);
}
