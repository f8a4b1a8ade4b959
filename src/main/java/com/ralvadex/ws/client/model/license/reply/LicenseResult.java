/*
 * Closed set of reply outcomes as string-valued constants; valueOf looks up a string among the
 * listed values.
 */
package com.ralvadex.ws.client.model.license.reply;

import com.ralvadex.util.StringEnum;

public class LicenseResult extends StringEnum {

    public static final LicenseResult ACCEPTED
        = new LicenseResult("accepted");

    public static final LicenseResult REJECTED
        = new LicenseResult("rejected");

    /**
     * valueOf searches only this array, so any new constant must be added here as well.
     */
    private static final LicenseResult[] values = {
        ACCEPTED,
        REJECTED
    };

    private LicenseResult(final String value) {
        super(value);
    }

    public static LicenseResult valueOf(final String value) {
        return valueOf(value, values);
    }
}
