/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxUser;

/**
 * Holds the auth types of a Box session.
 */
public class BoxAuthentication {

    private BoxAuthentication() {
    }

    /**
     * The tokens and user of a signed-in session. Times are in milliseconds, as BoxSessionHelper
     * reads them.
     */
    public static class BoxAuthenticationInfo {
        private String accessToken;
        private String refreshToken;
        private Long expiresIn;
        private Long refreshTime;
        private BoxUser user;

        public BoxAuthenticationInfo(String accessToken, String refreshToken, BoxUser user) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.user = user;
        }

        public String accessToken() {
            return accessToken;
        }

        public String refreshToken() {
            return refreshToken;
        }

        /**
         * How long the access token lives after the refresh time; null when not known.
         */
        public Long expiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(Long expiresIn) {
            this.expiresIn = expiresIn;
        }

        /**
         * When the access token was issued; null when not known.
         */
        public Long getRefreshTime() {
            return refreshTime;
        }

        public void setRefreshTime(Long refreshTime) {
            this.refreshTime = refreshTime;
        }

        public BoxUser getUser() {
            return user;
        }

        /**
         * Forgets the tokens and the user, so the session can no longer send requests.
         */
        public void wipeOutAuth() {
            accessToken = null;
            refreshToken = null;
            user = null;
        }
    }

    /**
     * Told about sign-in, token refresh, failure and sign-out of a session.
     */
    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }
}
