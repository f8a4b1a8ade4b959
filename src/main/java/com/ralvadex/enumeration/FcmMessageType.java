/*
 * Message types user, system and status_update, held as string constants. valueOf resolves a name
 * against VALUES.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class FcmMessageType extends StringEnum {

    public static final FcmMessageType USER = new FcmMessageType("user");
    public static final FcmMessageType SYSTEM = new FcmMessageType("system");
    public static final FcmMessageType STATUS_UPDATE = new FcmMessageType("status_update");

    /**
     * Must come after the three constants, otherwise static initialisation would store nulls in
     * the lookup array.
     */
    private static final FcmMessageType[] VALUES = {
            USER,
            SYSTEM,
            STATUS_UPDATE
    };

    private FcmMessageType(String value) {
        super(value);
    }

    public static FcmMessageType valueOf(String name) {
        return valueOf(name, VALUES);
    }
}
