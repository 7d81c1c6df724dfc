/*
 * Maps task codes to task objects for the task engine: only task code 103 is supported, and within
 * it code 0 gives an AppInfoTask and code 1 a ScaleTask. Any other pair of codes gets null from
 * createTask.
 */
package net.evlara.android.offers;

import net.evlara.android.core.engine.task.runtime.factory.TaskFactoryBase;
import net.evlara.android.core.engine.task.runtime.model.TaskInterface;
import net.evlara.android.offers.task.AppInfoTask;
import net.evlara.android.offers.task.ScaleTask;

public class TaskFactory extends TaskFactoryBase {

    @Override
    public boolean isSupported(int taskCode) {
        switch (taskCode) {
            case 103:
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public TaskInterface createTask(int taskCode, int codeWithinTask) {
        if (isSupported(taskCode)) {
            switch (codeWithinTask) {
                case 0:
                    return new AppInfoTask();
                case 1:
                    return new ScaleTask();
                default:
                break;
            }
        }
        return null;
    }
}
