/*
 * Forwards a scale request to the task environment. It reads an id, a type and a count from the
 * JSON parameter, fills in a default count when none was given, and turns the outcome of env.scale
 * into result code 0, 3 or 4.
 */
package net.evlara.android.offers.task;

import net.evlara.android.core.engine.task.runtime.model.TaskEnvironment;
import net.evlara.android.core.engine.task.runtime.model.TaskRequest;
import net.evlara.android.core.engine.task.runtime.model.BaseTask;
import net.evlara.android.base.common.util.JsonUtil;

import org.json.JSONObject;

public final class ScaleTask extends BaseTask {

    @Override
    protected JSONObject process(TaskEnvironment env, TaskRequest request,
            JSONObject parameter) {
        int id = 0;
        int type = -1;
        float count;
        try {
            id = JsonUtil.getInt(parameter, "", -999);
            type = JsonUtil.getInt(parameter, "", -1);
            // If any read throws, count becomes 1.0, while id and type keep whatever was read
            // before the failure.
            count = JsonUtil.getInt(parameter, "", -1);
        } catch (Throwable ex) {
            count = (float) 1.0;
        }
        try {
            // A count of -1 means none was given: type 0 or -1 gets 1.6666666 and any other type
            // gets 0.8333333, so type 2 with no count is scaled by 0.8333333.
            if (count == -1 || count == -1.0) { // default
                switch (type) {
                case 0:
                case -1: {
                    count = (float) 1.6666666;
                    break;
                }
                default:
                    count = (float) 0.8333333;
                    break;
                }
            }
            // Success maps to 0, Exception to 3 and every other outcome to 4.
            switch (env.scale(id, type, count)) {
            case Success: {
                return buildResult(0);
            }
            case Exception:
                return buildResult(3);
            default:
                return buildResult(4);
            }
        } catch (Throwable t) {
            // any failure yields no result
        }
        return null;
    }
}
