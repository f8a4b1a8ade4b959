/*
 * Fixed string constants for two file key modes, resolved from strings by valueOf through
 * StringEnum.
 */
package com.ralvadex.crypto;

import com.ralvadex.util.StringEnum;

public class CloakFileKeyType
extends StringEnum
{
	private CloakFileKeyType (String value)
	{
		super(value);
	}
	
	public static CloakFileKeyType AESXTS = new CloakFileKeyType("AESXTS");
	public static CloakFileKeyType AESCBC = new CloakFileKeyType("AESCBC");

	/**
	 * Lookups see only the constants listed here.
	 */
	static private CloakFileKeyType[] values = new CloakFileKeyType[]{AESXTS, AESCBC};

	public static CloakFileKeyType valueOf(String key)
	{
		return valueOf(key, values);
	}
}
