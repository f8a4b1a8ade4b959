/*
 * Collects a cipher's settings and input bytes through chained setters that each return this, then
 * produces output only when asBytes or asBase64 is called. Subclasses implement getResult, which
 * is expected to read the key, passphrase, IV, direction and buffered data and write into
 * outputStream. asBytes runs getResult and copies that buffer, and asBase64 encodes the copy. The
 * direction stays null until encrypt, decrypt or forEncryption sets it.
 */
package com.ralvadex.crypto;

import android.content.Context;

import com.ralvadex.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.SecretKey;
import javax.validation.constraints.NotNull;

/**
 * Base class for performing all encryption and decryption operations. Supports both stream and byte processing.
 * 
 * <p> Example Usage:
 * <pre>
 * Cipher aesCipher = AesCipher.cbc()
 *     .encrypt(plainText)
 *     .withPassphrase("password")
 *     .withKey(secretKey);
 * 
 * byte[] encryptedText = aesCipher.asBytes();
 * 
 * String base64EncryptedText = aesCipher.asBase64();
 * </pre>
 */
public abstract class Cipher
{
	static 
	{
		CryptoUtil.init();
	}

	protected String passphrase;
	protected byte[] key = null;
	protected CryptoKey cryptoKey = null;
	protected byte[] iv = null;
	/**
	 * Boolean rather than boolean, so null can mean no direction has been chosen yet.
	 */
	protected Boolean encrypt = null;

	/**
	 * The byte-array withData overloads append to this buffer, so repeated calls concatenate
	 * input; the stream overload replaces the buffer and drops whatever was appended before.
	 */
	protected ByteArrayOutputStream data = new ByteArrayOutputStream();
	protected ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	protected Context context;
	
	public Cipher(Context ctx)
	{
		this.context = ctx;
	}
	
	public Cipher(){}
	
	public Cipher withContext(@NotNull Context context)
	{
		this.context = context;
		
		return this;
	}
	
	public Cipher withPassphrase(String passphrase)
	{
		this.passphrase = passphrase;
		
		return this;
	}
	
	public Cipher withKey(@NotNull SecretKey key)
	{
		// Only the encoded bytes are kept, in the same field the raw byte-array overload fills.
		return withKey(key.getEncoded());
	}
	
	public Cipher withKey(@NotNull byte[] key)
	{
		this.key = key;
		
		return this;
	}
	
	public Cipher withKey(CryptoKey key)
	{
		this.cryptoKey = key;
		
		return this;
	}
	
	public Cipher withIV(@NotNull byte[] iv)
	{
		this.iv = iv;
		
		return this;
	}

	public Cipher decrypt(@NotNull byte[] data) throws Exception
	{
		// Sets the direction first, then appends the data to the buffer.
		return forEncryption(false).withData(data);
	}
	
	public Cipher encrypt(@NotNull byte[] data) throws Exception
	{
		return forEncryption(true).withData(data);
	}

	public Cipher encrypt(@NotNull ByteArrayOutputStream data) throws Exception
	{
		return forEncryption(true).withData(data);
	}
	
	public Cipher forEncryption(boolean encrypt)
	{
		this.encrypt = encrypt;
		
		return this;
	}
	
	public Cipher withData(@NotNull ByteArrayOutputStream data) throws IOException
	{
		this.data = data;
		
		return this;
	}
	
	public Cipher withData(@NotNull byte[] data) throws IOException
	{
		this.data.write(data);		
		
		return this;
	}
	
	public Cipher withData(@NotNull byte[] data, int offset, int length)
	{
		this.data.write(data, offset, length);		
		
		return this;
	}
	
	public byte[] asBytes()
	{
		// getResult runs again on every call, before outputStream is copied.
		getResult();
		
		return outputStream.toByteArray();
	}
	
	public String asBase64()
	{
		return TextUtil.asBase64(asBytes());
	}
	
	protected abstract void getResult();
}
