/*
 * Keystore kinds as string constants: cloak, user and gateway, plus gateway_user, cloak_partner
 * and gateway_partner. valueOf matches a name against all six entries of values.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class KeystoreType extends StringEnum {

    public static final KeystoreType CLOAK = new KeystoreType("cloak");
    public static final KeystoreType USER = new KeystoreType("user");
    public static final KeystoreType GATEWAY = new KeystoreType("gateway");
    public static final KeystoreType GATEWAY_USER = new KeystoreType("gateway_user");
    public static final KeystoreType CLOAK_PARTNER = new KeystoreType("cloak_partner");
    public static final KeystoreType GATEWAY_PARTNER = new KeystoreType("gateway_partner");

    private static KeystoreType[] values = {
            CLOAK,
            USER,
            GATEWAY,
            GATEWAY_USER,
            CLOAK_PARTNER,
            GATEWAY_PARTNER
    };

    /**
     * The constructor is protected, so subclasses can create further instances. valueOf still
     * searches only the private values array declared here.
     */
    protected KeystoreType(String value) {
        super(value);
    }

    public static KeystoreType valueOf(String name) {
        return valueOf(name, values);
    }
}
