/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content;

/**
 * The app's Box settings, read by the SDK. The stand-in keeps them only.
 */
public class BoxConfig {
    public static String CLIENT_ID = null;
    public static String CLIENT_SECRET = null;
    public static String REDIRECT_URL = null;
    public static boolean IS_LOG_ENABLED = false;
}
