package com.ralvadex.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Inactivity timer: unless restarted or stopped first, it calls the listener's doLogout on the
 * main thread once the given time has passed. There is one timer for the whole app; starting it
 * again replaces the earlier listener and delay.
 */
public class LogOutTimerUtil {

	public interface LogOutListener {
		void doLogout();
	}

	private static Handler handler;
	private static Runnable pending;

	/**
	 * (Re)starts the timer. A null or non-positive time stops it.
	 */
	public static synchronized void startLogoutTimer(Context context, final LogOutListener listener, Long timeoutMs) {
		stopLogoutTimer();
		if (context == null || listener == null || timeoutMs == null || timeoutMs <= 0)
			return;
		if (handler == null)
			handler = new Handler(context.getMainLooper());
		pending = new Runnable() {
			@Override
			public void run() {
				synchronized (LogOutTimerUtil.class) {
					if (pending != this)
						return;
					pending = null;
				}
				Log.d(LogUtil.getTag(), "Inactivity timeout, logging out.");
				listener.doLogout();
			}
		};
		handler.postDelayed(pending, timeoutMs);
	}

	public static synchronized void stopLogoutTimer() {
		if (handler != null && pending != null)
			handler.removeCallbacks(pending);
		pending = null;
	}
}
