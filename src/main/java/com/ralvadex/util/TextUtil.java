package com.ralvadex.util;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Null-safe text helpers: checks, conversions, encodings and validation.
 */
public class TextUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");
	private static final Pattern UUID_PATTERN = Pattern.compile(
			"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
	private static final Pattern BASE64_PATTERN = Pattern.compile(
			"^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

	/**
	 * Passwords shorter than this are weak.
	 */
	public static final int MIN_PASSWORD_LENGTH = 8;

	/**
	 * Finds a web link in free text. Group 1 starts at the scheme or "www."; the match ends with
	 * the link.
	 */
	public static final Pattern urlPattern = Pattern.compile(
			"(?:^|[\\W])((?:https?|ftp)://|www\\.)[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+",
			Pattern.CASE_INSENSITIVE);

	/* ============================================================< CHECKS > */

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(byte[] data) {
		return data == null || data.length == 0;
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Two nulls are equal; null never equals a string.
	 */
	public static boolean equal(String a, String b) {
		return equal(a, b, false);
	}

	public static boolean equal(String a, String b, boolean ignoreCase) {
		if (a == null || b == null)
			return a == b;
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/**
	 * Compares the UUID's text with the string, ignoring case.
	 */
	public static boolean equal(UUID uuid, String s) {
		if (uuid == null || s == null)
			return uuid == null && s == null;
		return uuid.toString().equalsIgnoreCase(s);
	}

	public static boolean equal(StringEnum value, String s) {
		if (value == null || s == null)
			return value == null && s == null;
		return value.equalsString(s);
	}

	/* ============================================================< CONVERSIONS > */

	/**
	 * Enums give their name; null gives null.
	 */
	public static String asString(Object value) {
		if (value == null)
			return null;
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		return value.toString();
	}

	/**
	 * Numbers, dates (epoch ms) and numeric text; anything else gives null.
	 */
	public static Long asLong(Object value) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value == null)
			return null;
		try {
			return Long.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Integer asInteger(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value == null)
			return null;
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Same as asInteger: null for empty or non-numeric text.
	 */
	public static Integer getInteger(String value) {
		return asInteger(value);
	}

	/**
	 * Booleans, numbers (non-zero is true) and the text true/false/1/0 in any case; anything else
	 * gives null.
	 */
	public static Boolean asBoolean(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).longValue() != 0;
		if (value == null)
			return null;
		String s = value.toString().trim();
		if ("true".equalsIgnoreCase(s) || "1".equals(s))
			return true;
		if ("false".equalsIgnoreCase(s) || "0".equals(s))
			return false;
		return null;
	}

	public static boolean asBoolean(Object value, boolean defaultValue) {
		Boolean b = asBoolean(value);
		return b == null ? defaultValue : b;
	}

	/**
	 * Dates, epoch milliseconds (as a number or text) and ISO-8601 text; anything else gives
	 * null.
	 */
	public static Date asDate(Object value) {
		if (value instanceof Date)
			return (Date) value;
		Long ms = asLong(value);
		if (ms != null)
			return new Date(ms);
		if (value == null || isEmpty(value.toString().trim()))
			return null;
		try {
			return new StdDateFormat().parse(value.toString().trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null for text that is not a UUID in the 8-4-4-4-12 form.
	 */
	public static UUID asUuid(String value) {
		if (!isValidUuid(value))
			return null;
		return UUID.fromString(value.trim());
	}

	public static Uri asUri(String value) {
		return isEmpty(value) ? null : Uri.parse(value);
	}

	/**
	 * The enum constant whose name, or else whose text, matches ignoring case; null when type is
	 * not an enum or nothing matches.
	 */
	public static <T> T asEnum(Class<T> type, String value) {
		if (type == null || !type.isEnum() || isEmpty(value))
			return null;
		final String s = value.trim();
		final T[] constants = type.getEnumConstants();
		for (T t : constants) {
			if (((Enum<?>) t).name().equalsIgnoreCase(s))
				return t;
		}
		for (T t : constants) {
			if (t.toString().equalsIgnoreCase(s))
				return t;
		}
		return null;
	}

	/**
	 * Looks the value up through the type's static valueOf(String), as StringEnum subclasses
	 * declare it. Null when there is none or it fails.
	 */
	public static <T> T asStringEnum(Class<T> type, String value) {
		if (type == null || value == null)
			return null;
		try {
			final Method valueOf = type.getMethod("valueOf", String.class);
			return type.cast(valueOf.invoke(null, value));
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "No value " + value + " for " + type.getName());
			return null;
		}
	}

	/* ============================================================< ENCODINGS > */

	/**
	 * Standard Base64 on one line, with padding.
	 */
	public static String asBase64(byte[] data) {
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Null for null or malformed input.
	 */
	public static byte[] fromBase64(String data) {
		if (data == null)
			return null;
		try {
			return Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			Log.w(LogUtil.getTag(), "Invalid base64 data.");
			return null;
		}
	}

	/**
	 * URL-safe Base64 of the text's UTF-8 bytes, without padding.
	 */
	public static String base64EncodeUrl(String text) {
		if (text == null)
			return null;
		return Base64.encodeToString(asUtf8(text), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Reverses base64EncodeUrl; null for malformed input.
	 */
	public static String base64DecodeUrl(String data) {
		if (data == null)
			return null;
		try {
			return forUtf8(Base64.decode(data, Base64.URL_SAFE));
		} catch (IllegalArgumentException e) {
			Log.w(LogUtil.getTag(), "Invalid url-safe base64 data.");
			return null;
		}
	}

	/**
	 * Lower-case hex, two digits per byte.
	 */
	public static String asHex(byte[] data) {
		if (data == null)
			return null;
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Either case is read; null for an odd length or a non-hex digit.
	 */
	public static byte[] fromHex(String hex) {
		if (hex == null || hex.length() % 2 != 0)
			return null;
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static byte[] asUtf8(String text) {
		return text == null ? null : text.getBytes(UTF8);
	}

	public static String forUtf8(byte[] data) {
		return data == null ? null : new String(data, UTF8);
	}

	/**
	 * Percent-encodes the text for use as one URL path segment (a space becomes %20).
	 */
	public static String urlEncode(String text) {
		return text == null ? null : Uri.encode(text);
	}

	/**
	 * Byte-wise XOR, as long as data; key repeats when it is shorter.
	 */
	public static byte[] xor(byte[] data, byte[] key) {
		if (data == null || isEmpty(key))
			return null;
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	/* ============================================================< VALIDATION > */

	public static boolean isValidEmail(String email) {
		return !isEmpty(email) && EMAIL_PATTERN.matcher(email).matches();
	}

	public static boolean isValidUuid(String uuid) {
		return !isEmpty(uuid) && UUID_PATTERN.matcher(uuid.trim()).matches();
	}

	/**
	 * Non-empty standard Base64 on one line, with its padding.
	 */
	public static boolean isValidBase64(String data) {
		return !isEmpty(data) && BASE64_PATTERN.matcher(data).matches();
	}

	/**
	 * A password is weak unless it has at least MIN_PASSWORD_LENGTH characters with at least one
	 * letter and one digit.
	 */
	public static boolean isWeakPassword(String password) {
		if (password == null || password.length() < MIN_PASSWORD_LENGTH)
			return true;
		boolean letter = false;
		boolean digit = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			letter |= Character.isLetter(c);
			digit |= Character.isDigit(c);
		}
		return !(letter && digit);
	}

	public static Predicate<String> emailPredicate() {
		return new Predicate<String>() {
			@Override
			public boolean of(String s) {
				return isValidEmail(s);
			}
		};
	}

	public static Predicate<String> uuidPredicate() {
		return new Predicate<String>() {
			@Override
			public boolean of(String s) {
				return isValidUuid(s);
			}
		};
	}

	/**
	 * A UUID of version 1 (time based).
	 */
	public static Predicate<String> timeuuidPredicate() {
		return new Predicate<String>() {
			@Override
			public boolean of(String s) {
				UUID uuid = asUuid(s);
				return uuid != null && uuid.version() == 1;
			}
		};
	}

	public static Predicate<String> strongPasswordPredicate() {
		return new Predicate<String>() {
			@Override
			public boolean of(String s) {
				return !isWeakPassword(s);
			}
		};
	}

	public static Predicate<String> nonEmptyStringPredicate() {
		return new Predicate<String>() {
			@Override
			public boolean of(String s) {
				return !isEmpty(s);
			}
		};
	}

	public static Predicate<String> validBase64Predicate() {
		return new Predicate<String>() {
			@Override
			public boolean of(String s) {
				return isValidBase64(s);
			}
		};
	}

	/* ============================================================< UI > */

	/**
	 * The view's text without surrounding white space; "" for a null view or text.
	 */
	public static String trimText(TextView view) {
		if (view == null || view.getText() == null)
			return "";
		return view.getText().toString().trim();
	}

	/**
	 * Shows the bytes as UTF-8 text; null shows nothing.
	 */
	public static void setText(TextView view, byte[] data) {
		view.setText(data == null ? "" : forUtf8(data));
	}

	/**
	 * The time alone for today, otherwise date and time, in the device's locale and format; ""
	 * for null.
	 */
	public static String getFormattedTime(Context context, Date date) {
		return date == null ? "" : getFormattedTime(context, Long.valueOf(date.getTime()));
	}

	public static String getFormattedTime(Context context, Long time) {
		if (time == null)
			return "";
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if (!DateUtils.isToday(time))
			flags |= DateUtils.FORMAT_SHOW_DATE;
		return DateUtils.formatDateTime(context, time, flags);
	}
}
