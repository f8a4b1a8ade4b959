/*
 * Sign-in methods password, gateway and admin, plus the five provider names that also appear in
 * OAuthProvider. The protected constructor allows subclasses.
 */
package com.ralvadex.enumeration;

import com.ralvadex.util.StringEnum;

public class SigninType extends StringEnum {

    public static final SigninType PASSWORD = new SigninType("password");
    public static final SigninType GATEWAY = new SigninType("gateway");
    public static final SigninType ADMIN = new SigninType("admin");
    public static final SigninType GOOGLE = new SigninType("google");
    public static final SigninType FACEBOOK = new SigninType("facebook");
    public static final SigninType DROPBOX = new SigninType("dropbox");
    public static final SigninType BOX = new SigninType("box");
    public static final SigninType APPLE = new SigninType("apple");

    /**
     * Placed after all eight constants, so static initialisation fills these slots with built
     * instances.
     */
    private static SigninType[] values = {
            PASSWORD,
            GATEWAY,
            ADMIN,
            GOOGLE,
            FACEBOOK,
            FACEBOOK,
            DROPBOX,
            BOX,
            APPLE
    };

    protected SigninType(String value) {
        super(value);
    }

    /**
     * Resolves a sign-in name through StringEnum.valueOf, searching only the values array above.
     */
    public static SigninType valueOf(String name) {
        return valueOf(name, values);
    }
}
