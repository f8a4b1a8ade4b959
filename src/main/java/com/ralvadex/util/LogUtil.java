/*
 * Builds log tags, either from a class's simple name or from the caller's source position, such as
 * (JsonUtil.java:89).
 */
package com.ralvadex.util;

public class LogUtil {
	public static String getTag(Class<?> clasz) {
		return clasz.getSimpleName();
	}

	public static String getTag() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String tagString = "";
		// The frame after the last getTag frame is the caller; if none is found, the tag is empty.
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getMethodName().equals("getTag")) {
				tagString = "(" + stack[i + 1].getFileName() + ":" + stack[i + 1].getLineNumber() + ")";
			}
		}
		return tagString;
	}
}
