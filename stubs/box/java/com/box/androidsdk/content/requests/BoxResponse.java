/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content.requests;

/**
 * Outcome of a Box task. Only whether it succeeded is kept.
 */
public class BoxResponse<E> {
    private final Exception exception;

    /**
     * A null exception means success.
     */
    public BoxResponse(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null;
    }
}
