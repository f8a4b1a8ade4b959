package com.ralvadex.ws.client.api;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs service work off the main thread, on one executor shared by the whole app. Threads are
 * made as needed and reused, so a task that waits (on a lock or the network) does not hold up
 * the others.
 */
public class TaskExecutor {

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Queues the task. An exception it throws is logged and then passed on to the thread. The
	 * context only names the caller in the log; it is not kept.
	 */
	public static void submit(Context context, final Runnable task) {
		final String caller = context == null ? "" : context.getClass().getSimpleName();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					Log.e(LogUtil.getTag(), "Task from " + caller + " failed.", e);
					throw e;
				}
			}
		});
	}
}
