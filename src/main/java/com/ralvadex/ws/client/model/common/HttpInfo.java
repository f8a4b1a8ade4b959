/*
 * Turns a Request into the parts of an HTTP call: a path, a URL-encoded form payload, a method and
 * optional headers, plus a slot for the reply status. withRequest must build the path before the
 * payload, because buildPath records which fields fill {placeholders} and buildPayload skips those
 * fields. getUrl then resolves the path against the ServiceApi base URL and, for GET and DELETE,
 * appends the payload as a query string.
 */
package com.ralvadex.ws.client.model.common;

import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ServiceApi;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HttpInfo {
	private String url;
	/**
	 * Filled by buildPath and read by buildPayload. Nothing in this class clears it between
	 * requests.
	 */
	private Set<String> pathParams = new HashSet<>();
	private String method;
	private String path;
	private String payload;
	/**
	 * Starts as a fresh ServiceApi. withServiceApi ignores null, so getUrl always has an api to
	 * call.
	 */
	private ServiceApi api = new ServiceApi();

	private Map<String, String> headers = null;
	private Integer status = null;

	public HttpInfo withRequest(Request p) throws ServiceException {
		buildPath(p);
		buildPayload(p);
		this.method = p.getHttpMethod();
		return this;
	}

	public HttpInfo withServiceApi(ServiceApi api) {
		if (api != null) {
			this.api = api;
		}
		return this;
	}

	public HttpInfo withUrl(String url) {
		this.url = url;
		return this;
	}

	public HttpInfo withMethod(String method) {
		setMethod(method);
		return this;
	}

	public HttpInfo withHeader(String name, String value) {
		if (this.headers == null)
			this.headers = new HashMap<>();
		this.headers.put(name, value);
		return this;
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public URL getUrl() throws MalformedURLException {
		// The URL is worked out once. A value given to withUrl, or the first computed one, is
		// reused on later calls, so changing the path or payload afterwards has no effect on it.
		if (TextUtil.isEmpty(url)) {
			this.url = api.getServiceUrl(getPath());
			// Example: path /chat/abc/status, payload count=true and method GET give the base URL
			// plus /chat/abc/status?count=true. For POST or PUT the payload stays out of the URL.
			if (!TextUtil.isEmpty(this.payload) && ("GET".equals(method) || "DELETE".equals(method))) {
				this.url = this.url + "?" + this.payload;
			}
		}
		return new URL(url);
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	private void buildPayload(Request p) throws ServiceException {
		StringBuilder payload = new StringBuilder();
		for (String field : p.getFieldNames()) {
			if (pathParams.contains(field)) {
				// Parameter in URL path
				Log.d(LogUtil.getTag(), "Skip path parameter in payload.");
				continue;
			}
			if (field.startsWith("_")) {
				// Skip the private parameters
				Log.d(LogUtil.getTag(), "Skip private parameter in payload: " + field);
				continue;
			}
			if (payload.length() != 0) {
				payload.append("&");
			}
			// Values are form-encoded, so a cursor of "a b" next to count true gives
			// count=true&cursor=a+b.
			String rawValue = p.getFieldAsString(field);
			String value = null;
			try {
				value = URLEncoder.encode(rawValue, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(LogUtil.getTag(), "Could not encode URL", e);
			}
			if (TextUtil.isEmpty(value)) continue;
			payload.append(field);
			payload.append("=");
			payload.append(value);
		}
		setPayload(payload.toString());
	}

	private void buildPath(Request p) throws ServiceException {
		String path = p.getApiPath();
		StringBuilder url = new StringBuilder();
		// Splitting /chat/{group_id}/status gives an empty first part, which the isEmpty check
		// skips, so each kept segment gets exactly one leading slash.
		String[] parts = path.split("/");
		for (String part : parts) {
			if (TextUtil.isEmpty(part)) continue;
			url.append("/");
			// Only a segment that both starts with { and ends with } is a placeholder. Any other
			// segment is encoded as fixed text.
			if (!part.startsWith("{") || !part.endsWith("}")) {
				// A fixed part of path
				try {
					url.append(URLEncoder.encode(part, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(LogUtil.getTag(), "UnsupportedEncodingException while encoding part", e);
					throw new ServiceException(LocalError.CLIENT_URL_ENCODE_ERROR);
				}
				continue;
			}
			// Example: {group_id} gives the field name group_id, and that field's string value
			// becomes the segment. A missing or empty value throws CLIENT_NO_URI_PARAM before any
			// path is stored.
			String fieldName = part.substring(1, part.length() - 1);
			pathParams.add(fieldName);
			String value = p.getFieldAsString(fieldName);
			if (TextUtil.isEmpty(value)) {
				Log.w(LogUtil.getTag(), "Required parameter not found: " + fieldName);
				throw new ServiceException(LocalError.CLIENT_NO_URI_PARAM);
			}
			try {
				url.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(LogUtil.getTag(), "UnsupportedEncodingException while encoding value", e);
				throw new ServiceException(LocalError.CLIENT_URL_ENCODE_ERROR);
			}
		}
		setPath(url.toString());
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Set<String> getPathParams() {
		return pathParams;
	}

	public void setPathParams(Set<String> pathParams) {
		this.pathParams = pathParams;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
