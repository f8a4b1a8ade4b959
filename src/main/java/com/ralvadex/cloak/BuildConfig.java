package com.ralvadex.cloak;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralvadex.cloak";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "6.2.5";
}
