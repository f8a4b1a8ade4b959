/*
 * Wraps a string-keyed map and converts each field on read into the type the caller asks for.
 * Jackson sees the bundle as just its map, because getData is the JSON value and fromMap is the
 * delegating creator. getFieldAs first tries a direct cast, then per-type conversions through
 * TextUtil, then a JSON round trip through JsonUtil. fromJson and fromJsonStream replace the map,
 * while setData and copyTo copy entries into it.
 */
package com.ralvadex.data;

import android.net.Uri;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.StringEnum;
import com.ralvadex.util.TextUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object wraps around a key/value pair dictionary (map).
 * The class provides various management methods.
 * Convenient methods are provided to export/import into JSON.
 */
public class JsonBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as a ConcurrentHashMap, but fromJson and fromJsonStream swap in whatever map JsonUtil
	 * returns, so the ConcurrentHashMap behaviour lasts only until then.
	 */
	private Map<String, Object> data = new ConcurrentHashMap<String, Object>();

	public JsonBundle () {
	}

	public JsonBundle(final JsonBundle copyFrom) {
		// Entries are copied one by one through setFieldValue, so both bundles end up holding the
		// same value objects.
		if (copyFrom != null)
			copyFrom.copyTo(this);
	}

	public JsonBundle(byte[] json) {
		this.fromJson(json);
	}

	@JsonValue
	public Map<String, Object> getData() {
		return this.data;
	}

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	private static JsonBundle fromMap(final Map<String, Object> data) {
		// Used by Jackson when reading a JSON object. setData copies the entries into the new
		// bundle's own map.
		final JsonBundle bundle = new JsonBundle();
		bundle.setData(data);
		return bundle;
	}

	public void setData(final Map<String, Object> data) {
		// Clearing first means a null map leaves the bundle empty. While the map is still the
		// initial ConcurrentHashMap, putAll throws NullPointerException on any null key or value.
		this.data.clear();
		if (data != null)
			this.data.putAll(data);
	}

	public synchronized void copyTo(final JsonBundle object) {
		// Overwrites matching keys in the target and leaves its other keys in place. A null value
		// in this map removes that key from the target.
		if (object == null) return;
		for (Map.Entry<String, Object> entry : this.data.entrySet())
			object.setFieldValue(entry.getKey(), entry.getValue());
	}

	public boolean hasField(String key) {
		return key == null ? false : this.data.containsKey(key);
	}

	@JsonIgnore
	public Set<String> getFieldNames() {
		// Returns a copy, so callers can change the set without touching the bundle.
		return new HashSet<String>(this.data.keySet());
	}

	public String getFieldAsString(final String key) {
		return this.getFieldAs(key, String.class);
	}
	
	public Uri getFieldAsUri(final String key) {
		return this.getFieldAs(key, Uri.class);
	}

	public Long getFieldAsLong(final String key) {
		return this.getFieldAs(key, Long.class);
	}

	public long getFieldAsLong(final String key, long defaultValue) {
		// The default also applies when conversion fails. A stored "abc" makes Long.valueOf throw,
		// getFieldAs returns null, and the default is returned.
		Long l = this.getFieldAsLong(key);
		return l == null ? defaultValue : l.longValue();
	}

	public Integer getFieldAsInteger(final String key) {
		return this.getFieldAs(key, Integer.class);
	}

	public Boolean getFieldAsBoolean(final String key) {
		return this.getFieldAs(key, Boolean.class);
	}

	public <T> List<T> getFieldAsList(final String key, final TypeReference<List<T>> type) {
		return this.getFieldAs(key, type);
	}

	public <T> Set<T> getFieldAsSet(final String key, final TypeReference<Set<T>> type) {
		return this.getFieldAs(key, type);
	}
	
	public <K,V> Map<K, V> getFieldAsMap(final String key, final TypeReference<Map<K,V>> type) {
		return this.getFieldAs(key, type);
	}

	public byte[] getFieldAsByteArray(final String key) {
		return this.getFieldAs(key, byte[].class);
	}

	public Date getFieldAsDate(final String key) {
		return this.getFieldAs(key, Date.class);
	}
	
	public Object getField(String key) {
		if (TextUtil.isEmpty(key)) return null;
		return this.data.get(key);
	}

	public <T> T getFieldAs(final String key, final TypeReference<T> type) {
		// Has no per-type conversions. A String or byte[] value is parsed as JSON text, and any
		// other value is first written to JSON and then read back. For example, a stored list of
		// maps can come back as a List<T>.
		if (TextUtil.isEmpty(key)) return null;
		Object v = this.data.get(key);
		if (v == null) return null;
		if (v instanceof String)
			return JsonUtil.fromJson(type, (String)v);
		if (v instanceof byte[])
			return JsonUtil.fromJson(type, (byte[])v);
		return JsonUtil.fromJson(type, JsonUtil.toJson(v));
	}

	@SuppressWarnings("unchecked")
	public <T> T getFieldAs(final String key, final Class<T> type) {
		if (TextUtil.isEmpty(key) || type == null) return null;
		Object v = this.data.get(key);
		if (v == null) return null;
		try {
			// Checked first, so a value that already has the requested class is returned as is.
			// Exceptions from the conversions below all become null.
			if (type.isAssignableFrom(v.getClass()))
				return (T)v;
			if (type.isEnum()) {
				String s = TextUtil.asString(v);
				return TextUtil.asEnum(type, s);
			}
			// A stored Integer 5 requested as Long goes through its text form "5" and comes back
			// as 5L.
			if (type == Long.class) {
				String s = TextUtil.asString(v);
				return (T)Long.valueOf(s);
			}
			if (type == Integer.class) {
				String s = TextUtil.asString(v);
				return (T)Integer.valueOf(s);
			}
			if (StringEnum.class.isAssignableFrom(type)) {
				final String s = TextUtil.asString(v);
				// Calls the static valueOf(String) of the requested type reflectively.
				final Method valueOfMethod = type.getMethod("valueOf", String.class);
				return (T)valueOfMethod.invoke(null, s);
			}
			if (type == byte[].class) {
				String s = TextUtil.asString(v);
				// Only values not already a byte[] get here; their text is decoded as Base64.
				return (T)TextUtil.fromBase64(s);
			}
			if (type == Boolean.class) {
				return type.cast(TextUtil.asBoolean(v));
			}
			if (Date.class.isAssignableFrom(type)) {
				Date d = TextUtil.asDate(v);
				return (T)d;
			}
			if (Uri.class.isAssignableFrom(type)) {
				try {
					Uri uri = Uri.parse(TextUtil.asString(v));
					return (T)uri;
				} catch (Exception e) {
					return null;
				}
			}

			if (type == String.class) {
				// A stored String already returned above, so this path converts other types to
				// text.
				final String s = this.getStringValue(v);
				return (T)s;
			}

		} catch (Exception e) {
			return null;
		}

		// Reached only for types that none of the branches above handle.
		if (v instanceof String)
			return JsonUtil.fromJson(type, (String)v);
		if (v instanceof byte[])
			return JsonUtil.fromJson(type, (byte[])v);
		return JsonUtil.fromJson(type, JsonUtil.toJson(v));
	}


	private String getStringValue(final Object v) {
		// Dates become epoch milliseconds, so new Date(1000) gives "1000". Enums give their name,
		// and arrays, collections and unlisted types give JSON text.
		Class<?> clz = v.getClass();
		if (clz.isArray() || Collection.class.isAssignableFrom(clz))
			return JsonUtil.toJsonString(v);
		if (clz.isEnum())
			return ((Enum<?>)v).name();
		if (Date.class.isAssignableFrom(clz)) {
			long lastUpdated = ((Date)v).getTime();
			return Long.toString(lastUpdated);
		}
		if (StringEnum.class.isAssignableFrom(clz))
			return v.toString();
		if (clz == Integer.class || clz == Long.class || clz == Boolean.class)
			return v.toString();
		if (Uri.class.isAssignableFrom(clz))
			return v.toString();
		return JsonUtil.toJsonString(v);
	}

	public void setFieldValue(final String key, final Object value) {
		// An empty key is ignored. A null value removes the key, since a ConcurrentHashMap cannot
		// hold null.
		if (TextUtil.isEmpty(key)) return;
		if (value != null)
			this.data.put(key, value);
		else
			this.data.remove(key);
	}

	public void clear() {
		this.data.clear();
	}

	@JsonIgnore
	public String toJsonString() {
		return this.toJsonString(false);
	}

	@JsonIgnore
	public String toJsonString(final boolean pretty) {
		return JsonUtil.toJsonString(this.data, pretty);
	}

	@JsonIgnore
	public byte[] toJson() {
		return this.toJson(false);
	}

	public byte[] toJson(final boolean pretty) {
		return JsonUtil.toJson(this.data, pretty);
	}

	public JsonBundle fromJson(final byte[] json) {
		// Replaces the map instead of merging into it. When JsonUtil returns null, the existing
		// fields stay.
		Map<String, Object> map = JsonUtil.fromJson(json);
		if (map != null)
			this.data = map;
		return this;
	}

	public JsonBundle fromJsonStream(final InputStream json) {
		// Works like fromJson but reads from the stream, and it does not close the stream.
		Map<String, Object> map = JsonUtil.decode(json);
		if (map != null)
			this.data = map;
		return this;
	}

	public static JsonBundle newInstance(final byte[] json) {
		return new JsonBundle().fromJson(json);
	}

	public static JsonBundle newInstance(final InputStream json) {
		return new JsonBundle().fromJsonStream(json);
	}
}
