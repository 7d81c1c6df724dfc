package com.obrorio.android.internal;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one engine thread: config, assets, urls, events, the brain's state and every engine
 * listener run here, one task at a time.
 */
public class ObrorioThread {
    /**
     * Guarded by the class lock in getInstance(). It is created on first use and never stopped.
     */
    private static ObrorioThread instance;

    private final HandlerThread thread;
    private final Handler handler;

    private ObrorioThread() {
        thread = new HandlerThread("ObrorioThread");
        // Started before getLooper(), which blocks until the looper is ready.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized ObrorioThread getInstance() {
        if (instance == null) {
            instance = new ObrorioThread();
        }
        return instance;
    }

    /**
     * @throws IllegalStateException when called from any other thread
     */
    public void check() {
        // Compares the Thread object, not its name.
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("must run on the ObrorioThread, not on " + Thread.currentThread().getName());
        }
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    /**
     * Runs r before everything already queued.
     */
    public void postHead(Runnable r) {
        // Two postHead calls run in the reverse of their posting order.
        handler.postAtFrontOfQueue(r);
    }

    /**
     * A negative delay runs r as soon as possible.
     */
    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, Math.max(0, delayMillis));
    }

    /**
     * Drops every pending post of r.
     */
    public void removeCallback(Runnable r) {
        handler.removeCallbacks(r);
    }
}
