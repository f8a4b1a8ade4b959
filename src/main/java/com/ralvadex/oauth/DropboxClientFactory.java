package com.ralvadex.oauth;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox API client of the app, built for the access token from the Dropbox
 * sign-in.
 */
public class DropboxClientFactory {
    private static final String CLIENT_IDENTIFIER = "ralvadex-security-android";

    private static DbxClientV2 client;

    /**
     * Builds a client for accessToken, replacing any earlier one.
     */
    public static synchronized void init(String accessToken) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER).build();
        client = new DbxClientV2(requestConfig, accessToken);
    }

    /**
     * Throws IllegalStateException before init.
     */
    public static synchronized DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Dropbox client not initialized.");
        }
        return client;
    }
}
