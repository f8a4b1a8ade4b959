/*
 * Computes an HMAC over a message held as an InputStream, with the digest picked from the
 * algorithm name: SHA-512, SHA-1, or otherwise SHA-256. Callers set the key with withKey and the
 * message with one of the sign overloads, then read the MAC through asBytes or asBase64. The MAC
 * is computed on the first read and cached until either setter clears it.
 */
package com.ralvadex.crypto;

import android.util.Log;

import com.ralvadex.compat.function.Objects;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class Hmac implements Serializable
{
	public static Hmac sha256() { return new Hmac("SHA-256"); }
	public static Hmac sha512() { return new Hmac("SHA-512"); }

	private static final long serialVersionUID = 1L;

	private InputStream message;
	private byte[] key;
	private String algorithm;
	/**
	 * transient, so the cached MAC is not serialized; after deserialization it is null and asBytes
	 * computes it again.
	 */
	private transient byte[] mac;

	private Hmac(String algorithm)
	{
		this.algorithm = algorithm;
	}

	private Digest getDigest()
	{
		Digest digest;

		// Any name other than SHA-1 or SHA-512 falls back to SHA-256.
		if (TextUtil.equal(algorithm, "SHA-1", true)) {
			digest = new SHA1Digest();
		} else if (TextUtil.equal(algorithm, "SHA-512", true)) {
			digest = new SHA512Digest();
		} else {
			digest = new SHA256Digest();
		}

		return digest;
	}


	private byte[] digest()
	{
		try {
			HMac hmac = new HMac(this.getDigest());
			hmac.init(new KeyParameter(this.key));

			byte[] buf = new byte[16 * 1024]; // 16kb buffer.
	
			int len;
			// The stream is read to its end, so asBytes keeps the result for later calls on the
			// same message.
			while ((len = this.message.read(buf)) > 0) {
				hmac.update(buf, 0, len);
			}

			byte[] result = new byte[hmac.getMacSize()];
			hmac.doFinal(result, 0);
			return result;
		} catch(Exception ex) {
			// Any failure while reading the stream or hashing is logged and reported as a null
			// result instead of being thrown.
			Log.w(LogUtil.getTag(), "Failed to compute digest.", ex);
		}
		return null;
	}


	public Hmac sign(InputStream message)
	{
		this.message = Objects.requireNonNull(message, "Message cannot be empty.");
		this.mac = null;
		return this;
	}

	public Hmac sign(byte[] message)
	{
		return this.sign(new ByteArrayInputStream(message));
	}

	public Hmac sign(String message)
	{
		return this.sign(message.getBytes(Charset.forName("UTF-8")));
	}

	public Hmac withKey(byte[] key)
	{
		this.key = Objects.requireNonNull(key, "Key cannot be empty.");
		this.mac = null;
		return this;
	}

	public byte[] asBytes()
	{
		if (this.mac == null) {
			this.mac = this.digest();
		}
		// A copy is returned so callers cannot alter the cached MAC; a failed computation leaves
		// the cache null and returns null.
		return this.mac == null ? null : this.mac.clone();
	}

	public String asBase64()
	{
		return TextUtil.asBase64(this.asBytes());
	}
}
