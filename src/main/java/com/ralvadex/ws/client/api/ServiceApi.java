package com.ralvadex.ws.client.api;

import android.content.Context;

import com.ralvadex.data.JsonBundle;
import com.ralvadex.util.AppUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.IntegerProperty;
import com.ralvadex.ws.client.model.property.StringProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceApi extends Model{ 
	public static final String API_REGEX = "^(?:(https?)://)?([^:/]+)(?::(\\d+))?/?([^/]*)$";
	public static final String API_VERSION = "1";

	public static final Pattern API_PATTERN = Pattern.compile(API_REGEX, Pattern.CASE_INSENSITIVE);
	
	public final StringProperty protocol = newStringProperty("protocol").lower().trim();
	public final StringProperty host = newStringProperty("host").lower().trim();
	public final StringProperty app = newStringProperty("app").lower().trim();
	public final IntegerProperty port = newIntegerProperty("port");
	public final StringProperty appId = newStringProperty("app_id");
	public final Base64Property appSecret = newBase64Property("app_secret");
	
	public ServiceApi() {
		super();
	}
	
	public ServiceApi(JsonBundle data) {
		super(data);
	}
	
	public ServiceApi(byte[] data) {
		super(data);
	}
	
	/**
	 * Loads the api config.
	 * @param context
	 * @return the api read in from {@link com.ralvadex.util.AppUtil#loadServiceApi(Context)},
	 * or an empty one if none is available
	 */
	public static ServiceApi load(Context context) {
		// When nothing is stored, the result is an empty api. getServiceUrl throws on it because
		// protocol and host are unset.
		return (ServiceApi) AppUtil.loadServiceApi(context).or(new ServiceApi());
	}
	
	/**
	 * Parses an api url string to a ServiceApi object.
	 * @param api the api url string
	 * @return the parsed api, or null if the string is empty or does not match
	 */
	public static ServiceApi fromString(String api) {
		if (TextUtil.isEmpty(api))
			return null;
		
		Matcher matcher = API_PATTERN.matcher(api);
		if (!matcher.matches())
			return null;
		
		String protocol = matcher.group(1);
		String host = matcher.group(2);
		Integer port = TextUtil.getInteger(matcher.group(3));
		String app = matcher.group(4);
		
		ServiceApi spec = new ServiceApi();
		
		spec.protocol.setIfNotEmpty(protocol);
		spec.host.setIfNotEmpty(host);
		if (port!=null)
			spec.port.set(port);
		spec.app.setIfNotEmpty(app);

		return spec;
	}

	/**
	 * Builds a host url without the app path.
	 * @return url
	 */
	public String getHostUrl() {
		return getServiceUrl(false);
	}
	
	/**
	 * Builds a service url
	 * @return url
	 */
	public String getServiceUrl() {
		return getServiceUrl(true);
	}
	
	/**
	 * Returns null when the request has no API path.
	 */
	public String getServiceUrl(Request req) {
		try {
			return getServiceUrl(req.getApiPath());
		} catch (ServiceException ex) {
			return null;
		}
	}
	
	/**
	 * The uri is appended directly, with no separator added.
	 */
	public String getServiceUrl(String uri) {
		String url = getServiceUrl(true);
		if (!TextUtil.isEmpty(uri))
			url += uri;
		return url;
	}
	
	public String getServiceUrl(boolean includeApp) {
		if (!protocol.equals("http") && !protocol.equals("https"))
			throw new RuntimeException("Unsupported protocol "+ protocol);
		if (host.isEmpty())
			throw new RuntimeException("API host not set.");
		
		StringBuilder api = new StringBuilder().append(protocol).append("://").append(host);
		if (port.exists()) {
			if ((protocol.equals("http") && (port.get() != 80))
					|| (protocol.equals("https") && (port.get() != 443)))
				api.append(":").append(port);
		}
		
		if (includeApp) api.append("/").append(app).append("/").append(API_VERSION);
		return api.toString();
	}
}
