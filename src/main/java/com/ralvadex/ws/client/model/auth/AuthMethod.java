/*
 * Defines the fixed set of sign-in methods as shared string-backed constants, each holding the
 * wire string sent in a token request. VALUES lists all six, and valueOf passes that array to
 * StringEnum.valueOf to map a string back to a constant.
 */
package com.ralvadex.ws.client.model.auth;

import com.ralvadex.util.StringEnum;

/**
 * Available authentication methods.
 * 
 */
public class AuthMethod extends StringEnum {

	public static final AuthMethod PASSWORD = new AuthMethod("password");

	public static final AuthMethod CERTIFICATE = new AuthMethod("certificate");

	public static final AuthMethod OAUTH = new AuthMethod("oauth");

	public static final AuthMethod GATEWAY_TOKEN = new AuthMethod("gateway_token");

	public static final AuthMethod GATEWAY_PASSWORD_OTP = new AuthMethod("gateway_password_otp");

	public static final AuthMethod JWT = new AuthMethod("jwt");

	public static final AuthMethod[] VALUES = new AuthMethod[] {
		PASSWORD,
		CERTIFICATE,
		OAUTH,
		GATEWAY_TOKEN,
		GATEWAY_PASSWORD_OTP,
		JWT,
	};

	public AuthMethod(String value) {
		super(value);
	}

	public static AuthMethod valueOf(String value) {
		return StringEnum.valueOf(value, VALUES);
	}
}
