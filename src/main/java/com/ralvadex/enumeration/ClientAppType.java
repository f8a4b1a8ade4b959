/*
 * Client app types. android is the only constant, and valueOf resolves a name against that
 * one-entry array.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class ClientAppType extends StringEnum {

    public static final ClientAppType ANDROID = new ClientAppType("android");

    private static final ClientAppType[] values = {
            ANDROID
    };

    protected ClientAppType(String value) {
        super(value);
    }

    public static ClientAppType valueOf(String name) {
        return valueOf(name, values);
    }
}
