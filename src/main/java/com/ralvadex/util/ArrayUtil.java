package com.ralvadex.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ArrayUtil {

	/**
	 * The 8 bytes of value, most significant first when bigEndian.
	 */
	public static byte[] longToBytes(long value, boolean bigEndian) {
		byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[bigEndian ? 7 - i : i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	/**
	 * Reads the first 8 bytes; the reverse of longToBytes with the same byte order.
	 */
	public static long bytesToLong(byte[] bytes, boolean bigEndian) {
		if (bytes == null || bytes.length < 8)
			throw new IllegalArgumentException("Need 8 bytes.");
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value |= (bytes[bigEndian ? 7 - i : i] & 0xffL) << (8 * i);
		}
		return value;
	}

	/**
	 * Overwrites the array with zeros, so secrets do not linger in memory.
	 */
	public static void zeros(byte[] bytes) {
		if (bytes != null)
			Arrays.fill(bytes, (byte) 0);
	}
}
