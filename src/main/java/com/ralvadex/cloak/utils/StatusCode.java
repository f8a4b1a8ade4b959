package com.ralvadex.cloak.utils;

/**
 * Base of the status code lists, such as CloakStatus. It holds only public static final int
 * fields, because CloakStatus.toString reads CloakStatus.class.getFields() with getInt and stops at
 * the first field that is not an int. The general outcomes live here, below the 10001 at which
 * CloakStatus numbers its own.
 */
public class StatusCode {
    public static final int OK    = 0;
    public static final int ERROR = 1;
}
