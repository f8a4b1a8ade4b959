package com.ralvadex.util;

import com.ralvadex.crypto.Hash;

import java.nio.charset.Charset;
import java.util.Locale;

public class PasswordUtil {

	public static String getHashedPassword(String username, String password) {
		byte[] salt = Hash.sha256().putBytes(username.toLowerCase(Locale.ROOT).getBytes(Charset.forName("UTF-8"))).hash()
				.asBytes();
		return getHashedPassword(salt, password);
	}

	public static String getHashedPassword(byte[] salt, String password) {
		return getHashedPassword(salt, password.getBytes(Charset.forName("UTF-8")));
	}

	public static String getHashedPassword(byte[] salt, byte[] password) {
		return Hash.sha256().putBytes(salt).putBytes(password).hash().asBase64();
	}

}
