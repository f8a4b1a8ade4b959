/*
 * Null checks that return their argument unchanged, so a value can be checked and used in one
 * expression, as Optional.of does.
 */
package com.ralvadex.compat.function;

/**
 * @see java.util.Objects
 */
public final class Objects {

    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
