/*
 * Reads device facts: network state, install time, a machine identifier with keys derived from it,
 * local address, model name and SIM country. getMachineId feeds getMachineKey, which in turn feeds
 * getMachinePassword. As a result, all three change together whenever the Android ID or the stored
 * UUID changes.
 */
package com.ralvadex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralvadex.common.R;
import com.ralvadex.crypto.Hash;
import com.ralvadex.enumeration.ClientAppType;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Locale;

public class PhoneUtil {

	public static String DEVICE_TYPE = ClientAppType.ANDROID.toString();

	/**
	 * Any exception, such as a missing connectivity service, is treated as no network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static Date apkFileUpdateTime(PackageManager packageManger, String packageName) {
		Date date = null;
		try {
			ApplicationInfo info;
			info = packageManger.getApplicationInfo(packageName, 0);
			File file = new File(info.sourceDir);
			if(file.exists()) {
				date = new Date(file.lastModified());
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return date;
	}
	
	/**
	 * Prefers the package manager's firstInstallTime and falls back to the APK file's
	 * last-modified time. Returns null when neither is available.
	 */
	public static Date getInstallTime(PackageManager packageManger, String packageName) {
		return firstNonNull(installTimeFromPackageManager(packageManger, packageName),
				apkFileUpdateTime(packageManger, packageName));
	}

	private static Date installTimeFromPackageManager(PackageManager packageManger, String packageName) {
		try {
			PackageInfo info = packageManger.getPackageInfo(packageName, 0);
			// The field is read through reflection, so a platform without it yields null and the
			// file-time fallback is used instead.
			long timestamp = PackageInfo.class.getField("firstInstallTime").getLong(info);
			return new Date(timestamp);
		} catch (PackageManager.NameNotFoundException | IllegalAccessException | NoSuchFieldException
				| IllegalArgumentException | SecurityException e) {
			return null;
		}
	}

	private static Date firstNonNull(Date... dates) {
		for (Date date : dates) {
			if (date != null) {
				return date;
			}
		}
		return null;
	}

	/**
	 * Concatenates the Android ID and the stored UUID. Only when both are empty does it call
	 * getUUID with true, and it uses the literal "machineId" if that is empty too. The result is
	 * hashed with SHA-256 into 64 hex characters, so the raw IDs are never returned.
	 */
	public static String getMachineId(Context context) {
		String sysId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String uuid = SettingsManager.getUUID(context, false);
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(sysId)) {
			builder.append(sysId);
		}
		if (!TextUtils.isEmpty(uuid)) {
			builder.append(uuid);
		}
		if (builder.length() == 0) {
			builder.append(SettingsManager.getUUID(context, true));
			if (builder.length() == 0) {
				builder.append("machineId");
			}
		}
		String machineId = builder.toString();

		machineId = Hash.sha256().putBytes(machineId.getBytes(Charset.forName("US-ASCII"))).hash().asHex();
		Log.d(LogUtil.getTag(), "Has machine ID");
		return machineId;
	}

	public static byte[] getMachineKey(Context context) {
		return getMachineKey(context, 0);
	}

	/**
	 * A count of zero or less means 2048 (1 << 11) rounds. Starting from the 32 bytes of the hex
	 * machine ID, each round replaces the key with its SHA-256. The result is therefore 32 bytes,
	 * and the same machine ID and count give the same key.
	 */
	public static byte[] getMachineKey(Context context, int iterations) {
		String machineId = getMachineId(context);
		if (iterations <= 0) {
			iterations = 1 << 11;
		}
		byte[] key = TextUtil.fromHex(machineId);
		for (int i = 0; i < iterations; i++) {
			key = Hash.sha256().putBytes(key).hash().asBytes();
		}
		return key;
	}

	public static String getMachinePassword(Context context) {
		return getMachinePassword(context, 0);
	}

	/**
	 * Returns the machine key in hex, which is 64 characters.
	 */
	public static String getMachinePassword(Context context, int iterations) {
		return TextUtil.asHex(PhoneUtil.getMachineKey(context, iterations));
	}
	
	public static String getIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// Falls back to the loopback address on any failure.
			return "127.0.0.1";
		}
	}
	
	public static String getPhoneDescription() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
	
	/**
	 * Each CountryCodes entry is split on commas. The second field is compared with the
	 * upper-cased SIM country, and the first field is returned on a match, so an entry "44,GB"
	 * with SIM country "gb" gives "44". With no match, the result is an empty string.
	 */
	public static String getCountryZipCode(Activity act) {
		String CountryID = "";
		String CountryZipCode = "";
		TelephonyManager manager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		CountryID = manager.getSimCountryIso().toUpperCase(Locale.getDefault());
		String[] rl = act.getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(CountryID.trim())) {
				CountryZipCode = g[0];
				break;
			}
		}
		return CountryZipCode;
	}

	public static String getCountryID(Context context) {
		String CountryID = "";
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CountryID = manager.getSimCountryIso().toUpperCase(Locale.getDefault());
		return CountryID;
	}

	public static String getDistanceMetric(Context context) {
		String countryId = getCountryID(context);
		// Only US or USA selects miles; any other or empty country gives kilometres.
		if (countryId != null && (TextUtil.equal("US", countryId, true) || TextUtil.equal("USA", countryId, true))) {
			return "mi";
		}
		return "km";
	}

}
