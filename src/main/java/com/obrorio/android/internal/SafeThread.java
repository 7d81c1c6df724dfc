package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

/**
 * A worker thread (network, pixels) whose runnable can not take the app down: whatever it throws
 * is logged.
 */
public class SafeThread extends Thread {
    private static final Logger logger = Logger.getRootLogger().createChildLogger(SafeThread.class);

    public SafeThread(final Runnable runnable) {
        // Catches any Throwable, Errors too. The thread then ends normally, so the default
        // uncaught handler never sees it. The thread is not started here.
        super(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    logger.e(t);
                }
            }
        });
    }
}
