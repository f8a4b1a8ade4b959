/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content.models;

import android.content.Context;
import android.text.TextUtils;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.requests.BoxResponse;

import java.util.UUID;

/**
 * A Box session: who is signed in and with which tokens. Each call does its work before it
 * returns, tells the session's auth listener, and returns a task that is already done, so
 * completed listeners added to that task are never called.
 */
public class BoxSession {

    /**
     * The Box login (an e-mail) that authenticate signs in, in place of what the user would enter
     * on Box's sign-in page. A test sets it, or the start command with -Dbox.user.login=...;
     * while it is empty, authenticate fails.
     */
    public static String USER_LOGIN = System.getProperty("box.user.login");

    /**
     * Lifetime of an access token: one hour, in milliseconds.
     */
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000L;

    private BoxAuthentication.AuthListener sessionAuthListener;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;

    /**
     * Starts signed out.
     */
    public BoxSession(Context context) {
    }

    public synchronized void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.sessionAuthListener = listener;
    }

    /**
     * Null until the first sign-in and after sign-out.
     */
    public synchronized BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    /**
     * Signs in USER_LOGIN with new tokens and calls onAuthCreated. Without a login it calls
     * onAuthFailure and the task's response is a failure.
     */
    public synchronized BoxFutureTask<BoxSession> authenticate(Context context) {
        String login = USER_LOGIN;
        if (TextUtils.isEmpty(login)) {
            return finish(new BoxException("No Box user to sign in."));
        }
        issueTokens(new BoxUser(login.trim()));
        if (sessionAuthListener != null) {
            sessionAuthListener.onAuthCreated(authInfo);
        }
        return finish(null);
    }

    /**
     * Replaces both tokens of the signed-in user and calls onRefreshed. Without a refresh token
     * it calls onAuthFailure and the task's response is a failure.
     */
    public synchronized BoxFutureTask<BoxSession> refresh() {
        if (authInfo == null || TextUtils.isEmpty(authInfo.refreshToken()) || authInfo.getUser() == null) {
            return finish(new BoxException("No Box session to refresh."));
        }
        issueTokens(authInfo.getUser());
        if (sessionAuthListener != null) {
            sessionAuthListener.onRefreshed(authInfo);
        }
        return finish(null);
    }

    /**
     * Drops the auth info and calls onLoggedOut with it (null when nobody was signed in).
     */
    public synchronized BoxFutureTask<BoxSession> logout() {
        BoxAuthentication.BoxAuthenticationInfo info = authInfo;
        authInfo = null;
        if (sessionAuthListener != null) {
            sessionAuthListener.onLoggedOut(info, null);
        }
        return finish(null);
    }

    private void issueTokens(BoxUser user) {
        authInfo = new BoxAuthentication.BoxAuthenticationInfo(newToken(), newToken(), user);
        authInfo.setRefreshTime(System.currentTimeMillis());
        authInfo.setExpiresIn(TOKEN_LIFETIME);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A failure is reported to onAuthFailure first, with the current auth info.
     */
    private BoxFutureTask<BoxSession> finish(final BoxException failure) {
        if (failure != null && sessionAuthListener != null) {
            sessionAuthListener.onAuthFailure(authInfo, failure);
        }
        BoxFutureTask<BoxSession> task = new BoxFutureTask<>(() -> new BoxResponse<BoxSession>(failure));
        task.run();
        return task;
    }
}
