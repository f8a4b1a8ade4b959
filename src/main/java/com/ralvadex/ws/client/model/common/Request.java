/*
 * Models a signed request to the platform service; every constructor ends in init, which stamps
 * the API version, the app identity taken from ApiManager's ServiceApi, and the app and OS
 * environment. The runtime subclass's Authentication and ServiceEndpoint annotations decide the
 * auth type, path and HTTP method. To sign, computeSignature picks a key by auth type,
 * concatenates the sorted field values chosen by includeFieldInAuthString, and stores the
 * HMAC-SHA256 result in signature. All other fields must hold their final values before signing,
 * because any later change is not covered by the stored signature.
 */
package com.ralvadex.ws.client.model.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralvadex.crypto.Hmac;
import com.ralvadex.enumeration.ClientAppType;
import com.ralvadex.util.AppUtil;
import com.ralvadex.cloak.utils.CollectionUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.Predicate;
import com.ralvadex.util.Processor;
import com.ralvadex.util.Selector;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.api.ServiceApi;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * {@code Request} represents a request prepared and sent to the platform
 * service. It carries information about the client app environment and the
 * user making the request, and can be signed so that the service can
 * authenticate it.
 */
public class Request extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * init writes this into the "v" field on every construction, so a copied or parsed request
	 * always ends up with this version.
	 */
	public static final String API_VERSION = "1";

	protected Context context;

	/**
	 * The leading underscore in its name keeps this secret out of the auth string. init fills it
	 * only when empty, so a copied request keeps its own secret, and APP-authenticated requests
	 * use it as the HMAC key.
	 */
	public final Base64Property appSecret = newBase64Property("_app_secret");
	public final StringProperty version = (StringProperty) newStringProperty("v").required().with(Validators.string(ServiceError.INVALID_REQUEST));
	public final StringProperty appId = (StringProperty) newStringProperty("app_id").required().with(Validators.timeuuid(ServiceError.INVALID_APP_ID));
	public final StringProperty appName = (StringProperty) newStringProperty("app_name").required().with(Validators.string(ServiceError.INVALID_APP_NAME));
	public final StringProperty appVersion = (StringProperty) newStringProperty("app_version").required().with(Validators.string(ServiceError.INVALID_APP_VERSION));
	public final StringProperty osType = (StringProperty) newStringProperty("os_type").required().with(Validators.string(ServiceError.INVALID_REQUEST));
	public final StringProperty osVersion = (StringProperty) newStringProperty("os_version").required().with(Validators.string(ServiceError.INVALID_REQUEST));
	/**
	 * sessionRequired() runs during field initialization and reads getClass(), so the runtime
	 * subclass's annotation decides whether user is required; the value is trimmed and lowercased.
	 */
	public final StringProperty user = (StringProperty) newStringProperty("user").trim().lower().required(sessionRequired()).with(Validators.email(ServiceError.INVALID_USER));
	/**
	 * Required only for SESSION requests; computeSignature(UserCredential) overwrites it with the
	 * credential's token id before signing.
	 */
	public final StringProperty tokenId = (StringProperty) newStringProperty("token_id").trim().required(sessionRequired()).with(Validators.timeuuid(ServiceError.INVALID_SESSION));
	/**
	 * Nothing in this class sets nonce or timestamp, although both are required.
	 */
	public final StringProperty nonce = (StringProperty) newStringProperty("nonce").trim().required().with(Validators.string(ServiceError.INVALID_NONCE));
	public final LongProperty timestamp = (LongProperty) newLongProperty("timestamp").required().with(Validators.timestamp(ServiceError.INVALID_TIMESTAMP));
	/**
	 * Excluded from the auth string so the signature never covers itself; computeSignature(byte[])
	 * stores the HMAC bytes here.
	 */
	public final Base64Property signature = (Base64Property) newBase64Property("signature").required().with(Validators.string(ServiceError.INVALID_REQUEST));

	/**
	 * Constructs a new empty {@code Request} to be filled.
	 */
	public Request(Context context) {
		init(context);
	}

	/**
	 * super copies the fields, and then init resets the version and environment but keeps a
	 * non-empty appId and appSecret from the copy.
	 */
	public Request(Context context, Request copy) {
		super(copy);
		init(context);
	}

	/**
	 * Parses the fields from JSON first, so init can see whether appId and appSecret already
	 * arrived in the payload.
	 */
	public Request(Context context, byte[] json) {
		super(json);
		init(context);
	}

	/**
	 * Initialize the request with the API version, app identity and secret
	 * (if not set yet), and the app and OS environment.
	 */
	private void init(Context context) {
		this.context = context;
		version.set(API_VERSION);

		ApiManager apiManager = ApiManager.getInstance(context);
		ServiceApi serviceApi = apiManager.getServiceApi();

		// Only an empty appId is filled from ServiceApi, so a value set by a copy or by JSON wins.
		if (appId.isEmpty()) {
			appId.set(serviceApi.appId);
		}
		if (appSecret.isEmpty()) {
			appSecret.set(serviceApi.appSecret);
		}
		// The package name, OS type, OS version and app version are overwritten on each
		// construction, so they always describe the running device.
		appName.set(context.getApplicationContext().getPackageName());
		osType.set(ClientAppType.ANDROID.toString());
		osVersion.set(Build.VERSION.RELEASE);
		// The version code is sent as a decimal string, for example code 42 becomes "42".
		appVersion.set(Integer.toString(AppUtil.getVersionCode(context)));
	}

	/**
	 * JsonIgnore keeps the Android Context out of the serialized request.
	 */
	@JsonIgnore
	public Context getContext() {
		return context;
	}

	/**
	 * A class with no Authentication annotation returns false here, from appRequired and from
	 * isSecure, so computeSignature(UserCredential) signs nothing for it.
	 */
	public boolean sessionRequired() {
		Authentication authAnnotation = getClass().getAnnotation(Authentication.class);
		return (authAnnotation != null && authAnnotation.value() == Authentication.Type.SESSION);
	}

	public boolean appRequired() {
		Authentication authAnnotation = getClass().getAnnotation(Authentication.class);
		return (authAnnotation != null && authAnnotation.value() == Authentication.Type.APP);
	}

	/**
	 * Is this an authenticated operation? Defaults to false when the class
	 * has no {@link Authentication} annotation.
	 *
	 * @return true if the request must be auth properly
	 */
	public boolean isSecure() {
		// Any annotation type other than NONE counts, so both SESSION and APP requests are secure.
		Authentication authAnnotation = getClass().getAnnotation(Authentication.class);
		return (authAnnotation != null && authAnnotation.value() != Authentication.Type.NONE);
	}

	public String getApiPath() throws ServiceException {
		ServiceEndpoint endpointAnnotation = getClass().getAnnotation(ServiceEndpoint.class);
		String endpointUri = (endpointAnnotation != null) ? endpointAnnotation.path() : null;
		// A missing annotation and an empty path both end in CLIENT_NO_URI.
		if (TextUtil.isEmpty(endpointUri)) {
			throw new ServiceException(LocalError.CLIENT_NO_URI);
		}
		return endpointUri;
	}

	@JsonIgnore
	public String getHttpMethod() throws ServiceException {
		ServiceEndpoint endpointAnnotation = getClass().getAnnotation(ServiceEndpoint.class);
		String httpMethod = (endpointAnnotation != null) ? endpointAnnotation.method() : null;
		if (TextUtil.isEmpty(httpMethod)) {
			throw new ServiceException(LocalError.CLIENT_NO_HTTP_METHOD);
		}
		return httpMethod;
	}

	public void validate() throws ServiceException {
		Authentication authAnnotation = getClass().getAnnotation(Authentication.class);
		// Unannotated or NONE requests skip property validation entirely, so their required fields
		// are never checked here.
		if (authAnnotation != null && authAnnotation.value() != Authentication.Type.NONE) {
			validateProperties();
		}
	}

	/**
	 * Excludes empty names, names beginning with an underscore, the id field and signature;
	 * subclasses can override this to change what is signed.
	 */
	protected boolean includeFieldInAuthString(String field) {
		if (TextUtil.isEmpty(field)) {
			return false;
		}
		if (field.startsWith("_")) {
			return false;
		}
		if (field.equals(id.name()) || field.equals(signature.name())) {
			return false;
		}
		return true;
	}

	protected Predicate<String> authFieldPredicate() {
		return new Predicate<String>() {
			@Override
			public boolean of(String field) {
				// Delegates to the overridable method, so a subclass override also changes the
				// predicate.
				return includeFieldInAuthString(field);
			}
		};
	}

	/**
	 * Builds a string used for computing request auth signature
	 */
	@JsonIgnore
	public String getAuthString() {
		List<String> authFields = Selector.from(getFieldNames()).apply(authFieldPredicate()).asList();
		// Sorting makes the order independent of declaration order: fields app_id, nonce and v
		// contribute their values in that alphabetical order.
		Collections.sort(authFields);
		Log.d(LogUtil.getTag(), "Computing auth string based on fields: " + JsonUtil.toJsonString(authFields, true));
		// append properties to form auth
		final StringBuilder authStringBuf = new StringBuilder();
		CollectionUtil.process(authFields, new Processor<String>() {
			public void process(String field) {
				// Values are joined with no separator, so only the sorted order marks where each
				// value starts and ends.
				authStringBuf.append(getFieldAsString(field));
			}
		});
		String authString = authStringBuf.toString();
		Log.d(LogUtil.getTag(), "Auth string length: " + authString.length());
		return authString;
	}

	@JsonIgnore
	public byte[] getAuthBytes() {
		String authString = getAuthString();
		// UTF-8 fixes the byte form of the auth string, so the resulting bytes do not depend on
		// the device's default charset.
		return authString.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Sign the request for submission. Session requests are signed with the
	 * user's session token; app-authenticated requests such as login are
	 * signed with the app secret.
	 */
	public void computeSignature(UserCredential current) {
		if (sessionRequired()) {
			// A user already set on the request is kept; only an empty one is taken from the
			// credential.
			if (user.isEmpty()) {
				user.set(current.user);
			}
			// The token id is always overwritten before signing, so the signed string carries the
			// current session's id.
			tokenId.set(current.authTokenId);
			computeSignature(current.authToken.get());
		} else if (appRequired()) {
			// When the request is neither SESSION nor APP, the signature is left untouched.
			computeSignature(appSecret.asBytes());
		}
	}

	/**
	 * Construct the auth-string and sign the request with a Base64 encoded
	 * token. Returns the Base64 encoded signature, or null if the token is
	 * empty.
	 */
	@JsonIgnore
	public String computeSignature(String authToken) {
		// An empty token gives null and leaves any earlier signature in place.
		if (TextUtil.isEmpty(authToken)) {
			Log.w(LogUtil.getTag(), "Cannot sign with empty token.");
			return null;
		}
		// The token is Base64 text; its decoded bytes become the HMAC key.
		byte[] authTokenBytes = TextUtil.fromBase64(authToken);
		return TextUtil.asBase64(computeSignature(authTokenBytes));
	}

	@JsonIgnore
	public byte[] computeSignature(byte[] authToken) {
		// A null or zero-length key gives null, before the auth string is even built.
		if (authToken == null || authToken.length <= 0) {
			Log.w(LogUtil.getTag(), "Request signing key cannot be empty.");
			return null;
		}

		byte[] authBytes = getAuthBytes();
		// If no field contributes a value, the auth bytes are empty and no signature is set.
		if (TextUtil.isEmpty(authBytes)) {
			Log.w(LogUtil.getTag(), "Unable to get auth string.");
			return null;
		}
		// The HMAC-SHA256 of the auth bytes under the key is stored in signature, and the value
		// handed back by signature.set is returned.
		return signature.set(Hmac.sha256().sign(authBytes).withKey(authToken).asBytes());
	}
}
