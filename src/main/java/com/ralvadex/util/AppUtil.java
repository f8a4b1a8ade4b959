package com.ralvadex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralvadex.common.R;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.data.BundleLoader;
import com.ralvadex.ws.client.api.ServiceApi;

/**
 * Facts about the running app and its bundled settings.
 */
public class AppUtil {

	/**
	 * True when the installed app is debuggable (a debug build).
	 */
	public static boolean isDebug(Context context) {
		if (context == null)
			return false;
		ApplicationInfo info = context.getApplicationInfo();
		return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isRelease(Context context) {
		return !isDebug(context);
	}

	/**
	 * The versionCode of the installed package, or 0 when it cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LogUtil.getTag(), "Unable to read the version code.", e);
			return 0;
		}
	}

	/**
	 * The REST settings bundled as the raw resource ralvadex_api (JSON: protocol, host, port,
	 * app, app_id, app_secret); empty when it cannot be read.
	 */
	public static Optional<ServiceApi> loadServiceApi(Context context) {
		return Optional.ofNullable(BundleLoader.load(context, R.raw.ralvadex_api, new ServiceApi()));
	}
}
