/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content.models;

/**
 * A Box user. The login is the user's e-mail; the name is the part of it before "@".
 */
public class BoxUser extends BoxEntity {
    private final String login;

    /**
     * The id is derived from the login, so the same login always has the same id.
     */
    public BoxUser(String login) {
        super("user", Integer.toString(login.toLowerCase().hashCode() & Integer.MAX_VALUE));
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        int at = login.indexOf('@');
        return at > 0 ? login.substring(0, at) : login;
    }
}
