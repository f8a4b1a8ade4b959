/*
 * Converts objects to and from JSON bytes, strings and streams through two shared Jackson mappers
 * built once when the class loads: one compact and one indented. Types implementing JsonBundle
 * skip Jackson and convert themselves through their own toJson and fromJson. BundleDeserializer
 * lets Jackson fill such a type from a nested JSON object. The byte and string writers go through
 * encode, and every reader uses the compact mapper. Failures are logged and reported as false or
 * null instead of thrown, so callers must check results.
 */
package com.ralvadex.util;

import android.util.Log;

import com.ralvadex.data.JsonBundle;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;

public class JsonUtil implements Serializable {
	private static final long serialVersionUID = 1L;

	private static ObjectMapper mapper = createObjectMapper(false);
	private static ObjectMapper prettyMapper = createObjectMapper(true);

	/**
	 * Both mappers share these settings: unknown JSON properties are ignored, unknown enum names
	 * read as null, beans without properties write as empty objects, and null fields and null map
	 * values are dropped. For example, a map holding null to 1 and "a" to null writes as {"":1}.
	 */
	private static ObjectMapper createObjectMapper(boolean prettyPrint) {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
		objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		objectMapper.configure(SerializationFeature.INDENT_OUTPUT, prettyPrint);
		// Null map keys are written as empty field names
		objectMapper.getSerializerProvider().setNullKeySerializer(new JsonSerializer<Object>() {
			@Override
			public void serialize(Object nullKey, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
					throws IOException {
				jsonGenerator.writeFieldName("");
			}
		});
		return objectMapper;
	}

	private static ObjectMapper getObjectMapper() {
		return mapper;
	}

	private static ObjectMapper getObjectMapper(boolean pretty) {
		return pretty ? prettyMapper : mapper;
	}

	/**
	 * Peeks one byte so that an empty stream yields null instead of a parse error. The byte is
	 * pushed back so the parser still sees the whole input, which means callers must use the
	 * returned stream and not the original from then on.
	 */
	private static InputStream nonEmpty(InputStream stream) throws IOException {
		PushbackInputStream pushback = new PushbackInputStream(stream);
		int first = pushback.read();
		if (first < 0) {
			return null;
		}
		pushback.unread(first);
		return pushback;
	}

	public static boolean encode(OutputStream stream, Object obj) {
		return encode(stream, obj, false);
	}

	/**
	 * Returns false without writing for a null stream or object, and also when serialization
	 * throws. A JsonBundle writes the bytes from its own toJson and honours the pretty flag.
	 */
	public static boolean encode(OutputStream stream, Object obj, boolean pretty) {
		if (stream == null || obj == null)
			return false;
		try {
			if (obj instanceof JsonBundle) {
				JsonBundle jsonBundle = (JsonBundle) obj;
				stream.write(jsonBundle.toJson(pretty));
			} else {
				getObjectMapper(pretty).writeValue(stream, obj);
			}
			return true;
		} catch (Exception exception) {
			Log.e(LogUtil.getTag(), "Unable to encode object: ", exception);
			return false;
		}
	}

	public static Map<String, Object> decode(InputStream stream) {
		return decode(stream, new TypeReference<Map<String, Object>>() {
		});
	}

	/**
	 * Returns null for null arguments, an empty stream or any failure. A JsonBundle target needs a
	 * public no-argument constructor, and it receives the whole remaining stream as bytes through
	 * fromJson.
	 */
	public static <T> T decode(InputStream stream, Class<T> dataType) {
		if (stream == null || dataType == null) {
			return null;
		}
		T obj = null;
		try {
			stream = nonEmpty(stream);
			if (stream == null) {
				return obj;
			}
			if (JsonBundle.class.isAssignableFrom(dataType)) {
				obj = dataType.newInstance();
				JsonBundle jsonBundle = (JsonBundle) obj;
				jsonBundle.fromJson(StreamUtil.readAsBytes(stream));
			} else {
				obj = getObjectMapper().readValue(stream, dataType);
			}
		} catch (Exception exception) {
			Log.e(LogUtil.getTag(), "Unable to encode data object: ", exception);
			return null;
		}
		return obj;
	}

	/**
	 * Unlike the Class variant, this one has no JsonBundle path. When reading throws, obj is never
	 * assigned, so null is returned.
	 */
	public static <T> T decode(InputStream stream, TypeReference<T> dataType) {
		if (stream == null || dataType == null) {
			return null;
		}
		T obj = null;
		try {
			stream = nonEmpty(stream);
			if (stream == null) {
				return obj;
			}
			obj = getObjectMapper().readValue(stream, dataType);
		} catch (Exception exception) {
			Log.e(LogUtil.getTag(), "Unable to encode data object: ", exception);
		}
		return obj;
	}

	public static <T> byte[] toJson(T obj) {
		return toJson(obj, false);
	}

	/**
	 * Serializes into an in-memory buffer through encode, so a null object or any encoding failure
	 * gives null; pp selects the indented mapper.
	 */
	public static <T> byte[] toJson(T obj, boolean pp) {
		if (obj == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (encode(baos, obj, pp))
			return baos.toByteArray();
		return null;
	}

	public static <T> String toJsonString(T obj) {
		return toJsonString(obj, false);
	}

	/**
	 * Decodes the buffered bytes as UTF-8, and a null from toJson passes straight through.
	 */
	public static <T> String toJsonString(T obj, boolean pp) {
		byte[] bytes = toJson(obj, pp);
		if (bytes == null)
			return null;
		try {
			return new String(bytes, "utf8");
		} catch (Exception e) {
			Log.e(LogUtil.getTag(), "Cannot convert from byte array to JSON string: ", e);
			return null;
		}
	}

	public static Map<String, Object> fromJson(byte[] data) {
		return fromJson(new TypeReference<Map<String, Object>>() {
		}, data);
	}

	public static Map<String, Object> fromJson(String data) {
		return fromJson(new TypeReference<Map<String, Object>>() {
		}, data);
	}

	/**
	 * A null or empty string returns null after a debug log, and a JsonBundle target gets the
	 * string's UTF-8 bytes. On failure, the exception and the whole input string are both logged.
	 */
	public static <T> T fromJson(Class<T> clazz, String data) {
		if (data == null || data.length() == 0) {
			Log.d(LogUtil.getTag(), "Unable to convert empty string to object.");
			return null;
		}
		try {
			if (JsonBundle.class.isAssignableFrom(clazz)) {
				T obj = clazz.newInstance();
				JsonBundle jsonBundle = (JsonBundle) obj;
				jsonBundle.fromJson(data.getBytes(Charset.forName("UTF-8")));
				return obj;
			} else {
				return getObjectMapper().readValue(data, clazz);
			}
		} catch (Exception exception) {
			Log.e(LogUtil.getTag(), "Cannot convert from string to object of class: " + clazz, exception);
			Log.e(LogUtil.getTag(), "Offending string: " + data);
			return null;
		}
	}

	/**
	 * Works like the string variant but takes raw bytes, and it does not log the input on failure.
	 */
	public static <T> T fromJson(Class<T> clazz, byte[] data) {
		if (data == null || data.length == 0)
			return null;
		try {
			if (JsonBundle.class.isAssignableFrom(clazz)) {
				T obj = clazz.newInstance();
				JsonBundle jsonBundle = (JsonBundle) obj;
				jsonBundle.fromJson(data);
				return obj;
			} else {
				return getObjectMapper().readValue(data, clazz);
			}
		} catch (Exception exception) {
			Log.e(LogUtil.getTag(), "Cannot convert from string to object of class : " + clazz, exception);
			return null;
		}
	}

	/**
	 * TypeReference forms keep generic arguments such as Map<String, Object>, which a Class cannot
	 * carry. These forms never take the JsonBundle path.
	 */
	public static <T> T fromJson(TypeReference<T> clazz, String data) {
		if (data == null || data.length() == 0)
			return null;
		try {
			return getObjectMapper().readValue(data, clazz);
		} catch (Exception exception) {
			Log.e(LogUtil.getTag(), "Cannot convert from string to object of class : " + clazz, exception);
			return null;
		}
	}

	public static <T> T fromJson(TypeReference<T> clazz, byte[] data) {
		if (data == null || data.length == 0)
			return null;
		try {
			return getObjectMapper().readValue(data, clazz);
		} catch (Exception exception) {
			Log.e(LogUtil.getTag(), "Cannot convert from string to object of class : " + clazz, exception);
			return null;
		}
	}

	/**
	 * Jackson deserializer for a JsonBundle subtype. It creates the handled type through its
	 * no-argument constructor and fills it with setData from the current JSON value read as a map.
	 */
	public static class BundleDeserializer<T extends JsonBundle> extends StdDeserializer<T> {

		public BundleDeserializer(Class<?> vc) {
			super(vc);
		}

		public BundleDeserializer(JavaType valueType) {
			super(valueType);
		}

		public BundleDeserializer(StdDeserializer<?> src) {
			super(src);
		}

		@SuppressWarnings("unchecked")
		@Override
		public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			T j = null;
			Class<?> clazz = this.handledType();
			try {
				Object instance = clazz.newInstance();
				// A handled type that is not a JsonBundle yields null instead of an exception. Any
				// failure while creating or reading does the same after printing its stack trace.
				if (!(instance instanceof JsonBundle)) {
					return null;
				}
				j = (T) instance;
				Map<String, Object> m = jp.readValueAs(new TypeReference<Map<String, Object>>() {
				});
				j.setData(m);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return j;
		}

	}

}
