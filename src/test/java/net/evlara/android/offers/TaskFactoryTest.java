/*
 * Robolectric test of TaskFactory for task id 103: types 0 and 1 give tasks, while type 2 and id
 * 104 give null. Type 0 reads a value under the blank JSON key and answers the app's data, or code
 * 3 for an absent package. Type 1 calls TaskEnvironment.scale and answers 0 on Success and 3 on
 * Exception. The anonymous environment shares the fields answer and count with the test, so answer
 * must be set before a type 1 task runs and count is read after it.
 */
package net.evlara.android.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import net.evlara.android.core.engine.task.runtime.model.TaskEnvironment;
import net.evlara.android.core.engine.task.runtime.model.TaskRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host program runs the offer tasks that TaskFactory creates. */
@RunWith(RobolectricTestRunner.class)
public class TaskFactoryTest {
    /**
     * Returned by every scale call; null until the test sets it.
     */
    private TaskEnvironment.ScaleResult answer;
    /**
     * Third argument of the last scale call, checked after execute.
     */
    private float count;
    private final TaskEnvironment env = new TaskEnvironment() {
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        public ScaleResult scale(int id, int type, float c) {
            count = c;
            return answer;
        }
    };
    private final TaskRequest request = new TaskRequest() {
    };

    @Test
    public void factoryCreatesAppInfoAndScaleTasks() {
        TaskFactory factory = new TaskFactory();
        assertTrue(factory.isSupported(103));
        assertFalse(factory.isSupported(104));
        assertNull(factory.createTask(104, 0));
        assertNull(factory.createTask(103, 2));

        // AppInfoTask writes the app's data, and over it the result, under the blank key.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals("{\"\":{\"\":\"\"}}", factory.createTask(103, 0).execute(env, request, "{\"\":\"" + pkg + "\"}"));
        assertEquals("{\"\":3}", factory.createTask(103, 0).execute(env, request, "{\"\":\"com.example.absent\"}"));

        // With the type 1 (read under the same blank key, so the package is named 1) its icon, here
        // adaptive, is sent as PNG data.
        PackageInfo app = new PackageInfo();
        app.packageName = "1";
        app.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // Only the Base64 start of a PNG signature is matched, not the whole image.
        assertTrue(factory.createTask(103, 0).execute(env, request, "{\"\":1}").matches("\\{\"\":\\{\"\":\"iVBOR.+\"}}"));

        answer = TaskEnvironment.ScaleResult.Success;
        assertEquals("{\"\":0}", factory.createTask(103, 1).execute(env, request, "{}"));
        // Exact match (delta 0) of the float the type 1 task passed to scale.
        assertEquals(1.6666666f, count, 0f);
        answer = TaskEnvironment.ScaleResult.Exception;
        assertEquals("{\"\":3}", factory.createTask(103, 1).execute(env, request, "{}"));
    }
}
