/*
 * File states created, committed and pending_upload. valueOf looks up a name among those three,
 * and the protected constructor lets subclasses add instances.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class UserFileStatus extends StringEnum {

    public static final UserFileStatus CREATED = new UserFileStatus("created");
    public static final UserFileStatus COMMITTED = new UserFileStatus("committed");
    public static final UserFileStatus PENDING_UPLOAD = new UserFileStatus("pending_upload");

    private static final UserFileStatus[] values = {
            CREATED,
            COMMITTED,
            PENDING_UPLOAD
    };

    protected UserFileStatus(String value) {
        super(value);
    }

    public static UserFileStatus valueOf(String name) {
        return valueOf(name, values);
    }
}
