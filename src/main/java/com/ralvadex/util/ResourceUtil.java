package com.ralvadex.util;

import android.util.Log;

import java.io.Closeable;

/**
 * Closing without fuss.
 */
public class ResourceUtil {

	/**
	 * Closes each non-null argument in order. A failure is logged and does not stop the rest.
	 * Cursors and streams are both Closeable.
	 */
	public static void tryClose(Closeable... closeables) {
		if (closeables == null)
			return;
		for (Closeable c : closeables) {
			if (c == null)
				continue;
			try {
				c.close();
			} catch (Exception e) {
				Log.w(LogUtil.getTag(), "Failed to close " + c.getClass().getName(), e);
			}
		}
	}
}
