/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxEntity;

import java.util.Collections;
import java.util.List;

/**
 * A failed Box request. A request the store refused carries the HTTP status Box would answer and
 * a JSON error body; a 409 also names the items in conflict.
 */
public class BoxException extends Exception {
    private final int responseCode;
    private final String response;
    private final List<BoxEntity> conflicts;

    public BoxException(String message) {
        this(message, 0, null, null);
    }

    public BoxException(String message, Throwable cause) {
        super(message, cause);
        this.responseCode = 0;
        this.response = null;
        this.conflicts = Collections.emptyList();
    }

    BoxException(String message, int responseCode, String code, List<BoxEntity> conflicts) {
        super(message);
        this.responseCode = responseCode;
        this.response = code == null ? null : "{\"type\":\"error\",\"status\":" + responseCode
                + ",\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
        this.conflicts = conflicts == null ? Collections.<BoxEntity>emptyList() : conflicts;
    }

    /**
     * The HTTP status, or 0 when no request got an answer.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public BoxError getAsBoxError() {
        return new BoxError();
    }

    /**
     * The error body; only its context info is read.
     */
    public class BoxError {
        public ErrorContext getContextInfo() {
            return new ErrorContext();
        }
    }

    public class ErrorContext {
        /**
         * The items that already hold the name, empty unless the status is 409.
         */
        public List<BoxEntity> getConflicts() {
            return conflicts;
        }
    }
}
