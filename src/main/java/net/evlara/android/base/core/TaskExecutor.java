package net.evlara.android.base.core;

import android.os.AsyncTask;

/**
 * Runs work off the main thread.
 */
public class TaskExecutor {

	public static void execute(Runnable task) {
		// Shared pool: tasks may run in parallel and in any order; exceptions are not caught here.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
	}
}
