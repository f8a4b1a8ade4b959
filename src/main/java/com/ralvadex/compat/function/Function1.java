/*
 * Lambda-ready function that takes one X and returns a Y.
 */
package com.ralvadex.compat.function;

/**
 * @see java.util.function.Function
 */
@FunctionalInterface
public interface Function1<X, Y> {
    Y apply(X param);
}
