package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;

/**
 * Encrypts and decrypts with the RSA key held inside an X.509 CryptoKey, delegating to RSACipher
 * (OAEP with SHA-512), as X509Signer delegates to RSASigner. Encryption takes the public half, so
 * an X509_PUBLIC key is enough; decryption needs an X509_PRIVATE key.
 */
public class X509Cipher extends Cipher {

	public X509Cipher() {
	}

	public X509Cipher(Context context) {
		withContext(context);
	}

	public static X509Cipher get() {
		return new X509Cipher();
	}

	/**
	 * Only X509_PUBLIC and X509_PRIVATE keys are accepted. A null key throws
	 * IllegalArgumentException and any other type throws RuntimeException.
	 */
	private void loadKey(CryptoKey key) {
		if (key == null) {
			throw new IllegalArgumentException();
		}

		CryptoKeyType x509KeyType = key.getKeyType();
		if (x509KeyType == CryptoKeyType.X509_PUBLIC || x509KeyType == CryptoKeyType.X509_PRIVATE) {
			cryptoKey = key;
		} else {
			throw new RuntimeException("Invalid crypto key type for X509Cipher.");
		}
	}

	/**
	 * A rejected key is logged, not rethrown, and leaves the key set before in place.
	 */
	@Override
	public X509Cipher withKey(final CryptoKey k) {
		try {
			loadKey(k);
		} catch (Exception e) {
			Log.e(LogUtil.getTag(), "Failed to load key.", e);
		}
		return this;
	}

	/**
	 * A CryptoKey set through withKey takes precedence; raw key bytes are read as CryptoKey JSON
	 * only when none was loaded.
	 */
	@Override
	protected void getResult() {
		if (cryptoKey == null && key != null) {
			try {
				loadKey(JsonUtil.fromJson(CryptoKey.class, key));
			} catch (Exception e) {
				throw new RuntimeException("No valid x509 key found.", e);
			}
		}
		if (cryptoKey == null) {
			throw new RuntimeException("Key cannot be empty.");
		}
		if (encrypt == null || data.size() <= 0) {
			throw new RuntimeException("Data cannot be empty.");
		}
		// A public key only encrypts.
		if (!encrypt && cryptoKey.getKeyType() != CryptoKeyType.X509_PRIVATE) {
			throw new RuntimeException("Invalid crypto key type.");
		}

		try {
			byte[] outputs = getRSACipher(!encrypt)
					.forEncryption(encrypt)
					.withData(data.toByteArray())
					.asBytes();
			outputStream.write(outputs);
		} catch (Exception e) {
			throw new RuntimeException("Failed to process data.", e);
		}
	}

	/**
	 * Builds a throwaway RSA CryptoKey from the X.509 key. The private part is carried over only
	 * for decryption.
	 */
	private Cipher getRSACipher(boolean rsaKeyTypePrivate) {
		CryptoKey rsaCryptoKey = new CryptoKey(context);
		RSAKey rsaKey = cryptoKey.getX509Key(rsaKeyTypePrivate).getRSAKey(rsaKeyTypePrivate);

		Log.d(LogUtil.getTag(), "In X509Cipher rk " + rsaKey);
		rsaCryptoKey.setRSAKey(rsaKey, rsaKeyTypePrivate);
		return RSACipher.get(context).withKey(rsaCryptoKey);
	}
}
