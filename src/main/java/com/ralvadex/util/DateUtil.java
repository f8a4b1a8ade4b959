package com.ralvadex.util;

import java.util.Date;

/**
 * Dates relative to the device clock.
 */
public class DateUtil {
	private static final long HOUR = 1000L * 60 * 60;
	private static final long DAY = HOUR * 24;

	public static Date now() {
		return new Date();
	}

	/**
	 * A negative count gives a date in the past, e.g. -1 is this time yesterday.
	 */
	public static Date daysFromNow(long days) {
		return new Date(System.currentTimeMillis() + days * DAY);
	}

	public static Date hoursFromNow(long hours) {
		return new Date(System.currentTimeMillis() + hours * HOUR);
	}
}
