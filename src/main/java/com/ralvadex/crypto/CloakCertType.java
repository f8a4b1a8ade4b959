/*
 * Fixed string constants for three certificate kinds, with valueOf resolving a string against them
 * through StringEnum.
 */
package com.ralvadex.crypto;

import com.ralvadex.util.StringEnum;

public class CloakCertType
extends StringEnum
{
	private CloakCertType (String value)
	{
		super(value);
	}
	
	public static CloakCertType OPENPGP = new CloakCertType("OPENPGP");
	public static CloakCertType X509 = new CloakCertType("X509");
	public static CloakCertType RSA = new CloakCertType("RSA");

	/**
	 * valueOf searches only this array, so a new constant must be listed here too.
	 */
	static private CloakCertType[] values = new CloakCertType[]{OPENPGP, X509, RSA};

	public static CloakCertType valueOf(String key)
	{
		return valueOf(key, values);
	}
}
