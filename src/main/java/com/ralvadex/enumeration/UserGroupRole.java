/*
 * Group roles admin, member and guest. The admin and member strings also appear in
 * UserAccountRole, but the valueOf here resolves only against this class's three entries.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class UserGroupRole extends StringEnum {

    public static final UserGroupRole ADMIN = new UserGroupRole("admin");
    public static final UserGroupRole MEMBER = new UserGroupRole("member");
    public static final UserGroupRole GUEST = new UserGroupRole("guest");

    private static final UserGroupRole[] values = {
            ADMIN,
            MEMBER,
            GUEST
    };

    protected UserGroupRole(String value) {
        super(value);
    }

    public static UserGroupRole valueOf(String name) {
        return valueOf(name, values);
    }
}
