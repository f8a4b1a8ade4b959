/*
 * Holds a byte payload tagged with a DataObjectType and a string id, and serializes the whole
 * object to and from JSON through JsonUtil. The payload also has a raw stream view, and getters
 * marked JsonIgnore stay out of the JSON.
 */
package com.ralvadex.data;

import com.ralvadex.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DataObject {

	protected DataObjectType type = DataObjectType.DATA;
	protected String id = null;

	protected byte[] data = null;

	public DataObject() {
	}
	
	public DataObject(DataObjectType dataObjectType, String sessionId) {
		this.type = dataObjectType;
		this.id = sessionId;
	}
	
	@JsonIgnore
	public InputStream getEncodedStream() throws IOException {
		// Serializes the whole object, type, id and payload, not just the raw bytes that
		// getDataStream exposes.
		final byte[] jsonData = JsonUtil.toJson(this);
		return new ByteArrayInputStream(jsonData);
	}

	@JsonIgnore
	public InputStream getDataStream() throws IOException {
		return new ByteArrayInputStream(this.getData());
	}

	public static boolean encode(final OutputStream os, final DataObject object) {
		return JsonUtil.encode(os, object);
	}

	public static <T extends DataObject> T decode(final InputStream is, final Class<T> clazz) {
		return JsonUtil.decode(is, clazz);
	}

	public static <T extends DataObject> T decode(final InputStream is, final TypeReference<T> type) {
		return JsonUtil.decode(is, type);
	}

	/**
	 * Builds a plain DataObject from type and id, so any subclass fields are not carried over. The
	 * payload array is cloned so the copy does not share bytes with this object.
	 */
	@Override
	public DataObject clone() {
		DataObject clonedObject = new DataObject(this.type, this.id);
		if (this.data != null)
			clonedObject.setData(this.data.clone());
		return clonedObject;
	}

	public DataObjectType getType() {
		return type;
	}

	public void setType(DataObjectType type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	@JsonIgnore
	public int size() {
		// A missing payload counts as zero bytes rather than failing.
		return data == null ? 0 : data.length;
	}

	public byte[] getData() {
		return data;
	}

	public static String toJsonString(final DataObject object) {
		if (object == null) return null;
		return JsonUtil.toJsonString(object);
	}

	/**
	 * Maps a null date or an epoch time of zero or less to null, so new Date(0) yields null and
	 * new Date(1) is returned unchanged.
	 */
	public static Date convertDate(final Date date) {
		if (date == null) return null;
		if (date.getTime() <= 0) return null;
		return date;
	}
}
