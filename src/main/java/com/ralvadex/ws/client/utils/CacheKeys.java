package com.ralvadex.ws.client.utils;

import android.text.TextUtils;

import java.io.File;

/**
 * Builds cache keys under the 'cache' namespace, joining path segments with the
 * platform file separator.
 *
 */
public class CacheKeys {

    public static final String PATH_DEFAULT_CATEGORY = "cache";

	/**
	 * Every key starts with "cache". For example getKey("/a/", "b\\c") gives "cache/a/b/c" where
	 * the separator is '/'.
	 */
	public static String getKey(String... paths) {
	    if (paths == null || paths.length == 0) {
	        paths = new String[0];
	    } 

		StringBuilder sb = new StringBuilder();
		sb.append(PATH_DEFAULT_CATEGORY);
		for (String path : paths) {
		  if (!TextUtils.isEmpty(path)) {
			// Strip leading and trailing separators of either kind.
			path = path.trim()
			    .replaceAll("\\\\+$", "")
			    .replaceAll("^([\\\\]+)", "")
			    .replaceAll("/+$", "")
				.replaceAll("^([/]+)", "").trim();
			
			// A segment made only of separators is empty after stripping and is skipped, so no
			// doubled separator appears.
			if (!TextUtils.isEmpty(path)) {
				sb.append(File.separatorChar);
				if (File.separatorChar == '/') {
					sb.append(path.replace('\\', '/'));
				} else {
					sb.append(path.replace('/', '\\'));
				}
			}
		  }
		}
		
		return sb.toString();
	}

}
