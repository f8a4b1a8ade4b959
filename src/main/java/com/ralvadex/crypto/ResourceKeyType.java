package com.ralvadex.crypto;

import com.ralvadex.util.StringEnum;

/**
 * Types of resource keys.
 *
 */
public class ResourceKeyType extends StringEnum
{
    public static final ResourceKeyType AES = new ResourceKeyType("aes");

    /**
     * valueOf searches only this array, so a new constant must also be listed here.
     */
    private static ResourceKeyType[] values =
        {
            AES
        };

    private ResourceKeyType(String type) {
        super(type);
    }
    /**
     * Converts a string value to the matching
     * ResourceKeyType.
     *
     * @param v String value.
     */
    public static ResourceKeyType valueOf(String v) {
        return valueOf(v, values);
    }
}
