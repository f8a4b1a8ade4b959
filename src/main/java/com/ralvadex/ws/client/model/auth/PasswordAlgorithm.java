/*
 * Defines the password algorithms as shared string constants. VALUES holds the single PBKDF2_HMAC
 * entry, and valueOf maps a string back to it through StringEnum.valueOf.
 */
package com.ralvadex.ws.client.model.auth;

import com.ralvadex.util.StringEnum;

/**
 * Available password algorithms.
 * 
 */
public class PasswordAlgorithm extends StringEnum {

	public static final PasswordAlgorithm PBKDF2_HMAC = new PasswordAlgorithm("PBKDF2_HMAC");

	public static final PasswordAlgorithm[] VALUES = new PasswordAlgorithm[] {
		PBKDF2_HMAC
	};

	public PasswordAlgorithm(String value) {
		super(value);
	}

	public static PasswordAlgorithm valueOf(String value) {
		return StringEnum.valueOf(value, VALUES);
	}
}
