/*
 * Account roles that each carry a clearance number: root 0, admin 1 and member 2. valueOf resolves
 * a role name among the three.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class UserAccountRole extends StringEnum {

    public static final UserAccountRole ROOT = new UserAccountRole("root", 0);
    public static final UserAccountRole ADMIN = new UserAccountRole("admin", 1);
    public static final UserAccountRole MEMBER = new UserAccountRole("member", 2);

    private static final UserAccountRole[] values = {
            ROOT,
            ADMIN,
            MEMBER
    };

    /**
     * The 99 default never survives construction, because the only constructor overwrites it with
     * its argument.
     */
    private int clearance = 99;

    protected UserAccountRole(String value, int clearance) {
        super(value);
        this.clearance = clearance;
    }

    /**
     * Returns the number given at construction, for example 1 for ADMIN.
     */
    public int clearance() {
        return clearance;
    }

    public static UserAccountRole valueOf(String name) {
        return valueOf(name, values);
    }
}
