/*
 * Derives password hashes using PBKDF2 over HMAC-SHA256 and returns the 256-bit result
 * Base64-encoded.
 */
package com.ralvadex.util;

import com.ralvadex.crypto.Hash;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.Charset;
import java.util.Locale;

public class PasswordUtil {

	/**
	 * PBKDF2 rounds, so that each guess at a stored hash costs as much as a check.
	 */
	public static final int ITERATIONS = 100000;

	/**
	 * The salt is the SHA-256 of the lower-cased UTF-8 username, so "Alice" and "alice" give the
	 * same hash for the same password.
	 */
	public static String getHashedPassword(String username, String password) {
		byte[] salt = Hash.sha256().putBytes(username.toLowerCase(Locale.ROOT).getBytes(Charset.forName("UTF-8"))).hash()
				.asBytes();
		return getHashedPassword(salt, password);
	}

	public static String getHashedPassword(byte[] salt, String password) {
		return getHashedPassword(salt, password.getBytes(Charset.forName("UTF-8")));
	}

	public static String getHashedPassword(byte[] salt, byte[] password) {
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
		generator.init(password, salt, ITERATIONS);
		// The 256 bits make 32 bytes, which Base64 encodes to 44 characters.
		return TextUtil.asBase64(((KeyParameter) generator.generateDerivedParameters(256)).getKey());
	}

}
