/*
 * Base for tasks that take and return JSON: execute parses the parameter text, hands the object to
 * the subclass's process, and turns its result back into text.
 */
package net.evlara.android.core.engine.task.runtime.model;

import net.evlara.android.base.common.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTask implements TaskInterface {

    @Override
    public String execute(TaskEnvironment env, TaskRequest request, String backParameter) {
        // Empty or unparsable parameter text reaches process as null, so every subclass must
        // accept a null parameter.
        JSONObject result = process(env, request, JsonUtil.parse(backParameter));
        // A null result from process becomes a null return.
        return result == null ? null : result.toString();
    }

    protected abstract JSONObject process(TaskEnvironment env, TaskRequest request, JSONObject parameter);

    /**
     * @return a new result holding the code under the result code's (blank) key
     */
    protected JSONObject buildResult(int code) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("", code);
        return result;
    }
}
