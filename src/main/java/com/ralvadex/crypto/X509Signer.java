/*
 * Adapts RSASigner to X.509-type keys. getResult either signs the data bytes or checks them
 * against the signature bytes, then writes the result to the output stream. In both cases
 * getRSASigner turns the key's X509Key into an RSAKey and delegates to an RSASigner. withKey
 * accepts only X509_PUBLIC or X509_PRIVATE keys, and goodForSigning requires X509_PRIVATE.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.util.LogUtil;

public class X509Signer extends Signer {

	public X509Signer get() {
		return new X509Signer();
	}

	public boolean goodForVerification() {
		return cryptoKey != null && (cryptoKey.getKeyType() == CryptoKeyType.X509_PUBLIC || cryptoKey.getKeyType() == CryptoKeyType.X509_PRIVATE);
	}

	public boolean goodForSigning() {
		return cryptoKey != null && cryptoKey.getKeyType() == CryptoKeyType.X509_PRIVATE;
	}

	@Override
	public X509Signer withKey(CryptoKey cryptoKey) {
		// Any other key type is rejected with a SignerException before the key is stored.
		if (cryptoKey.getKeyType() != CryptoKeyType.X509_PUBLIC && cryptoKey.getKeyType() != CryptoKeyType.X509_PRIVATE) {
			throw new SignerException("Incorrect cryptoKey type.");
		}
		super.cryptoKey = cryptoKey;
		return this;

	}

	@Override
	protected void getResult()
			throws SignerException {
		try {
			// Any exception, including one from writing the output, is logged and rethrown wrapped
			// in a SignerException.
			byte[] fileInputBytes = data.toByteArray();
			byte[] outputBytes;
			if (forSigning) {
				outputBytes = signBytes(fileInputBytes, passphrase);
			} else {
				byte[] signatureBytes = signature.toByteArray();
				outputBytes = verifyBytes(context, fileInputBytes, signatureBytes);
			}
			outputStream.write(outputBytes);
		} catch (Exception e) {
			Log.w(LogUtil.getTag(), "Failed to process.", e);
			throw new SignerException(e);
		}

	}

	public byte[] signBytes(byte[] in, String passphrase)
			throws SignerException {
		RSASigner rsaSigner = getRSASigner(context, true);
		return rsaSigner.signBytes(in);
	}

	public byte[] verifyBytes(Context context, byte[] in, byte[] signatureBytes)
			throws SignerException {
		RSASigner rsaSigner = getRSASigner(context, false);
		return rsaSigner.verifyBytes(in, signatureBytes);
	}

	private RSASigner getRSASigner(Context context, boolean rsaKeyTypePrivate){
		// A fresh CryptoKey wraps the RSAKey taken from the X509Key. The same flag decides whether
		// both the X509Key and the RSAKey carry the private part: true when signing, false when
		// verifying.
		CryptoKey rsaCryptoKey = new CryptoKey(context);
		RSAKey rsaKey = cryptoKey.getX509Key(rsaKeyTypePrivate).getRSAKey(rsaKeyTypePrivate);

		Log.d(LogUtil.getTag(), "In X509Cipher rk " + rsaKey);
		rsaCryptoKey.setRSAKey(rsaKey, rsaKeyTypePrivate);
		RSASigner rsaSigner = new RSASigner();
		rsaSigner.withKey(rsaCryptoKey);
		return rsaSigner;
	}
}
