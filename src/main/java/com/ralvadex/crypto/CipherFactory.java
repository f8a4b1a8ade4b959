/*
 * Chooses a new Cipher for a certificate type, a resource key type or an algorithm name, throwing
 * IllegalArgumentException for anything it does not support.
 */
package com.ralvadex.crypto;

import java.util.Locale;

public class CipherFactory
{
	public static Cipher get(CertType type)
	{
		switch (type)
		{
		case SYMMETRIC:
			return AesCipher.cbc();
			
		case OPENPGP:
		case PUBLIC:
		case SECRET:
			return PgpCipher.get();
			
		case X509:
			return X509Cipher.get();
			
		case RSA:
			return RSACipher.get();

		default:
			throw new IllegalArgumentException("Cert type not supported: " + type);
		}
	}

	public static Cipher get(ResourceKeyType type)
	{
		// Both names are lowercased with the default locale, so AES matches in any letter case.
		if(type.toString().toLowerCase(Locale.getDefault()).equals(ResourceKeyType.AES.toString().toLowerCase(Locale.getDefault())))
		{
			return AesCipher.cbc();
		}
		else
		{
			throw new IllegalArgumentException("Key type not supported: " + type);
		}
	}

	public static Cipher get(String algType, long sliceIndex) 
	{
		// Any name starting with "aes" in any case, e.g. "AES-XTS", selects an XTS cipher for the
		// given slice index.
		if(algType.toLowerCase(Locale.getDefault()).startsWith("aes"))
		{
			return XtsAesCipher.slice(sliceIndex);
		}
		else
		{
			throw new IllegalArgumentException("Key type not supported: " + algType);
		}
	}
}
