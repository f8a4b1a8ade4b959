/*
 * Two group types, account and personal. The private constructor keeps them the only instances,
 * and valueOf maps a name to them.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class GroupType extends StringEnum {

    public static final GroupType ACCOUNT = new GroupType("account");
    public static final GroupType PERSONAL = new GroupType("personal");

    private static GroupType[] values = {
            ACCOUNT,
            PERSONAL
    };

    private GroupType(String value) {
        super(value);
    }

    public static GroupType valueOf(String name) {
        return valueOf(name, values);
    }
}
