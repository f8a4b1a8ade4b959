package com.ralvadex.cloak.utils;

import java.lang.reflect.Field;

/**
 * List of known status codes
 */
public class CloakStatus extends StatusCode {
    public static final int DROPBOX_NOT_SIGNED_IN = 10001;
    public static final int BOX_NOT_SIGNED_IN     = 10002;

    public static final int DROPBOX_ERROR           = 10003; // cloak dropbox failure
    public static final int BOX_ERROR               = 10004;

    public static final int BOX_UPLOAD_INTERRUPTED  = 10005;

    /**
     * Searches the public fields of CloakStatus, including inherited ones. An unreadable field ends
     * the search, and that case gives "INVALID_ERROR_CODE", as does a code with no match.
     */
    public static String toString(int code) {
        for (Field field : CloakStatus.class.getFields()) {
            try {
                if (field.getInt(null) == code) {
                    return field.getName();
                }
            } catch (Exception ignore) {
                break;
            }
        }
        return "INVALID_ERROR_CODE";
    }
}
