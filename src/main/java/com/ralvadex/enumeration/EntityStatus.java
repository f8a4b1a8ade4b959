/*
 * Entity states enabled, disabled and archived. The protected constructor lets ApprovalStatus
 * extend this type, but valueOf here matches only these three names.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class EntityStatus extends StringEnum {

    public static final EntityStatus ENABLED = new EntityStatus("enabled");
    public static final EntityStatus DISABLED = new EntityStatus("disabled");
    public static final EntityStatus ARCHIVED = new EntityStatus("archived");

    private static EntityStatus[] values = {
            ENABLED,
            DISABLED,
            ARCHIVED
    };

    protected EntityStatus(String value) {
        super(value);
    }

    public static EntityStatus valueOf(String name) {
        return valueOf(name, values);
    }
}
