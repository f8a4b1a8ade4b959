package com.ralvadex.data;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;

import java.io.InputStream;

/**
 * A helper class to load any JsonBundle derived class from the
 * application package.
 * 
 * @see JsonBundle
 */
public class BundleLoader {
	/**
	 * Populate a JSON object from a JSON resource file in the application package.
	 * Returns null if loading fails.
	 */
	public static <T extends JsonBundle> T load(Context context, int jsonResourceId, T obj) {
		// Returns null instead of throwing on any failure. The stream is closed either way.
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(jsonResourceId);
			obj.fromJsonStream(in);
			return obj;
			
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Failed to load json.", e);
			return null;
		} finally {
			ResourceUtil.tryClose(in);
		}
	}
	
	/**
	 * Load an empty instance of T and then populate with the JSON-encoded
	 * configuration.
	 */
	public static <T extends JsonBundle> T load(Context context, int jsonResourceId, Class<T> objType) {
		try {
			T object = objType.newInstance();
			// The inner result is ignored, so a failed read still returns the empty instance. Null
			// comes back only when T cannot be instantiated.
			load(context, jsonResourceId, object);
			return object;
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Failed to load object.", e);
			return null;
		}
	}
	
	/**
	 * Load JSON config object from a resource file
	 * @see JsonBundle
	 */
	public static JsonBundle load(Context context, int jsonResourceId) {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(jsonResourceId);
			return JsonBundle.newInstance(in);
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Failed to load json.", e);
		} finally {
			ResourceUtil.tryClose(in);
		}
		// Falls back to an empty bundle instead of null.
		return new JsonBundle();
	}
}
