/*
 * Service usage kinds cloak, uncloak, add_recipients, sol_approval and sol_request. The private
 * constructor makes these five the only instances.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class SvcUsageType extends StringEnum {

    public static final SvcUsageType CLOAK = new SvcUsageType("cloak");
    public static final SvcUsageType UNCLOAK = new SvcUsageType("uncloak");
    public static final SvcUsageType ADD_RECIPIENTS = new SvcUsageType("add_recipients");
    public static final SvcUsageType SOL_APPROVAL = new SvcUsageType("sol_approval");
    public static final SvcUsageType SOL_REQUEST = new SvcUsageType("sol_request");

    /**
     * Must follow the constant declarations, or static initialisation would put nulls into this
     * lookup array.
     */
    private static SvcUsageType[] values = {
            CLOAK,
            UNCLOAK,
            ADD_RECIPIENTS,
            SOL_APPROVAL,
            SOL_REQUEST
    };

    private SvcUsageType(String value) {
        super(value);
    }

    /**
     * Maps a usage name back to one of the five constants through StringEnum.valueOf.
     */
    public static SvcUsageType valueOf(String name) {
        return valueOf(name, values);
    }
}
