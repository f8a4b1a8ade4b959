/*
 * String-backed account types community, pro and enterprise. The private constructor limits
 * instances to these three, and valueOf maps a name back to one of them.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class AccountType extends StringEnum {

    public static final AccountType COMMUNITY = new AccountType("community");
    public static final AccountType PRO = new AccountType("pro");
    public static final AccountType ENTERPRISE = new AccountType("enterprise");

    /**
     * Must stay below the constants so that static initialisation fills the array with built
     * instances, not nulls.
     */
    private static AccountType[] values = {
            COMMUNITY,
            PRO,
            ENTERPRISE
    };

    private AccountType(String value) {
        super(value);
    }

    public static AccountType valueOf(String name) {
        return valueOf(name, values);
    }
}
