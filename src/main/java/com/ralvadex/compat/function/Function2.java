/*
 * Lambda-ready function that takes X and Y and returns Z.
 */
package com.ralvadex.compat.function;

@FunctionalInterface
public interface Function2<X, Y, Z> {
    Z apply(X param1, Y param2);
}
