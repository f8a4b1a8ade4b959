/*
 * Five provider constants: google, facebook, box, dropbox and apple. Each string matches the
 * same-named SigninType constant, and valueOf resolves a provider name among the five.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

/**
 * Supported OAuth providers.
 */
public class OAuthProvider extends StringEnum {

    public static final OAuthProvider GOOGLE = new OAuthProvider("google");
    public static final OAuthProvider FACEBOOK = new OAuthProvider("facebook");
    public static final OAuthProvider BOX = new OAuthProvider("box");
    public static final OAuthProvider DROPBOX = new OAuthProvider("dropbox");
    public static final OAuthProvider APPLE = new OAuthProvider("apple");

    private static final OAuthProvider[] values = {
            GOOGLE,
            FACEBOOK,
            BOX,
            DROPBOX,
            APPLE
    };

    /**
     * Private, so the five constants above are the only OAuthProvider instances.
     */
    private OAuthProvider(String value) {
        super(value);
    }

    public static OAuthProvider valueOf(String name) {
        return valueOf(name, values);
    }
}
