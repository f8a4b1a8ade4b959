/*
 * Builds the token request, sent as an app-authenticated POST to /auth, with one group of fields
 * for each sign-in method. The constructor fills the required device fields from PhoneUtil, and
 * the caller sets the method and that method's fields. validate first runs the generic property
 * checks, then checks that the chosen method's own fields are present.
 */
package com.ralvadex.ws.client.model.auth;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.annon.Authentication;
import com.ralvadex.ws.client.model.annon.ServiceEndpoint;
import com.ralvadex.ws.client.model.common.Request;
import com.ralvadex.ws.client.model.property.Base64Property;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.Property;
import com.ralvadex.ws.client.model.property.StringProperty;
import com.ralvadex.ws.client.utils.Validators;

import java.io.Serializable;

@Authentication(Authentication.Type.APP)
@ServiceEndpoint(method = "POST", path = "/auth")
public class GetAuthTokenRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each cast is needed because the chained trim, optional, required and with calls return a
	 * wider type than StringProperty.
	 */
	public final StringProperty userPassword = (StringProperty) newStringProperty("_user_password").trim().optional();
	public final StringProperty iv = (StringProperty) newStringProperty("iv").trim().optional();
	/**
	 * The device fields are required and validated as strings; the constructor sets all three, so
	 * they are filled before validate runs.
	 */
	public final StringProperty deviceSignature = (StringProperty) newStringProperty("device_signature").trim().required().with(Validators.string(ServiceError.INVALID_REQUEST));
	public final StringProperty deviceDescription = (StringProperty) newStringProperty("device_description").trim().required().with(Validators.string(ServiceError.INVALID_REQUEST));
	public final StringProperty deviceType = (StringProperty) newStringProperty("device_type").trim().required().with(Validators.string(ServiceError.INVALID_DEVICE_TYPE));
	/**
	 * This field is required, so every request must name a method; the per-method fields below
	 * have no required flag and are checked in validate instead.
	 */
	public final Property<AuthMethod> method = newProperty("method", AuthMethod.class).required();

	// Password sign in fields.
	public final StringProperty password = newStringProperty("password").trim();

	// Certificate sign in fields.
	public final StringProperty certId = newStringProperty("cert_id").trim();

	public final Base64Property certSignature = newBase64Property("cert_signature");

	// OAuth token.
	public final StringProperty oauthProvider = newStringProperty("oauth_provider").trim();
	public final StringProperty oauthToken = newStringProperty("oauth_token").trim();

	// Gateway login.
	public final StringProperty account = newStringProperty("account").trim();
	public final StringProperty gatewayUserId = newStringProperty("gateway_user_id").trim();
	public final StringProperty gatewayTokenId = newStringProperty("gateway_token_id").trim();
	public final LongProperty gatewayOtp = newLongProperty("gateway_otp");
	public final Base64Property gatewaySignature = newBase64Property("gateway_signature");

	// JWT login.
	public final StringProperty jwtIssuer = newStringProperty("jwt_issuer").trim();
	public final StringProperty jwtClaims = newStringProperty("jwt_claims").trim();

	public final StringProperty tokenAccountName = newStringProperty("_token_account_name").trim();

	public GetAuthTokenRequest(Context context) {
		// Field initializers run after this call returns, so the properties already exist when the
		// device values below are set.
		super(context);
		// Set client provided values here.
		deviceSignature.set(PhoneUtil.getMachineId(context));
		deviceDescription.set(PhoneUtil.getPhoneDescription());
		deviceType.set(PhoneUtil.DEVICE_TYPE);
	}

	/** Need to validate appropriate provider/token fields based on actually selected method. */
	@Override
    public void validate() throws ServiceException {
		// The generic required, trim and validator rules are applied before any method-specific
		// check.
		validateProperties();

		// == compares references, so a branch matches only when the property holds one of the
		// shared AuthMethod constants, not a separately built AuthMethod with the same string.
		AuthMethod method = this.method.get();

		// Only the five methods checked below get extra field checks; certificate sign-in needs
		// both the ID and the signature.
		if (method == AuthMethod.CERTIFICATE) {
			if (certId.isEmpty() || certSignature.isEmpty()) {
				Log.w(LogUtil.getTag(), "Certificate ID cannot be empty for certificate sign in.");
				throwError(ServiceError.INVALID_CERTIFICATE_ID);
			}
		}

		if (method == AuthMethod.PASSWORD) {
			if (!password.exists()) {
				Log.w(LogUtil.getTag(), "Password cannot be empty for password sign in.");
				throwError(ServiceError.INVALID_PASSWORD);
			}
		}

		// Provider and token are checked separately so that each missing value has its own error
		// code, with the provider checked first.
		if (method == AuthMethod.OAUTH) {
			if (!oauthProvider.exists()) {
				Log.w(LogUtil.getTag(), "OAuth token/provider cannot be empty for oauth sign in.");
				throwError(ServiceError.INVALID_OAUTH_PROVIDER);
			}
			if (!oauthToken.exists()) {
				Log.w(LogUtil.getTag(), "OAuth token/provider cannot be empty for oauth sign in.");
				throwError(ServiceError.INVALID_OAUTH_TOKEN);
			}
		}

		// Gateway token sign-in needs the user ID, token ID and signature; account and gatewayOtp
		// are not checked here.
		if (method == AuthMethod.GATEWAY_TOKEN)	{
			if (!gatewayUserId.exists() || !gatewayTokenId.exists() || !gatewaySignature.exists()) {
				Log.w(LogUtil.getTag(), "Gateway login fields missing.");
				throwError(ServiceError.INVALID_REQUEST);
			}
		}

		if (method == AuthMethod.JWT)	{
			if (!jwtClaims.exists() || !jwtIssuer.exists()) {
				Log.w(LogUtil.getTag(), "JWT issuer/claims missing");
				throwError(ServiceError.INVALID_REQUEST);
			}
		}

		return;
	}

}
