package com.obrorio.android.logger;

import android.util.Log;

import com.obrorio.android.configuration.JsonInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * A tree of tagged loggers over android.util.Log. Every logger writes under the root's tag and
 * prefixes its own tag; the level set on the root applies to the whole tree.
 */
public class Logger {
    /**
     * Every line of the tree is written under this tag.
     */
    private static final Logger rootLogger = new Logger(null, "Obrorio");

    private final Logger parent;
    private String tag;
    /**
     * Only the root's value is read by isLoggable, so a level set on a child has no effect. It is
     * volatile so a change made on one thread reaches writers on others.
     */
    private volatile int level = Log.VERBOSE;

    private Logger(Logger parent, String tag) {
        this.parent = parent;
        this.tag = tag;
    }

    public static Logger getRootLogger() {
        return rootLogger;
    }

    /**
     * @param tag a String is used as it is, a Class gives its simple name, any other object the
     *            simple name of its class
     */
    public Logger createChildLogger(Object tag) {
        String name;
        if (tag instanceof String) {
            name = (String) tag;
        } else if (tag instanceof Class) {
            name = ((Class<?>) tag).getSimpleName();
        } else if (tag == null) {
            name = "null";
        } else {
            name = tag.getClass().getSimpleName();
        }
        return new Logger(this, name);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Sets the lowest android.util.Log priority that is written (Log.ASSERT + 1 writes nothing).
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void v(String msg) { write(Log.VERBOSE, msg); }

    /**
     * Logs "key: value"; arrays, json nodes and byte arrays are written readably.
     */
    public void v(String key, Object value) {
        // Checked first so valueToString is skipped when verbose output is off.
        if (isLoggable(Log.VERBOSE)) {
            write(Log.VERBOSE, key + ": " + valueToString(value));
        }
    }

    public void d(String msg) { write(Log.DEBUG, msg); }

    public void i(String msg) { write(Log.INFO, msg); }

    public void w(String msg) { write(Log.WARN, msg); }

    public void e(String msg) { write(Log.ERROR, msg); }

    public void e(Throwable t) {
        if (isLoggable(Log.ERROR)) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            write(Log.ERROR, sw.toString());
        }
    }

    private static String valueToString(Object value) {
        if (value instanceof byte[]) {
            // Decoded with the platform default charset.
            return new String((byte[]) value);
        } else if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        } else if (value instanceof JsonInterface) {
            return ((JsonInterface) value).toJSONString();
        }
        return String.valueOf(value);
    }

    private boolean isLoggable(int priority) {
        // Example: with the level at Log.WARN, only WARN, ERROR and ASSERT pass.
        return priority >= rootLogger.level;
    }

    private void write(int priority, String msg) {
        if (!isLoggable(priority)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Stops before the root, so the root tag never enters the prefix. Example: child "A" of
        // child "B" of the root writes "[B][A] msg" under "Obrorio"; the root itself writes "
        // msg".
        for (Logger l = this; l.parent != null; l = l.parent) {
            sb.insert(0, "[" + l.tag + "]");
        }
        Log.println(priority, rootLogger.tag, sb.append(' ').append(msg).toString());
    }
}
