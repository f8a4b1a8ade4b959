package com.ralvadex.util;

/**
 * Standard Base64 for PEM bodies; callers wrap the lines themselves.
 */
public class Base64 {

	/**
	 * One line, with padding.
	 */
	public static String encode(byte[] data) {
		return data == null ? null : android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
