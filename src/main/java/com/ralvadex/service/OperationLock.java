package com.ralvadex.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per key, shared across the app, so that work on the same item (e.g. "file:" + id)
 * does not run twice at once.
 */
public class OperationLock {

	private static final Map<String, ReentrantLock> locks = new HashMap<String, ReentrantLock>();

	/**
	 * The lock for the key, made on first use; the same key always gives the same lock.
	 */
	public static synchronized ReentrantLock get(String key) {
		ReentrantLock lock = locks.get(key);
		if (lock == null) {
			lock = new ReentrantLock();
			locks.put(key, lock);
		}
		return lock;
	}
}
